/*
 * Stand-in for the PlayHaven ads SDK: the error its placements report.
 */
package com.playhaven.android;

public class PlayHavenException extends Exception {
	public PlayHavenException(String message) {
		super(message);
	}
}
