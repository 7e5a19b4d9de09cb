package com.veldatro.plugins.pricingtool;

import android.content.Context;
import android.os.AsyncTask;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldatro.plugins.pricingtool.utils.HttpPost;
import com.veldatro.plugins.pricingtool.utils.RelianceAPILog;
import com.veldatro.plugins.pricingtool.utils.ServerUtil;
import com.veldatro.plugins.pricingtool.utils.Util;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Asks the pricing server (manifest meta-data "pricing_tool_url") for every item and hands the
 * parsed ItemCollection to the listener on the main thread. Each reply is kept in private storage
 * and used instead when there is no network or the server does not answer; with neither, the
 * listener is not called.
 */
public class PricingToolManager {
	static final String URL_KEY = "pricing_tool_url";
	static final String CACHE_FILE = "pricing_tool_items.json";

	public static void GetAllItems(Context context, final int connectionTimeout, final int responseTimeout,
			final OnItemCollectionReceiveListener listener) throws Exception {
		final Context app = context.getApplicationContext();
		final String url = Util.readValueFromMetaData(app, URL_KEY);
		final boolean online = Util.isNetworkConnected(app);
		final JSONObject request = new JSONObject();
		request.put("Package", app.getPackageName());
		request.put("Timestamp", Util.getTimestamp());

		new AsyncTask<Void, Void, ItemCollection>() {
			@Override
			protected ItemCollection doInBackground(Void... none) {
				String reply = null;
				if (online) {
					// HttpPost's instance path shares static timeouts and headers with every other
					// caller, so this request passes its own timeouts and headers to the static one.
					HttpParams params = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
					HttpConnectionParams.setSoTimeout(params, responseTimeout);
					reply = HttpPost.getDataFromServer(url, request.toString(), ServerUtil.CONTENT_APPLICATION_JSON,
							ServerUtil.CONTENT_APPLICATION_JSON, params);
				}
				ItemCollection items = parse(reply);
				if (items != null) {
					Util.saveFileInPrivateStorage(app, CACHE_FILE, reply);
					return items;
				}
				return parse(Util.readFileFromPrivateStorage(app, CACHE_FILE));
			}

			@Override
			protected void onPostExecute(ItemCollection items) {
				if (items != null) {
					listener.OnItemCollectionReceive(items);
				}
			}
		}.execute();
	}

	private static ItemCollection parse(String reply) {
		if (reply == null || reply.isEmpty()) {
			return null;
		}
		try {
			return new ObjectMapper().readValue(reply, ItemCollection.class);
		} catch (Exception e) {
			RelianceAPILog.error(RelianceAPILog.TAG_PRICING_TOOL, e);
			return null;
		}
	}
}
