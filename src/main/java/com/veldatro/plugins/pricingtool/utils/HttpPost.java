package com.veldatro.plugins.pricingtool.utils;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Posts a body to the URL passed as the first execute() argument, on a background thread, and
 * reports the result through OnHttpPostListener.
 */
public class HttpPost extends AsyncTask<String, Void, String> {
	
	/**
	 * The body and listener belong to each instance. The timeouts and headers below are static,
	 * so each six-argument constructor overwrites them for every instance and for the static
	 * helpers; the most recently built instance wins.
	 */
	private JSONObject jsonObject;
	private OnHttpPostListener listener;
	/**
	 * These defaults hold until a six-argument constructor runs: 5000 ms for each timeout and
	 * text/plain for both headers.
	 */
	static private int requestTimeOut=5000, responseTimeOut=5000;
	static private String headerContentType="text/plain",acceptContentType="text/plain";
	private String dataToSend;
	
	public HttpPost(JSONObject jobject,int connectionTimeout,int responseTimeout,
			String headerContent, String headerAccept,OnHttpPostListener onHttpListener)
	{
		jsonObject = jobject;
		listener = onHttpListener;
		requestTimeOut = connectionTimeout;
		responseTimeOut = responseTimeout;
		acceptContentType = headerAccept;
		headerContentType = headerContent;
	}
	/**
	 * Leaves the timeouts and headers as the last constructor set them, or at the defaults.
	 */
	public HttpPost(JSONObject jobject,OnHttpPostListener onHttpListener)
	{
		jsonObject = jobject;
		listener = onHttpListener;
	}
	
	/**
	 * Does not set jsonObject, which is only used when this body is null or empty.
	 */
	public HttpPost(String dataToSend,int connectionTimeout,int responseTimeout,
			String headerContent, String headerAccept,OnHttpPostListener onHttpListener)
    {
             this.dataToSend = dataToSend;
             requestTimeOut = connectionTimeout;
             responseTimeOut = responseTimeout;
             listener = onHttpListener;
             acceptContentType = headerAccept;
             headerContentType = headerContent;
    }
	// doInBackground(Params... params)
    // Override this method to perform a computation on a background thread. 
	@Override
	protected String doInBackground(String... params) {
		return getDataFromServer(params[0]);
	}

	// The listener hears the result on the UI thread.
	@Override
	protected void onPostExecute(String response) {
		// A null or empty response goes to OnFailure and anything else to OnSuccess. Without a
		// listener, nothing is reported.
		if (listener != null && (response == null || response.isEmpty())) {
			RelianceAPILog.d("Post Response From Server: ");
			listener.OnFailure(response);
		} else if (listener != null) {
			RelianceAPILog.d("Post Response From Server: " + response);
			listener.OnSuccess(response);
		}
	}
	/**
	 * A non-empty dataToSend is posted; otherwise jsonObject is posted and must be non-null. Both
	 * paths use the static timeouts and headers.
	 */
	public String getDataFromServer(String url)
	{  
		String response = null;	
		if (dataToSend != null && !dataToSend.isEmpty()) {
			response = getDataFromServer(url, dataToSend, requestTimeOut, responseTimeOut);
		} else {
			response = getDataFromServer(url, jsonObject.toString(), acceptContentType, headerContentType);
		}
		return response;
	}
	
	/**
	 * Get data from server as string using JSON(POST REQUEST)
	 * 
	 * @param url
	 *            - Server URL.
	 * @param dataToSend
	 *            - JSON String.
	 * @param requestTimeOut
	 *            - Connection timeout.
	 * @param responseTimeOut
	 *            - Socket timeout.
	 * @return Success = returns string/URL/data from server Failure = null
	 */
	public static String getDataFromServer(String url, String dataToSend, int requestTimeOut, int responseTimeOut) {
		HttpParams params = new BasicHttpParams();

		// Both values are in milliseconds. The first bounds connection setup and the second bounds
		// each wait for data.
		HttpConnectionParams.setConnectionTimeout(params, requestTimeOut);
		HttpConnectionParams.setSoTimeout(params, responseTimeOut);

		return getDataFromServer(url, dataToSend, acceptContentType, headerContentType, params);
	}

	/**
	 * Get data from server as string using JSON(POST REQUEST) with HTTP Header
	 * 
	 * @param url
	 *            - Server URL.
	 * @param dataToSend
	 *            - JSON String.
	 * @param acceptHeader
	 *            - Accept key of Headers.
	 * @param contentHeader
	 *            - Content-type of Header
	 * @return Success = returns string/URL/data from server Failure = null
	 */
	public static String getDataFromServer(String url, String dataToSend, String acceptHeader, String contentHeader) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, requestTimeOut);
		HttpConnectionParams.setSoTimeout(params, responseTimeOut);
		return getDataFromServer(url, dataToSend, acceptHeader, contentHeader, params);
	}

	/**
	 * Get data from server as string using JSON(POST REQUEST) with HTTP Header
	 * and HTTP Parameter
	 * 
	 * @param url
	 *            - Server URL.
	 * @param dataToSend
	 *            - JSON String.
	 * @param acceptHeader
	 *            - Accept key of Headers.
	 * @param contentHeader
	 *            - Content-type of Header
	 * @param parameters
	 *            - Http Parameters
	 * @return Success = returns string/URL/data from server Failure = null
	 */
	public static String getDataFromServer(String url, String dataToSend, String acceptHeader, String contentHeader,
			HttpParams parameters) {
		String responseString = null;
		// Any exception, including an unreachable host, is logged and becomes a null result.
		try {
			HttpClient httpClient = new DefaultHttpClient(parameters);
			// Prepare a request object
			org.apache.http.client.methods.HttpPost httpPost = new org.apache.http.client.methods.HttpPost(url);
			httpPost.setEntity(new StringEntity(dataToSend));
			// Set the Header
			httpPost.setHeader("Accept", acceptHeader);
			httpPost.setHeader("Content-type", contentHeader);
			// Execute the request
			HttpResponse response = httpClient.execute(httpPost);
			responseString = getStringFromPostResponse(response);
		} catch (Exception e) {
			RelianceAPILog.e(e);
		}
		return responseString;
	}


	/**
	 * Sends jsonObject with the static headers on a client without timeouts.
	 * Only IOException is caught, so a null jsonObject throws.
	 */
	public static String ConnectToServer(String strUrl, JSONObject jsonObject)
	{
		String output= null;
		try {
			HttpClient httpclient;
			 
		    // create HttpClient
			httpclient=new DefaultHttpClient();
		    
			// make POST request to the given URL
		    org.apache.http.client.methods.HttpPost httpPost = new org.apache.http.client.methods.HttpPost(strUrl);
		    
		    httpPost.setEntity(new StringEntity(jsonObject.toString()));
		    
		    httpPost.setHeader("Accept", acceptContentType);
		    httpPost.setHeader("Content-type", headerContentType);
		   
		    // Execute POST request
		    HttpResponse response = httpclient.execute(httpPost);
		    
			
			    output = getStringFromPostResponse(response);
			
			RelianceAPILog.d(output);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return output;
	}

	

	// Create string from response of POST(url,data)
	public static String getStringFromPostResponse(HttpResponse httpresponse) {
		String output = null;
		InputStream inputStream = null;
		try {
			// get inputstream from connection
			inputStream = httpresponse.getEntity().getContent();
				
			if (inputStream != null) {
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(inputStream));
				String line;
				StringBuffer response = new StringBuffer();
				// readLine drops line terminators, so a body of "a\nb" comes back as "ab".
				while ((line = bufferedReader.readLine()) != null) {
					response.append(line);
				}

				output = response.toString();
				if (output == null || output.isEmpty())
					output = null;
				else{
				return response.toString(); 
				}
				
			}
		} catch (IllegalStateException e) {
			RelianceAPILog.e(e);
		} catch (IOException e) {
			RelianceAPILog.e(e);
		} finally {
			Util.closeStream(inputStream);
		}
		return null;
	}
	

}
