/*
 * Shows and edits the user's profile: the phone number comes from the stored "pn" value, name and
 * company come from the KPDbMan singleton, and the app version is shown too. Network work runs in
 * InfoAsyncTask off the UI thread. The task never touches dialogs or toasts directly; it posts
 * message codes to mHandler, which applies them on the main thread. Half a second after creation a
 * fetch refreshes name and company, and a save row uploads the edited fields. Logging out clears
 * KPDbMan data and the stored phone number.
 */
package com.bralero.kpt;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.htc.dlg.ExitDlg;
import com.htc.dlg.WaitDlg;
import com.bralero.db.KPDbMan;
import com.bralero.util.AppUtils;
import com.bralero.util.DataInfo;
import com.bralero.util.MsgUtils;

public class InfoActivity extends Activity {

	/**
	 * These are the message codes mHandler handles; they only need to be distinct within this
	 * activity.
	 */
	private static final int K_DLG_SHOW   =        0;
	private static final int K_DLG_DISMISS=        1;
	private static final int K_MSG_SHOW   =        5;
	private static final int K_MSG_UPG_USER= 		6;
	private static final int K_MSG_UPG_USER_OK=      7;
	
	private WaitDlg  mWaitDlg = null;
	private EditText mTvName =  null;
	private EditText mTvPhone = null;
	private EditText mTvCompany=null;
	private TextView mTvVersion =null;
	
	/**
	 * Result code handed back on back press; the shown code only ever sets it to RESULT_OK.
	 */
	private int      mResultOk = RESULT_OK;
	
	/**
	 * This handler is created on the main thread, so the background task routes every view and
	 * dialog change through it.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case K_DLG_SHOW:
				mWaitDlg.show();
				break;
			case K_DLG_DISMISS:
				mWaitDlg.dismiss();
				break;
			case K_MSG_SHOW:
				// arg1 carries a string resource id, filled in by sendMessageEx.
				MsgUtils.MsgBoxL(getApplicationContext(), getString(msg.arg1));
				break;
			case K_MSG_UPG_USER:
				{
					// The fetch path passes 0 and shows no wait dialog, but onPostExecute still
					// posts a dismiss.
					new InfoAsyncTask().execute(0);
				}
				break;
			case K_MSG_UPG_USER_OK:
				{
					// After a successful fetch, name and company are read again from KPDbMan.
					mTvName.setText(KPDbMan.getInstance().getMyName());
					mTvCompany.setText(KPDbMan.getInstance().getMyCompany());
				}
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		mWaitDlg = new WaitDlg(this);
		
		mTvPhone = (EditText)findViewById(R.id.editText1);
		
		mTvName = (EditText)findViewById(R.id.editText2);
		mTvCompany = (EditText)findViewById(R.id.editText3);
		
		mTvVersion = (TextView)findViewById(R.id.textView1);
		mTvVersion.setText("v" + AppUtils.getAppVersion(this));
		
		mTvName.setText(KPDbMan.getInstance().getMyName());
		mTvCompany.setText(KPDbMan.getInstance().getMyCompany());
		mTvPhone.setText(DataInfo.readValue(getApplicationContext(), "pn"));
		
		findViewById(R.id.linearLayout1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		findViewById(R.id.linearLayout5).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				final ExitDlg dlg = new ExitDlg(InfoActivity.this, getString(R.string.info_exit_login));
				dlg.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						KPDbMan.getInstance().clearData();
						// Removes the stored phone number that onCreate puts in the phone field.
						DataInfo.removeValue(getApplicationContext(), "pn");
						
						mResultOk = RESULT_OK;
						
						dlg.dismiss();
					}
					
				});
				dlg.show();
			}
		});
		
		findViewById(R.id.linearLayout6).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The wait dialog is shown before the upload starts, and the task's onPostExecute
				// dismisses it.
				mHandler.sendEmptyMessage(K_DLG_SHOW);
				new InfoAsyncTask().execute(1);
			}
		});
		
		// The values set above fill the fields until this delayed fetch replaces them.
		mHandler.sendEmptyMessageDelayed(K_MSG_UPG_USER, 500);
	}
	
	@Override
	public void onBackPressed() {
		// The result reaches the caller only if this activity was started for a result.
		setResult(mResultOk);
		super.onBackPressed();
	}
	
	private void sendMessageEx(int aWhat, int aArg)
	{
		Message msg = mHandler.obtainMessage();
		msg.what = aWhat;
		msg.arg1 = aArg;
		mHandler.sendMessage(msg);
	}
	
	// params[0]: 0 = fetch user info, otherwise upload the edited info
	class InfoAsyncTask extends AsyncTask<Integer, Integer, String>
	{
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mHandler.sendEmptyMessage(K_DLG_DISMISS);
		}

		@Override
		protected String doInBackground(Integer... params) {
			
			// With no network, only a message is posted; the empty return still leads to the
			// dismiss in onPostExecute.
			if (!AppUtils.checkInternet(getApplicationContext())) {
				sendMessageEx(K_MSG_SHOW, R.string.splash_msg_nonet);
			} else {
				if (params[0] == 0) {
					int tmpRet = KPDbMan.getInstance().httpUser(getApplicationContext());
					if (tmpRet < 0) {
						sendMessageEx(K_MSG_SHOW, R.string.info_my_do_err);
					} else {
						mHandler.sendEmptyMessage(K_MSG_UPG_USER_OK);
					}
				} else {
					// Reads the EditText contents from the background thread and uploads them; a
					// negative return value counts as failure.
					int tmpRet = KPDbMan.getInstance().httpUserInfo(getApplicationContext(), mTvName.getText().toString(), mTvCompany.getText().toString());
					if (tmpRet < 0) {
						sendMessageEx(K_MSG_SHOW, R.string.info_my_do_err);
					} else {
						// The local copy is changed only after a non-negative result, so a failed
						// upload leaves KPDbMan untouched.
						KPDbMan.getInstance().setMyName(mTvName.getText().toString());
						KPDbMan.getInstance().setMyCompany(mTvCompany.getText().toString());
						sendMessageEx(K_MSG_SHOW, R.string.info_my_do_ok);
					}
				}
			}
			
			return "";
		}
		
	}

}
