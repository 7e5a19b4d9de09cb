/*
 * HttpPost calls OnSuccess with non-empty text, otherwise OnFailure.
 */
package com.veldatro.plugins.pricingtool.utils;

public interface OnHttpPostListener {
	public void OnSuccess(String output);
	public void OnFailure(String output);
}
