package com.app.util;

import android.util.Log;

public class Logger
{
    /**
     * Log output stays off: this flag is private and nothing in this class sets it, so only
     * saveToFile sees messages.
     */
    private static boolean debug = false;
    private static String appName = "Pokkt";
	
	/**
	 * Called by default tag name is used from app name
	 */
	public static void v(String message)
	{
		saveToFile(message);
		if(debug)
		{
			Log.i(appName, message);	
		}
	}
	
	
	/**
	 * Called by default tag name is used from app name
	 */
	public static void e(String message)
	{
		saveToFile(message);
		if(debug)
		{
			Log.e(appName, message);	
		}
	}
	
	/**
	 * Called by passing the class name as tag
	 */
	public static void v(String tag, String message)
	{
		// saveToFile runs before the debug check, so it receives every message whatever the flag
		// says.
		saveToFile(tag+":"+message);
		if(debug)
		{
			// Tagged calls still log under appName, with the tag folded into the message text.
			Log.i(appName, tag +" : "+message);	
		}
	}
	
	/**
	 * Called by passing the class name as tag
	 */
	public static void e(String tag, String message)
	{
		saveToFile(tag+":"+message);
		if(debug)
		{
			Log.e(appName, tag +" : "+message);	
		}
	}
	
	
	public static void print(String message)
	{
		saveToFile(message);
		if(debug)
		{
			System.out.println(message);
		}
	}
	
	
	public static void printStackTrace(Exception e)
	{
		saveToFile(e.toString());
		if(debug)
		{
			e.printStackTrace();
		}
	}
	
	public static void printStackTrace(Error e)
	{
		saveToFile(e.toString());
		if(debug)
		{
			e.printStackTrace();
		}
	}
	
	public static void saveToFile(String message)
	{
	}
}
