/*
 * Signs the user in with a one-time code sent to a phone number or an email address, chosen by
 * mLoginType. Requesting a code validates the address, then runs LoginAsyncTask with K_REQ_CODE,
 * which starts a countdown in mHandler and calls httpCode. Logging in also validates the code,
 * then runs K_REQ_LOGIN, which resets the countdown and calls httpLogin. The task reports back
 * only through mHandler messages. After a successful login the address is stored under "pn" and
 * MainActivity replaces this screen.
 */
package com.bralero.kpt;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.htc.dlg.WaitDlg;
import com.bralero.db.KPDbMan;
import com.bralero.util.AppUtils;
import com.bralero.util.DataInfo;
import com.bralero.util.MsgUtils;

@SuppressLint("ResourceAsColor")
public class LoginActivity extends BaseActivity {
	@SuppressWarnings("unused")
	private static final String  TAG = "LoginActivity";
	/**
	 * These are the codes for messages handled by mHandler.
	 */
	private static final int    K_DLG_SHOW     = 0;
	private static final int    K_DLG_DISMISS  = 1;
	private static final int    K_MSG_SHOW     = 5;
	private static final int    K_MSG_CHANGE_ACTIVITY = 6;
	private static final int    K_MSG_LOGIN_S  = 7;
	private static final int    K_MSG_LOGIN_E  = 8;
	
	/**
	 * These are the request kinds passed as the AsyncTask parameter.
	 */
	private static final int    K_REQ_CODE     = 0;
	private static final int    K_REQ_LOGIN    = 1;
	
	private WaitDlg  mWaitDlg = null;
	private EditText mEdPhone = null;
	private EditText mEdCode  = null;
	private TextView mTvCodeReq = null;
	private TextView mTvLogin   = null;
	private TextView mTvTime    = null;
	private TextView mTvPhone   = null;
	private TextView mTvEmail   = null;
	
	/**
	 * 0 means phone login and 1 means email login; the tab listeners set it, and K_MSG_LOGIN_E
	 * styles the tabs from it.
	 */
	private int      mLoginType = 0;
	
	/**
	 * Address and code are captured on the UI thread before the task starts, so the background
	 * thread reads these fields rather than the views.
	 */
	private String mReqPhone = null; 
	private String mReqCode  = null; 
	
	/**
	 * Seconds left in the code countdown; K_MSG_LOGIN_E resets it to 180.
	 */
	private int      mMaxTime = 180;
	/**
	 * Stays false until the first tick, which shows the full count without decrementing it.
	 */
	private boolean  mIsStart = false;
	
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			
			switch(msg.what)
			{
			case K_DLG_SHOW:
				{
					if (!mWaitDlg.isShowing()) {
						mWaitDlg.show();
					}
				}
				break;
			case K_DLG_DISMISS:
				{
					if (mWaitDlg.isShowing()) {
						mWaitDlg.dismiss();
					}
				}
				break;
			case K_MSG_SHOW:
				{
					MsgUtils.MsgBoxL(getApplicationContext(), getString(msg.arg1));
				}
				break;
			case K_MSG_CHANGE_ACTIVITY:
				{
					// Stores the address used to log in under the same key that InfoActivity reads
					// and clears.
					DataInfo.saveValue(getApplicationContext(), "pn", mReqPhone);
		            
					Intent intent = new Intent(LoginActivity.this, MainActivity.class);
	                // finish removes this screen, so pressing back from MainActivity does not
	                // return here.
	                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
	                startActivity(intent);
	                finish();
				}
				break;
			case K_MSG_LOGIN_S:
				{
					// countdown shown while waiting for the verification code; a tick still queued
					// from an earlier request is dropped, so one chain runs
					mHandler.removeMessages(K_MSG_LOGIN_S);
					// The first tick shows 180. Each later tick, about 1.1 s apart, decrements the
					// count and shows it, so 0 appears after 180 more ticks. The tick after that
					// drops the count to -1 and posts K_MSG_LOGIN_E instead of scheduling another
					// tick.
					if (!mIsStart) {
						mIsStart = true;
						mTvTime.setText("" + mMaxTime);
					} else {
						mMaxTime--;
						if (mMaxTime < 0) {
							mHandler.sendEmptyMessage(K_MSG_LOGIN_E);
							// Returning here skips the reschedule below, which ends the tick
							// chain.
							return ;
						}
						mTvTime.setText("" + mMaxTime);
					}
					
					mHandler.sendEmptyMessageDelayed(K_MSG_LOGIN_S, 1100);
				}
				break;
			case K_MSG_LOGIN_E:
				{
					// Cancels any pending tick, then resets the text, flag and count so the next
					// code request starts a fresh countdown.
					mHandler.removeMessages(K_MSG_LOGIN_S);
					
					mIsStart = false;
					mTvTime.setText("");
					mMaxTime = 180;
					
					// Clears the address field and sets the hint and tab colours to match the
					// current login type.
					if (mLoginType == 0) {
						mEdPhone.setText("");
						mEdPhone.setHint(getString(R.string.login_phone_hint));
						
						mTvPhone.setTextColor(getResources().getColor(R.color.htc_blue));
						mTvEmail.setTextColor(getResources().getColor(R.color.gray));
					} else {
						mEdPhone.setText("");
						mEdPhone.setHint(getString(R.string.login_email_hint));
						
						mTvPhone.setTextColor(getResources().getColor(R.color.gray));
						mTvEmail.setTextColor(getResources().getColor(R.color.htc_blue));
					}
				}
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		mWaitDlg = new WaitDlg(this);
		
		mEdPhone = (EditText)findViewById(R.id.editText1);
		mEdCode  = (EditText)findViewById(R.id.editText2);
		
		mTvCodeReq  = (TextView)findViewById(R.id.textView1);
		mTvLogin    = (TextView)findViewById(R.id.textView2);
		mTvTime     = (TextView)findViewById(R.id.textView3);
		mTvPhone = (TextView)findViewById(R.id.textView4);
		mTvEmail = (TextView)findViewById(R.id.textView5);
		
		mTvEmail.setBackgroundColor(getResources().getColor(R.color.whitesmoke));
		
		// getTextSize returns pixels, so the new size is set in COMPLEX_UNIT_PX and ends up 5 px
		// larger.
		float tmpTextSize = mTvTime.getTextSize() + 5;
		mTvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, tmpTextSize);
		
		mTvCodeReq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				mReqPhone = mEdPhone.getText().toString();
				// An empty field is ignored silently, while a non-empty invalid one shows a format
				// message.
				if (TextUtils.isEmpty(mReqPhone)) {
					return;
				}
				
				if (mLoginType == 0 && !AppUtils.isMobile(mReqPhone)) {
					sendMessageEx(K_MSG_SHOW, R.string.login_msg_format);
					return;
				} 
				
				if (mLoginType == 1 && !AppUtils.isEmail(mReqPhone)) {
					sendMessageEx(K_MSG_SHOW, R.string.login_msg_email);
					return;
				}
				new LoginAsyncTask().execute(K_REQ_CODE);
			}
		});
		
		mTvLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				mReqPhone = mEdPhone.getText().toString();
				if (mLoginType == 0 && !AppUtils.isMobile(mReqPhone)) {
					sendMessageEx(K_MSG_SHOW, R.string.login_msg_format);
					return;
				} 
				
				if (mLoginType == 1 && !AppUtils.isEmail(mReqPhone)) {
					sendMessageEx(K_MSG_SHOW, R.string.login_msg_email);
					return;
				}
				
				// The code format is checked only after the address has passed its own check.
				mReqCode = mEdCode.getText().toString();
				if (!AppUtils.isCode(mReqCode)) {
					sendMessageEx(K_MSG_SHOW, R.string.login_msg_code_size);
					return;
				}
				
				new LoginAsyncTask().execute(K_REQ_LOGIN);
			}
		});
		
		mTvPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching tabs reuses K_MSG_LOGIN_E to stop any countdown and restyle the fields
				// for the new type.
				mLoginType = 0;
				mHandler.sendEmptyMessage(K_MSG_LOGIN_E);
			}
		});
		
		mTvEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoginType = 1;
				mHandler.sendEmptyMessage(K_MSG_LOGIN_E);
			}
		});
	}
	
	private void sendMessageEx(int aWhat, int aArg)
	{
		Message msg = mHandler.obtainMessage();
		msg.what = aWhat;
		msg.arg1 = aArg;
		mHandler.sendMessage(msg);
	}
	
	@SuppressLint("DefaultLocale")
	class LoginAsyncTask extends AsyncTask<Integer, Integer, String>
	{
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mHandler.sendEmptyMessage(K_DLG_DISMISS);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is shown before doInBackground starts. onPostExecute dismisses it
			// whatever the outcome, including when there is no network.
			mHandler.sendEmptyMessage(K_DLG_SHOW);
		}

		@Override
		protected String doInBackground(Integer... params) {
			if (!AppUtils.checkInternet(getApplicationContext())) {
				sendMessageEx(K_MSG_SHOW, R.string.splash_msg_nonet);
			} else{
				int tmpFun = params[0];
				if (tmpFun == K_REQ_CODE) {
					// The countdown starts before the request returns, so it keeps running even if
					// httpCode fails.
					mHandler.sendEmptyMessage(K_MSG_LOGIN_S);
					int tmpRet = KPDbMan.getInstance().httpCode(getApplicationContext(), mLoginType, mReqPhone);
					if (tmpRet < 0) {
						sendMessageEx(K_MSG_SHOW, R.string.info_my_do_err);
					} else {
						sendMessageEx(K_MSG_SHOW, R.string.info_my_do_ok);
					}
					
				} else if (tmpFun == K_REQ_LOGIN) {
					// Stops the countdown as soon as a login is attempted, before the result is
					// known.
					mHandler.sendEmptyMessage(K_MSG_LOGIN_E);
					int tmpRet = KPDbMan.getInstance().httpLogin(getApplicationContext(), mReqPhone, mReqCode);
					if (tmpRet < 0) {
						sendMessageEx(K_MSG_SHOW, R.string.info_my_do_err);
					} else {
						// Only a non-negative result moves on to the main screen.
						mHandler.sendEmptyMessage(K_MSG_CHANGE_ACTIVITY);
					}
				}
			}
			
			return null;
		}
		
	}
}
