/*
 * Keeps printing settings in the app's default SharedPreferences. Instance fields hold graphic
 * width, height, rotation and a codepage index, each with a built-in default that load replaces
 * from stored values. The numeric settings are stored as strings and parsed through
 * Utility.StringToInteger. Static helpers read and write single string preferences and the last
 * used printer as a type and ID pair.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrintPreferences
{
	/**
	 * Preference keys: the two last-printer keys serve LoadLastPrinter and SaveLastPrinter, and
	 * the rest serve load.
	 */
	public static final String KEY_LAST_PRINTER_TYPE      = "printLastPrinterType";
	public static final String KEY_LAST_PRINTER_ID        = "printLastPrinterID";
	public static final String KEY_GRAPHIC_WIDTH          = "printGraphicWidth";
	public static final String KEY_GRAPHIC_HEIGHT         = "printGraphicHeight";
	public static final String KEY_GRAPHIC_ROTATE         = "printGraphicRotate";
	public static final String KEY_WINDOWS1251_CODEPAGE   = "printWin1251CodepageIndex";

	/**
	 * Values stored under KEY_LAST_PRINTER_TYPE.
	 */
	public static final String PRINTER_TYPE_BLUETOOTH     = "bluetooth";
	public static final String PRINTER_TYPE_USB           = "usb";

	/**
	 * Defaults kept until load finds a stored value.
	 */
	public Integer mGraphicWidth          = 576;
	public Integer mGraphicHeight         = 300;
	public Boolean mGraphicRotate         = false;
	public Integer mWin1251CodepageIndex  = 73;

	public static class LastPrinter
	{
		public String mPrinterType;
		public String mPrinterID;

		public LastPrinter(String printerType, String printerID)
		{
			this.mPrinterType = printerType;
			this.mPrinterID = printerID;
		}
	};

	public void load(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The current value serves twice: as the string returned when the key is absent, and as
		// the second argument to StringToInteger.
		mGraphicWidth = Utility.StringToInteger(prefs.getString(KEY_GRAPHIC_WIDTH, mGraphicWidth.toString()), mGraphicWidth);
		mGraphicHeight = Utility.StringToInteger(prefs.getString(KEY_GRAPHIC_HEIGHT, mGraphicHeight.toString()), mGraphicHeight);
		// Rotation is stored as a real boolean, not a string.
		mGraphicRotate = prefs.getBoolean(KEY_GRAPHIC_ROTATE, mGraphicRotate);
		mWin1251CodepageIndex =  Utility.StringToInteger(prefs.getString(KEY_WINDOWS1251_CODEPAGE, mWin1251CodepageIndex.toString()), mWin1251CodepageIndex);
	}

	public static String LoadStringPreference(Context context, String key)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null when the key has never been written.
		return prefs.getString(key, null);
	}

	public static void SaveStringPreference(Context context, String key, String value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// apply queues the write in the background and returns at once.
		prefs.edit()
				.putString(key, value)
				.apply();
	}

	public static LastPrinter LoadLastPrinter(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String printerType = prefs.getString(KEY_LAST_PRINTER_TYPE, null);
		String printerID = prefs.getString(KEY_LAST_PRINTER_ID, null);

		// Both parts must be stored; otherwise the result is null, so callers have to check for
		// it.
		if (printerType != null && printerID != null)
		{
			return new LastPrinter(printerType, printerID);
		}

		return null;
	}

	public static void SaveLastPrinter(Context context, String printerType, String printerID)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Both keys go through one editor, so they are applied together.
		prefs.edit()
				.putString(KEY_LAST_PRINTER_TYPE, printerType)
				.putString(KEY_LAST_PRINTER_ID, printerID)
				.apply();
	}
}
