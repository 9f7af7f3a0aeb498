package com.bralero.kpt;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bralero.db.KPDbMan;
import com.bralero.util.AppUtils;
import com.bralero.util.MsgUtils;

/**
 * The launcher: checks the server for an upgrade, then opens the login screen.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		new UpgradeAsyncTask().execute();
	}

	class UpgradeAsyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params) {
			if (!AppUtils.checkInternet(getApplicationContext()))
				return false;
			// MainActivity compares the version read here with the app's own.
			KPDbMan.getInstance().httpUpgrade(getApplicationContext());
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result)
				MsgUtils.MsgBoxL(getApplicationContext(), getString(R.string.splash_msg_nonet));
			startActivity(new Intent(SplashActivity.this, LoginActivity.class));
			finish();
		}
	}
}
