/*
 * Edits the seven fields of a card and saves it on the server. When editing, onCreate fills the
 * fields from the chosen item. The save button runs checkFields and then NoteAsyncTask, which
 * picks httpNoteNew or httpNoteModi depending on whether mItem is set. The background work reaches
 * the screen only through mHandler, which shows or hides the wait dialog, toasts a string resource
 * and, after a save, sets RESULT_OK and finishes.
 */
package com.bralero.kpt;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.htc.dlg.WaitDlg;
import com.bralero.db.KPDbMan;
import com.bralero.db.KPItem;
import com.bralero.util.AppUtils;
import com.bralero.util.MsgUtils;

/**
 * Adds a card ("new" 0) or edits the card chosen with KPDbMan.setItem ("new" 1).
 */
public class NoteActivity extends Activity {

	private static final int K_DLG_SHOW    = 0;
	private static final int K_DLG_DISMISS = 1;
	/**
	 * K_MSG_SHOW carries a string resource id in arg1.
	 */
	private static final int K_MSG_SHOW    = 5;
	private static final int K_MSG_SAVED   = 6;

	private WaitDlg  mWaitDlg = null;
	private EditText mEdName  = null;
	private EditText mEdDuty  = null;
	private EditText mEdPhone = null;
	private EditText mEdBank  = null;
	private EditText mEdAcc   = null;
	private EditText mEdAddr  = null;
	private EditText mEdNote  = null;

	/**
	 * The card being edited, or null when adding one.
	 */
	private KPItem   mItem = null;

	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, so the background task posts messages here instead of
			// showing dialogs or toasts itself.
			switch (msg.what) {
			case K_DLG_SHOW:
				mWaitDlg.show();
				break;
			case K_DLG_DISMISS:
				mWaitDlg.dismiss();
				break;
			case K_MSG_SHOW:
				MsgUtils.MsgBoxL(getApplicationContext(), getString(msg.arg1));
				break;
			case K_MSG_SAVED:
				setResult(RESULT_OK);
				finish();
				break;
			}

			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);

		mWaitDlg = new WaitDlg(this);

		mEdName  = (EditText)findViewById(R.id.editText1);
		mEdDuty  = (EditText)findViewById(R.id.editText2);
		mEdPhone = (EditText)findViewById(R.id.editText3);
		mEdBank  = (EditText)findViewById(R.id.editText4);
		mEdAcc   = (EditText)findViewById(R.id.editText5);
		mEdAddr  = (EditText)findViewById(R.id.editText6);
		mEdNote  = (EditText)findViewById(R.id.editText7);

		if (getIntent().getIntExtra("new", 0) != 0) {
			// When no item is chosen, mItem stays null and the screen adds a new card instead.
			mItem = KPDbMan.getInstance().getCurrentSelItem();
			if (mItem != null) {
				mEdName.setText(mItem.mName);
				mEdDuty.setText(mItem.mAcount);
				mEdPhone.setText(mItem.mPhone);
				mEdBank.setText(mItem.mBank);
				mEdAcc.setText(mItem.mBankAcc);
				mEdAddr.setText(mItem.mAddress);
				mEdNote.setText(mItem.mNote);
			}
		}

		findViewById(R.id.linearLayout1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		findViewById(R.id.linearLayout2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The note field is optional, because checkFields tests only the other six.
				int tmpErr = checkFields();
				if (tmpErr != 0) {
					MsgUtils.MsgBoxL(getApplicationContext(), getString(tmpErr));
					return;
				}
				new NoteAsyncTask().execute();
			}
		});
	}

	/**
	 * Returns the message of the first required field left empty, or 0 when all are filled.
	 */
	private int checkFields()
	{
		// Fields are tested in screen order, so only the first empty one is reported. text trims
		// its input, so a field of spaces counts as empty.
		if (TextUtils.isEmpty(text(mEdName)))
			return R.string.msg_err_name;
		if (TextUtils.isEmpty(text(mEdDuty)))
			return R.string.msg_err_duty;
		if (TextUtils.isEmpty(text(mEdPhone)))
			return R.string.msg_err_phone;
		if (TextUtils.isEmpty(text(mEdBank)))
			return R.string.msg_err_bank;
		if (TextUtils.isEmpty(text(mEdAcc)))
			return R.string.msg_err_bankacc;
		if (TextUtils.isEmpty(text(mEdAddr)))
			return R.string.msg_err_address;
		return 0;
	}

	private static String text(EditText aEdit)
	{
		return aEdit.getText().toString().trim();
	}

	private void sendMessageEx(int aWhat, int aArg)
	{
		Message msg = mHandler.obtainMessage();
		msg.what = aWhat;
		msg.arg1 = aArg;
		mHandler.sendMessage(msg);
	}

	class NoteAsyncTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler.sendEmptyMessage(K_DLG_SHOW);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			if (!AppUtils.checkInternet(getApplicationContext())) {
				// Returning -1 makes onPostExecute stop after hiding the dialog, which keeps the
				// screen open.
				sendMessageEx(K_MSG_SHOW, R.string.splash_msg_nonet);
				return -1;
			}

			int tmpRet;
			// A set mItem means editing, and its id tells the server which card to change.
			if (mItem == null) {
				tmpRet = KPDbMan.getInstance().httpNoteNew(getApplicationContext(), text(mEdName), text(mEdDuty),
						text(mEdPhone), text(mEdBank), text(mEdAcc), text(mEdAddr), text(mEdNote));
			} else {
				tmpRet = KPDbMan.getInstance().httpNoteModi(getApplicationContext(), mItem.mId, text(mEdName), text(mEdDuty),
						text(mEdPhone), text(mEdBank), text(mEdAcc), text(mEdAddr), text(mEdNote));
			}
			// Any negative result counts as failure; zero or more shows the success message.
			sendMessageEx(K_MSG_SHOW, tmpRet < 0 ? R.string.note_msg_new_err : R.string.note_msg_new_ok);
			return tmpRet;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The dismissal is queued before K_MSG_SAVED, so the dialog is closed before finish
			// runs.
			mHandler.sendEmptyMessage(K_DLG_DISMISS);
			if (result < 0)
				return;

			// The list only fetches cards newer than those it holds, so an edited card takes its
			// new values here.
			if (mItem != null) {
				mItem.mName = text(mEdName);
				mItem.mAcount = text(mEdDuty);
				mItem.mPhone = text(mEdPhone);
				mItem.mBank = text(mEdBank);
				mItem.mBankAcc = text(mEdAcc);
				mItem.mAddress = text(mEdAddr);
				mItem.mNote = text(mEdNote);
			}
			// The caller sees RESULT_OK only after a save that succeeded.
			mHandler.sendEmptyMessage(K_MSG_SAVED);
		}
	}
}
