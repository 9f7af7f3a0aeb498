package com.bralero.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept on the device between starts, such as the logged-in phone "pn".
 */
public class DataInfo {

	private static SharedPreferences prefs(Context aCxt)
	{
		return aCxt.getSharedPreferences("kpt", Context.MODE_PRIVATE);
	}

	public static String readValue(Context aCxt, String aKey)
	{
		return prefs(aCxt).getString(aKey, null);
	}

	public static void saveValue(Context aCxt, String aKey, String aValue)
	{
		prefs(aCxt).edit().putString(aKey, aValue).commit();
	}

	public static void removeValue(Context aCxt, String aKey)
	{
		prefs(aCxt).edit().remove(aKey).commit();
	}
}
