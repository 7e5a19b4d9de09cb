/*
 * Static entry points for server calls: a JSONObject is posted either on a background HttpPost
 * task that reports to a listener, or synchronously with the body returned; a GET task can also be
 * started with a listener.
 */
package com.veldatro.plugins.pricingtool.utils;

import org.json.JSONObject;

public class ServerUtil {


	public static final String CONTENT_TEXT_PLAIN = "text/plain";
	public static final String CONTENT_APPLICATION_JSON = "application/json";

	public static void PostReqToServerAsync(JSONObject jsonObjectToSend,
                                            String server_url,OnHttpPostListener httpPostListene) {
		// A null body returns silently, so the listener is never called.
		if (jsonObjectToSend == null) {
			return;
		}

		// The two-argument constructor uses the shared static timeouts and headers, 5000 ms and
		// text/plain unless a six-argument HttpPost constructor ran earlier.
		HttpPost httpPost = new HttpPost(jsonObjectToSend, httpPostListene);
		httpPost.execute(new String[] { server_url });

	}

	/**
	 * Blocks the calling thread while it posts jsonObjectToSend.
	 */
	public static String PostReqToServerSync(JSONObject jsonObjectToSend,
			String server_url) {
		if (jsonObjectToSend == null) {
			return null;
		}
		return HttpPost.ConnectToServer(server_url, jsonObjectToSend);
	}

	public static void GetRequestToServerAsync(String server_url,
                                               String strPostData, OnHttpGetListener httpGetListener) {
		HttpGet getResponeFromServer = new HttpGet(server_url, strPostData,
				httpGetListener);
		getResponeFromServer.execute();

	}

}
