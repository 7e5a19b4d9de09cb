/*
 * Static helpers for file and asset I/O, object serialization, shared preferences, manifest
 * metadata, timestamps and connectivity checks. Each writer opens a stream, writes, and hands the
 * stream to closeStream in a finally block. The two text readers pass their stream to
 * readDataFromInputStream, which joins the lines and closes the stream itself. Caught I/O
 * exceptions are logged through RelianceAPILog, so readers return null and writers return without
 * saving.
 */
package com.veldatro.plugins.pricingtool.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class Util {
	public static final String TAG = "RelianceAPI";

	public static void saveFileInExternalStorage(String folderName, String fileName, String data) 
	{
		FileOutputStream fileOutputStream = null;
		try {
			// Resolved under the external storage root; mkdirs' result is ignored, so a folder
			// that cannot be created surfaces as a logged FileNotFoundException from the next
			// open.
			File filePath = new File(Environment.getExternalStorageDirectory(), folderName);
			filePath.mkdirs();
			File file = new File(filePath, fileName);
			fileOutputStream = new FileOutputStream(file);
			// getBytes uses the platform default charset.
			fileOutputStream.write(data.getBytes());
			RelianceAPILog.d(TAG, "File Saved: " + file.getAbsolutePath());
		} catch (FileNotFoundException e) {
			RelianceAPILog.e(e);
		} catch (IOException e) {
			RelianceAPILog.e(e);
		} finally {			
			closeStream(fileOutputStream);
		}
	}
	public static void saveFileInPrivateStorage(Context context, String fileName, String data) {
		FileOutputStream fos = null;
		try {
			// The old file is deleted first, so after a failed write the previous content is gone.
			context.deleteFile(fileName);
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(data.getBytes());
			RelianceAPILog.d(RelianceAPILog.TAG_PRICING_TOOL, fileName + " Saved");
			// Returning here skips the Not Saved log below; finally still runs, and closeStream
			// flushes before closing.
			return;
		} catch (FileNotFoundException e) {
			RelianceAPILog.e(e);
		} catch (IOException e) {
			RelianceAPILog.e(e);
		} finally {
			closeStream(fos);
		}
		RelianceAPILog.d(RelianceAPILog.TAG_PRICING_TOOL, fileName + " Not Saved");
	}

	public static String readFileFromPrivateStorage(Context context, String fileName) {
		String pricingData = null;
		try {
			// A missing file is logged and gives null; readDataFromInputStream closes the stream.
			InputStream inputStream = context.openFileInput(fileName);
			pricingData = readDataFromInputStream(inputStream);
		} catch (FileNotFoundException e) {
			RelianceAPILog.error(RelianceAPILog.TAG_PRICING_TOOL, e);
		}
		return pricingData;
	}

	public static String readFileFromAsset(Context context, String fileName) {
		InputStream is = null;
		String pricingData = null;
		try {
			AssetManager assetManager = context.getAssets();
			is = assetManager.open(fileName);
			
			// An asset that cannot be opened gives null; a read error inside
			// readDataFromInputStream instead returns the text read so far.
			pricingData = readDataFromInputStream(is);
		} catch (IOException e) {
			RelianceAPILog.error(RelianceAPILog.TAG_PRICING_TOOL, e);
		}
		return pricingData;
	}
	
	public static String readValueFromMetaData(Context context, String key) {
		String data = null;
		try {
		      ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		      Bundle bundle = ai.metaData;
		      // Only NameNotFoundException is caught, so a missing metadata bundle or key throws
		      // NullPointerException; non-string values come back through toString, so an integer
		      // 5 gives "5".
		      data = bundle.get(key).toString();
		    } catch (PackageManager.NameNotFoundException e) {
		    		RelianceAPILog.error(RelianceAPILog.TAG_PRICING_TOOL, e);
		    }
		return data;
	}
	
	public static String getStringFromPrefrences(Context context, String preferencesName, String key, String defValue) {
		SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		// defValue is returned when the key is absent.
		return prefs.getString(key, defValue);
	}


	public static void putStringInPrefrences(Context context, String preferencesName, String key, String value) {
		SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit writes synchronously on the calling thread; its boolean result is ignored.
		editor.commit();
	}
	
	public static String getTimestamp() {
		// Fourteen digits, year down to second on a 24-hour clock, in the default time zone;
		// Locale.ENGLISH keeps the digits ASCII whatever the device locale.
		String dateStringFormat = "yyyyMMddHHmmss";
		Date date = Calendar.getInstance().getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateStringFormat, Locale.ENGLISH);
		return dateFormat.format(date);
	}
	
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// With no active network the result is false.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	public static boolean isStringValid(String data) {
		if(data == null || data.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Save object in Private Storage
	 * @param context
	 * @param objectToSave
	 * @param fileName
	 */
	public static void serializeObject(Context context, Object objectToSave, String fileName){
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE replaces any existing file; the object graph must be Serializable,
			// otherwise NotSerializableException is caught here as an IOException.
			oos = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			oos.writeObject(objectToSave);
		} catch (FileNotFoundException e) {
			RelianceAPILog.error(RelianceAPILog.TAG_PRICING_TOOL, e);
		} catch (IOException e) {
			RelianceAPILog.error(RelianceAPILog.TAG_PRICING_TOOL, e);
		} finally {
			// ObjectOutputStream is an OutputStream, so closeStream flushes its buffered bytes
			// before closing.
			closeStream(oos);
		}
	} 
	
	/**
	 * Read object from Private Storage
	 * @param context
	 * @param fileName
	 * @return Object
	 */
	public static Object deserializeObject(Context context, String fileName) {
		ObjectInputStream ois = null;
		Object object = null;
		try { 
			ois = new ObjectInputStream(context.openFileInput(fileName)); 
			// Stays null when nothing could be read; callers must cast the result.
			object = ois.readObject(); 
		} catch (StreamCorruptedException e) {
			// A missing or unreadable file silently yields what was read so far
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
			RelianceAPILog.error(RelianceAPILog.TAG_PRICING_TOOL, e);
		} finally {
			closeStream(ois);
		}
		return object;
	}
	
	/**
	 * This methods read the whole data from InputStream and returns as a String
	 * @param inputStream
	 * @return String in InputStream
	 */
	public static String readDataFromInputStream(InputStream inputStream) {
		// Uses the platform default charset, and line breaks are dropped: the lines "a" and "b"
		// come back as "ab".
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder str = new StringBuilder();
		String line;
		try {
			while ((line = br.readLine()) != null) {
				str.append(line);
			}
		} catch (IOException e) {
			// A read failure is printed and the text read so far is still returned.
			e.printStackTrace();
		} finally {
			closeStream(inputStream);
			// br is a Reader, so closeStream does nothing with it; the underlying stream was
			// closed on the line above.
			closeStream(br);
		}
		return str.toString();
	}

	/**
	 * Close InputStream or OutputStream after usage.
	 * @param closeable instance.
	 */
	public static void closeStream(Object closeable) {
		// null and anything other than an InputStream or OutputStream are ignored.
		if(closeable != null) {
			if (closeable instanceof InputStream) {
				InputStream inp = (InputStream)closeable;
				try {
					inp.close();
				} catch (IOException e) {
					RelianceAPILog.error(RelianceAPILog.TAG_PRICING_TOOL, e);
				}
			} else if (closeable instanceof OutputStream) {
				OutputStream out = (OutputStream)closeable;
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					RelianceAPILog.error(RelianceAPILog.TAG_PRICING_TOOL, e);
				}
			} 
		}
	}
}
