/*
 * Shows a line of text as a long toast on the given context.
 */
package com.bralero.util;

import android.content.Context;
import android.widget.Toast;

public class MsgUtils {

	public static void MsgBoxL(Context aCxt, String aText)
	{
		Toast.makeText(aCxt, aText, Toast.LENGTH_LONG).show();
	}
}
