/*
 * Shuts the app down when a broadcast arrives: it finishes an Activity context or stops a Service
 * context, then kills the current process.
 */
package com.bralero.kpt;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

/**
 *  消息广播接收者
 *
 */
public class ExitReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (context != null) {
			if (context instanceof Activity) {
				((Activity) context).finish();
			} else if (context instanceof FragmentActivity) {
				((FragmentActivity) context).finish();
			} else if (context instanceof Service) {
				((Service) context).stopSelf();
			}

			// This is reached for any non-null context, including one that matches none of the
			// branches above.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}
}
