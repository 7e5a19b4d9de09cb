package com.veldatro.plugins.rga.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Stateless static helpers. Most methods log or swallow failures and return null or do nothing,
 * rather than throwing.
 */
public final class Util {

	public static final String TAG = "RelianceAPI";

	/**
	 * To get a String value at the provided key from a JSONObject
	 * @param jsonObject
	 * @param key
	 * @return
	 */
	public static String getStringFromJson(JSONObject jsonObject, String key) {
		String value = null;
		try {
			// Any failure yields null instead of an exception, including a missing key or a null
			// jsonObject.
			value = jsonObject.getString(key);
		} catch (Exception e) {

		}
		return value;
	}


	/**
	 * To save <code>String</code> in the form of a text file
	 * @param path
	 * @param data
	 * @param filename
	 */
	public static void saveFileInExternalStorage(String path, String filename, String data) {
		FileOutputStream fileOutputStream = null;
		File dir;
		try {
			File sdcard = Environment.getExternalStorageDirectory();
			dir = new File(sdcard, path);
			// Creates missing parent directories so the file can be created. The result is not
			// checked, so a failure shows up as FileNotFoundException below.
			dir.mkdirs();
			File file = new File(dir, filename);
			// Opening truncates an existing file, so it is replaced, not appended to. data must be
			// non-null, because a NullPointerException here is not caught.
			fileOutputStream = new FileOutputStream(file);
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

	public static void deleteFileFromExternalStorage(String path, String filename) {
		try {
			File sdcard = Environment.getExternalStorageDirectory();
			File dir = new File(sdcard, path);
			dir.mkdirs();
			File file = new File(dir, filename);
			file.delete();
			// exists() is read after delete, so false means the file is gone now, whether or not
			// it existed before.
			RelianceAPILog.d(TAG, "Delete File: " + file.getAbsolutePath()  + ": " + file.exists());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * To save <code>String</code> in the form of a text file in app private data data
	 * @param context
	 * @param string
	 * @param fileName
	 */
	public static void saveFileInPrivateStorage(Context context, String fileName, String string) {
		FileOutputStream fileOutputStream = null;
		try {
			// The old file is removed before opening, so if the new write fails, none of the
			// previous content remains.
			context.deleteFile(fileName);
			fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			fileOutputStream.write(string.getBytes());
			RelianceAPILog.d(RelianceAPILog.TAG_PRICING_TOOL, fileName + " Saved");
		} catch (FileNotFoundException e) {
			RelianceAPILog.e(e);
			RelianceAPILog.d(RelianceAPILog.TAG_PRICING_TOOL, fileName + " Not Saved");
		} catch (IOException e) {
			RelianceAPILog.e(e);
			RelianceAPILog.d(RelianceAPILog.TAG_PRICING_TOOL, fileName + " Not Saved");
		} finally {
			if (fileOutputStream != null)
				closeStream(fileOutputStream);
		}
	}

	/**
	 * To read file from app private data storage
	 * @param context
	 * @param fileName
	 * @return
	 */
	public static String readFileFromPrivateStorage(Context context, String fileName) {
		String data = null;
		try {
			// A missing file is logged and gives null. An existing empty file gives "".
			InputStream in = context.openFileInput(fileName);
			data = readDataFromInputStream(in);
		} catch (FileNotFoundException e) {
			RelianceAPILog.e(e);
		}
		return data;
	}

	/**
	 * To read file from local assets
	 * @param context
	 * @param fileName
	 * @return
	 */
	public static String readFileFromAsset(Context context, String fileName) {
		String data = null;
		try {
			InputStream in = context.getAssets().open(fileName);
			data = readDataFromInputStream(in);
		} catch (IOException e) {
			RelianceAPILog.e(e);
		}
		return data;
	}


	/**
	 * To read any  value in meta-data
	 * @param context
	 * @param key
	 * @return
	 */
	public static String readValueFromMetaData(Context context, String key) {
		String value = null;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// The key must be in the manifest meta-data. A missing key or no meta-data at all
			// throws an uncaught NullPointerException. Non-string values come back through
			// toString, so an integer 5 gives "5".
			value = ai.metaData.get(key).toString();
		} catch (PackageManager.NameNotFoundException e) {
			RelianceAPILog.e(e);
		}
		return value;
	}

	/**
	 * To fetch a string value from a prefs file
	 * @param context
	 * @param prefName
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static String getStringFromPrefrences(Context context, String prefName, String key, String defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		return prefs.getString(key, defaultValue);
	}

	/**
	 * To store a string value in a prefs file
	 * @param context
	 * @param prefName
	 * @param key
	 * @param value
	 */
	public static void putStringInPrefrences(Context context, String prefName, String key, String value) {
		SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit writes synchronously on the calling thread, and its success result is ignored.
		editor.commit();
	}

	/**
	 * To store an int value in a prefs file
	 * @param context
	 * @param prefName
	 * @param key
	 * @param value
	 */
	public static void putIntInPrefrences(Context context, String prefName, String key, int value) {
		SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();

	}

	/**
	 * To fetch an int value from a prefs file
	 * @param context
	 * @param prefName
	 * @param key
	 * @return
	 */
	public static int getIntFromPrefrences(Context context, String prefName, String key, int defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		return prefs.getInt(key, defaultValue);
	}

	/**
	 * To get timestamp in the specified format
	 * @return
	 */
	public static String getTimestamp() {
		// Gives 14 digits, from year down to second on a 24-hour clock, in the device's default
		// time zone. Locale.ENGLISH keeps the digits ASCII whatever the device locale.
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
		Calendar cal = Calendar.getInstance();
		return dateFormat.format(cal.getTime());
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as disconnected.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null &&
				activeNetwork.isConnected();
	}
	
	// Returns true when the string is null or empty
	public static boolean isStringValid(String str) {
		return (str == null || str.isEmpty()) ? true : false;
	}

	/**
	 * To serialize any object
	 * @param objectToSave
	 * @param fileName
	 */
	public static void serializeObject(Context context, Object objectToSave, String fileName) {
		ObjectOutputStream objectOutputStream = null;
		try {
			objectOutputStream = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			// objectToSave and everything it references must be Serializable. Otherwise
			// NotSerializableException, an IOException, is only printed, and the file may be left
			// partly written.
			objectOutputStream.writeObject(objectToSave);         // write the class as an 'object'
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeStream(objectOutputStream);
		}
	}

	/**
	 * To de-serialize any object
	 * @param context
	 * @param fileName
	 */
	public static Object deserializeObject(Context context, String fileName) {
		ObjectInputStream objectInputStream = null;
		Object object = null;
		try {
			objectInputStream = new ObjectInputStream(context.openFileInput(fileName));
			// Missing, corrupt or unreadable files silently give null. The subclass catches below
			// must stay ahead of IOException, or Java rejects them as unreachable.
			object = objectInputStream.readObject();
		} catch (StreamCorruptedException e) {
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			closeStream(objectInputStream);
		}
		return object;
	}

	public static String readDataFromInputStream(InputStream in) {
		StringBuilder str = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		try {
			// Line breaks are dropped, so "a\nb" comes back as "ab". Bytes are decoded with the
			// platform default charset.
			while ((line = reader.readLine()) != null) {
				str.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeStream(in);
			closeStream(reader);
		}
		return str.toString();
	}

	/**
	 * Null is ignored, and so is anything that is neither an InputStream nor an OutputStream, such
	 * as a Reader. Close failures are printed, not thrown.
	 */
	public static void closeStream(Object object) {
		if (object == null)
			return;
		if (object instanceof InputStream) {
			try {
				InputStream in = (InputStream) object;
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (object instanceof OutputStream) {
			try {
				OutputStream out = (OutputStream) object;
				// Flushing first pushes buffered bytes, such as those held by an
				// ObjectOutputStream, to the file before it closes.
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
