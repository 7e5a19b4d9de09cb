package com.veldatro.plugins.rga;

import android.content.Context;

import com.veldatro.plugins.pricingtool.utils.HttpPost;
import com.veldatro.plugins.pricingtool.utils.ServerUtil;
import com.veldatro.plugins.rga.utils.RelianceAPILog;
import com.veldatro.plugins.rga.utils.Util;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends analytics events to the server named by the manifest meta-data "rga_url", one at a time
 * on a background thread. Events sent before initilize, or after destroy, wait for the next
 * initilize. An event the server does not take is logged and dropped.
 */
public class RGAManager {
	static final String URL_KEY = "rga_url";
	static final int TIMEOUT = 5000;

	private static final List<RGAEvent> waiting = new ArrayList<RGAEvent>();
	private static ExecutorService sender;
	private static String url;

	public static synchronized void initilize(Context context) {
		if (sender != null) {
			return;
		}
		url = Util.readValueFromMetaData(context.getApplicationContext(), URL_KEY);
		sender = Executors.newSingleThreadExecutor();
		for (RGAEvent event : waiting) {
			send(event);
		}
		waiting.clear();
	}

	public static synchronized void sendEvent(RGAEvent event) {
		if (sender == null) {
			waiting.add(event);
		} else {
			send(event);
		}
	}

	/** Events already handed to the sender still go out. */
	public static synchronized void destroy() {
		if (sender != null) {
			sender.shutdown();
			sender = null;
		}
	}

	private static void send(final RGAEvent event) {
		final String target = url;
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// HttpPost's instance path shares static timeouts and headers with every
					// other caller, so each event passes its own to the static one.
					HttpParams params = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
					HttpConnectionParams.setSoTimeout(params, TIMEOUT);
					String reply = HttpPost.getDataFromServer(target, event.toJSON().toString(),
							ServerUtil.CONTENT_APPLICATION_JSON, ServerUtil.CONTENT_APPLICATION_JSON, params);
					if (reply == null) {
						RelianceAPILog.error(RelianceAPILog.TAG_RGA, "event not sent: " + event.toJSON());
					}
				} catch (Exception e) {
					RelianceAPILog.error(RelianceAPILog.TAG_RGA, e);
				}
			}
		});
	}
}
