/*
 * Static helpers for HTTP GET requests, format checks of typed input, the network state and the
 * app's version name.
 */
package com.bralero.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUtils {

	/**
	 * Sends a GET request and returns the reply's text, or null when the request fails.
	 */
	public static String httpGet(Context aCxt, String aUrl)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(aUrl).openConnection();
			// Both waits are capped at 10 seconds, so a silent server fails the request instead of
			// blocking.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 counts as failure, as does an IOException below.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
			in.close();
			// The reply is decoded as UTF-8 and trimmed of surrounding whitespace.
			return out.toString("utf-8").trim();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}

	/** A mobile number: 11 digits starting with 1. */
	public static boolean isMobile(String aText)
	{
		// For example, "13700000000" passes, while "12345" and anything starting with "12" fail.
		return aText != null && aText.matches("1[3-9]\\d{9}");
	}

	public static boolean isEmail(String aText)
	{
		// For example, "cid@" fails, because a name, "@" and at least one dotted part are all
		// required.
		return aText != null && aText.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/** An 18-character number: 17 digits and a last digit or X. */
	public static boolean isDuty(String aText)
	{
		return aText != null && aText.matches("\\d{17}[\\dXx]");
	}

	/** The login code: 6 digits. */
	public static boolean isCode(String aText)
	{
		return aText != null && aText.matches("\\d{6}");
	}

	public static boolean checkInternet(Context aCxt)
	{
		ConnectivityManager cm = (ConnectivityManager) aCxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network.
		return info != null && info.isConnected();
	}

	public static String getAppVersion(Context aCxt)
	{
		try
		{
			return aCxt.getPackageManager().getPackageInfo(aCxt.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			// An empty name is returned when the package can't be looked up.
			return "";
		}
	}
}
