package com.veldatro.plugins.pricingtool.utils;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Gets the URL, with strPostData as its query when there is one, on a background thread, and
 * reports the body through OnHttpGetListener: a null or empty body goes to OnFailure.
 */
public class HttpGet extends AsyncTask<Void, Void, String> {
	private final String url;
	private final OnHttpGetListener listener;

	public HttpGet(String serverUrl, String strPostData, OnHttpGetListener httpGetListener) {
		url = (strPostData == null || strPostData.isEmpty()) ? serverUrl : serverUrl + "?" + strPostData;
		listener = httpGetListener;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			HttpResponse response = new DefaultHttpClient().execute(new org.apache.http.client.methods.HttpGet(url));
			return HttpPost.getStringFromPostResponse(response);
		} catch (Exception e) {
			RelianceAPILog.e(e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String response) {
		if (listener == null) {
			return;
		}
		if (response == null || response.isEmpty()) {
			listener.OnFailure(response);
		} else {
			listener.OnSuccess(response);
		}
	}
}
