/*
 * Callback pair that receives a GET request's outcome as text.
 */
package com.veldatro.plugins.pricingtool.utils;

public interface OnHttpGetListener {
	public void OnSuccess(String output);
	public void OnFailure(String output);
}
