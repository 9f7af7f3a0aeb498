package com.bralero.kpt;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * While its screen lives, ExitReceiver ends the app on "com.htc.pay.receiver" and HomeReceiver
 * turns a home-key press into that broadcast.
 */
public class BaseActivity extends Activity {

	private ExitReceiver mExitReceiver = new ExitReceiver();
	private HomeReceiver mHomeReceiver = new HomeReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(mExitReceiver, new IntentFilter("com.htc.pay.receiver"));
		registerReceiver(mHomeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mExitReceiver);
		unregisterReceiver(mHomeReceiver);
		super.onDestroy();
	}
}
