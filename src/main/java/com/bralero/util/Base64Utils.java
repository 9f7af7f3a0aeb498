/*
 * Turns Base64 text into bytes with the platform's default flags.
 */
package com.bralero.util;

import android.util.Base64;

public class Base64Utils {

	public static byte[] decode(String aText)
	{
		return Base64.decode(aText, Base64.DEFAULT);
	}
}
