/*
 * Stand-in for the PlayHaven ads SDK: the ways a shown placement is dismissed.
 */
package com.playhaven.android.view;

public class PlayHavenView {
	public enum DismissType { NoThanks, Purchase, Reward, SelfClose, BackButton }
}
