/*
 * Shows a pull-to-refresh list of records held by the KPDbMan singleton, with per-row buttons to
 * scan-capture, share, edit or delete a record. User actions and child-activity results set
 * mRequestType, and for send and share also mSendId or mShareType and mSharePhone, and then start
 * a ProcessDataTask. That task runs the matching KPDbMan HTTP call off the main thread and posts
 * prompts back through mHandler. Row buttons first select their row in KPDbMan with setItem, so
 * later dialogs and calls act on that selection. On creation a version check may show an upgrade
 * dialog, and a first list load is queued after 500 ms.
 */
package com.bralero.kpt;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.htc.dlg.EnterDlg;
import com.htc.dlg.ExitDlg;
import com.htc.dlg.UpgDlg;
import com.htc.dlg.WaitDlg;
import com.bralero.db.KPDbMan;
import com.bralero.db.KPItem;
import com.bralero.util.AppUtils;
import com.bralero.util.MsgUtils;

import java.util.List;

/**
 * Suppresses the lint warning for getView, which inflates row layouts with a null parent.
 */
@SuppressLint("InflateParams")
public class MainActivity extends BaseActivity
{
	private static final String TAG = "MainActivity";
	
	//----------------------------------------------------------------
	// 主界面 - Handler消息
	//----------------------------------------------------------------	
	private static final int K_DLG_SHOW =		0;				// 显示等待对话框
	
	/**
	 * These are msg.what codes read by mHandler; for K_MSG_SHOW, arg1 carries a string resource
	 * id.
	 */
	private static final int K_DLG_DISMISS =	1;				// 隐藏等待对话框
	
	private static final int K_MSG_SHOW =		5;				// 消息提示
	
	private static final int K_MSG_REQUEST =	6;				// 请求列表
	
	private static final int K_MSG_EDIT =		7;				// 编辑修改

	private static final int K_MSG_CAPTURE =	8;				// 发起捕获客户

	private static final int K_MSG_DELETE =		9;				// 删除客户信息
	
	private static final int K_MSG_SHARE =		10;				// 分享客户信息

	//----------------------------------------------------------------
	// 主界面 - 交互请求
	//----------------------------------------------------------------
	private static final int K_REQ_SEND =		0;				// 发送捕获客户
	
	/**
	 * Request kinds are stored in mRequestType, and each ProcessDataTask copies the value to pick
	 * its KPDbMan call; K_REQ_SEND is 0, which is also mRequestType's initial value.
	 */
	private static final int K_REQ_NORM =		1;				// 普通请求
	
	private static final int K_REQ_SHARE =		2;				// 分享请求
	
	private static final int K_REQ_DELETE =		3;				// 删除请求
	
	//----------------------------------------------------------------
	// 主界面 - Intent请求
	//----------------------------------------------------------------
	private static final int K_INTENT_REQUEST_SCAN = 	1000;	// 扫描返回
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to
	 * choose the follow-up task.
	 */
	private static final int K_INTENT_REQUEST_MODI = 	2000;	// 修改返回
	
	private static final int K_INTENT_REQUEST_NEW = 	3000;	// 新增返回
	
	private static final int K_INTENT_REQUEST_INFO = 	4000;	// 设置返回
		
	//----------------------------------------------------------------
	// 主界面 - 私有变量
	//----------------------------------------------------------------		
	private PullToRefreshListView 	mPullRefreshListView 	=	null;	// 自刷新ListView对象
	
	private WaitDlg					mWaitDlg				=	null;	// 等待对话框
	
	private ListAdapter				mListAdapter			=	null;	// 数据源
	
	/**
	 * Passed as the second argument of httpUserList; it starts at 0 and is set to 1 by
	 * pull-to-refresh or after a new record, and nothing shown here sets it back to 0.
	 */
	private int 					mIsFirstRequest			=	0;		// 首次请求
	
	/**
	 * Parsed from the digits after "cid=" in a scanned URL and read by httpSend when the task
	 * runs.
	 */
	private int						mSendId					=	0;		// 发送ID
	
	private String					mReqUrl					=	null;	// Url存储
	
	/**
	 * Must be set before each new ProcessDataTask, since the task copies it when constructed, not
	 * when executed.
	 */
	private int 					mRequestType			=	0;		// 请求类型
	
	/**
	 * Holds the share dialog text after it passes validation, which may be a phone number, an
	 * email or a duty value depending on the option chosen.
	 */
	private String					mSharePhone				=	null;	// 分享目标手机
	
	/**
	 * "user" for the phone and email options, "comm" for option 2.
	 */
	private String					mShareType				=	null;	// 分享目标类型
	
	//----------------------------------------------------------------
	// 主界面 - 私有函数 - Handler的消息回调函数
	//----------------------------------------------------------------	
	private Handler mHandler = new Handler()
	{
		// Runs on the thread that created the activity, so dialogs, toasts and activity launches
		// requested from the task's background thread happen here.
		@Override
		public void handleMessage(Message msg) 
		{				
			switch (msg.what)
			{
			// Show and dismiss both check isShowing, so a repeated message of either kind does
			// nothing.
			case K_DLG_SHOW:
				// 显示等待
				if ( !mWaitDlg.isShowing() )
				{
					mWaitDlg.show();
				}
				break;

			case K_DLG_DISMISS:
				// 隐藏等待
				if ( mWaitDlg.isShowing() )
				{
					mWaitDlg.dismiss();
				}
				break;

			// arg1 is a string resource id, as set by sendMessageEx.
			case K_MSG_SHOW:						
				MsgUtils.MsgBoxL(getApplicationContext(), 
								 getString(msg.arg1));				
				break;

			// Sent once from onCreate after a delay to load the list.
			case K_MSG_REQUEST:
				mRequestType = K_REQ_NORM;
				new ProcessDataTask().execute();
				break;

			case K_MSG_EDIT:
				{
					// Opens NoteActivity with "new" set to 1 for the row chosen by setItem; an OK
					// result reloads the list.
					Intent intent = new Intent(MainActivity.this, NoteActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("new", 1);
					startActivityForResult(intent, K_INTENT_REQUEST_MODI);					
				}	
				break;
				
			case K_MSG_CAPTURE:
				{
					// Opens the scanner; its OK result comes back as K_INTENT_REQUEST_SCAN with a
					// "url" extra.
					Intent intent = new Intent(MainActivity.this, CodeActivity.class);
					startActivityForResult(intent, K_INTENT_REQUEST_SCAN); 
				}
				break;
				
			case K_MSG_DELETE:
				{
					ExitDlg dlg = new ExitDlg(MainActivity.this, 
							 getString(R.string.login_msg_delete));
					// The delete task starts only when the confirm button is pressed.
					dlg.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() 
					{						
						public void onClick(View arg0) 
						{
							dlg.dismiss();
							mRequestType = K_REQ_DELETE;
							new ProcessDataTask().execute();
						}
					});
					dlg.show();
				}
				break;
				
			case K_MSG_SHARE:
				{
					EnterDlg dlg = new EnterDlg(MainActivity.this);
					dlg.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() 
					{						
						public void onClick(View arg0) 
						{
							// Option 0 must pass isMobile, 1 isEmail and 2 isDuty; on failure a
							// message shows and the dialog stays open. Any other option skips
							// validation, so mShareType keeps its earlier value.
							int tmpCheck = dlg.getCheck();
							String tmpVal = dlg.getTextEx();
							if ( tmpCheck == 0 )
							{
								mShareType = "user";
								if ( !AppUtils.isMobile(tmpVal) )
								{
									MsgUtils.MsgBoxL(getApplicationContext(), 
											getString(R.string.login_msg_format));
									return;
								}
							}
							else if ( tmpCheck == 1 )
							{
								mShareType = "user";
								if ( !AppUtils.isEmail(tmpVal) )
								{
									MsgUtils.MsgBoxL(getApplicationContext(), 
											getString(R.string.login_msg_email));
									return;
								}
							}
							else if ( tmpCheck == 2 )
							{
								mShareType = "comm";
								if ( !AppUtils.isDuty(tmpVal) )
								{
									MsgUtils.MsgBoxL(getApplicationContext(), 
											getString(R.string.share_msg_duty));
									return;
								}							
							}
							
							// Saved only after validation, right before the task that reads both
							// share fields.
							mSharePhone	= tmpVal;
							mRequestType = K_REQ_SHARE;
							dlg.dismiss();
							new ProcessDataTask().execute();
						}
					});
					dlg.show();
				}
				break;
				
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	//----------------------------------------------------------------
	// 主界面 - 私有函数 - 向Handler发送消息
	//----------------------------------------------------------------	
	private void sendMessageEx(int what, int arg)
    {
    	// Only posts to the handler, so it can be called from the task's background thread.
    	Message msg = mHandler.obtainMessage();
    	msg.what = what;
    	msg.arg1 = arg;
    	mHandler.sendMessage(msg);    	
    }

	//----------------------------------------------------------------
	// 主界面 - 重载函数 - 响应上个Activity返回
	//----------------------------------------------------------------
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Cancelled or failed child results are ignored.
		if ( resultCode == RESULT_OK )
		{	
			if ( requestCode == K_INTENT_REQUEST_SCAN )
			{
				// A result without extras is dropped without a message.
				if ( data != null && data.getExtras() != null )
				{
					mReqUrl = data.getExtras().getString("url");
					if ( TextUtils.isEmpty(mReqUrl) )
					{
						MsgUtils.MsgBoxL(getApplicationContext(), getString(R.string.main_msg_err_url));
					}
					else
					{
						Log.i(TAG, mReqUrl);
						// The id is everything after "cid=", which is 4 characters long, and it
						// must be all digits that fit an int. For example "...?cid=123" gives
						// mSendId 123, while "cid=" at the end or "cid=12a" is rejected.
						int nPos = mReqUrl.indexOf("cid=");
						if ( nPos < 0 )
						{
							MsgUtils.MsgBoxL(getApplicationContext(), getString(R.string.main_msg_err_url));
						}
						else
						{
							String tmpId = mReqUrl.substring(nPos + 4);
							if ( TextUtils.isEmpty(tmpId) || !TextUtils.isDigitsOnly(tmpId) )
							{
								MsgUtils.MsgBoxL(getApplicationContext(), getString(R.string.main_msg_err_url));
							}	
							else
							{	
								try
								{
									mSendId = Integer.parseInt(tmpId);
								}
								catch (NumberFormatException e)
								{
									MsgUtils.MsgBoxL(getApplicationContext(), getString(R.string.main_msg_err_url));
									return;
								}
								mRequestType = K_REQ_SEND;
								new ProcessDataTask().execute();
							}
						}
					}
				}	
			}
			else if ( requestCode == K_INTENT_REQUEST_MODI )
			{
				// After an edit, the list is reloaded with mIsFirstRequest unchanged.
				mRequestType = K_REQ_NORM;
				new ProcessDataTask().execute();
			}
			else if ( requestCode == K_INTENT_REQUEST_NEW )
			{
				// After a new record, the reload passes 1 as the first-request flag.
				mIsFirstRequest = 1;
				mRequestType = K_REQ_NORM;
				new ProcessDataTask().execute();
			}
			else if ( requestCode == K_INTENT_REQUEST_INFO )
			{
				mRequestType = K_REQ_NORM;
				new ProcessDataTask().execute();
			}
		
		}
		
	}
	
	//----------------------------------------------------------------
	// 主界面 - 重载函数 - 返回键
	//----------------------------------------------------------------
	public void onBackPressed()  
	{
		// The dialog's button1 confirms; before calling onBackPressed it broadcasts the
		// com.htc.pay.receiver action.
		ExitDlg dlg = new ExitDlg(MainActivity.this);
		dlg.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() 
		{						
			public void onClick(View arg0) 
			{
				Intent intent1 = new Intent();
				intent1.setAction("com.htc.pay.receiver");
				sendBroadcast(intent1);
				
				MainActivity.this.onBackPressed();
			}
		});
		dlg.show();
	}	
	
	//----------------------------------------------------------------
	// 主界面 - 重载函数 - 主界面入口
	//----------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);	
		
		// 获取控件
		mWaitDlg 				= new WaitDlg(MainActivity.this);
		// The pull-to-refresh view wraps the ListView that uses mListAdapter.
		mPullRefreshListView 	= (PullToRefreshListView)findViewById(R.id.pull_refresh_list);		
		
		//刷新设置
		mPullRefreshListView.getLoadingLayoutProxy().setPullLabel(getString(R.string.app_name));
		mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.main_pull_start));
		mPullRefreshListView.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.main_pull_doing));
		mPullRefreshListView.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.app_name));

		mListAdapter = new ListAdapter();
		mPullRefreshListView.setAdapter(mListAdapter);
		// Only pulling down from the top triggers a refresh.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() 
		{
			public void onRefresh(PullToRefreshBase<ListView> refreshView) 
			{
				// A manual refresh always passes 1 as the first-request flag.
				mRequestType = K_REQ_NORM;
				mIsFirstRequest = 1;
				new ProcessDataTask().execute();	
			}
		});
 
		// 设置系统按钮
		findViewById(R.id.linearLayout1).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				// This button leads to the same exit dialog as the back key.
				onBackPressed();
			}
		});
		
		// 信息界面按钮
		findViewById(R.id.linearLayout2).setOnClickListener(new View.OnClickListener() 
		{						
			public void onClick(View arg0) 
			{
				// The info screen's OK result reloads the list.
				Intent intent = new Intent(MainActivity.this,InfoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, K_INTENT_REQUEST_INFO);
			}
		});
		
		// 新增用户按钮
		findViewById(R.id.linearLayout5).setOnClickListener(new View.OnClickListener() 
		{						
			public void onClick(View arg0) 
			{
				Intent intent = new Intent(MainActivity.this,NoteActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// "new" is 0 for a new record here, against 1 when editing a selected one.
				intent.putExtra("new", 0);
				startActivityForResult(intent, K_INTENT_REQUEST_NEW);
			}
		});		
		
		// 版本检测
		if ( !TextUtils.isEmpty(KPDbMan.getInstance().mSrvVer) )
		{
			String tmpAppVer = AppUtils.getAppVersion(this);
			if ( !KPDbMan.getInstance().mSrvVer.equalsIgnoreCase(tmpAppVer) )
			{
				UpgDlg dlg = new UpgDlg(this, KPDbMan.getInstance().mSrvDes);
				dlg.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() 
				{						
					public void onClick(View arg0) 
					{
						// The upgrade button hands mSrvPath to whichever app views that URI.
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						Uri url = Uri.parse(KPDbMan.getInstance().mSrvPath);
						intent.setData(url);	
						startActivity(intent);
					}
				});
				dlg.show();		
			}
		}


		// Delayed by 500 ms through the handler, so the first load starts after onCreate has
		// finished building the screen.
		mHandler.sendEmptyMessageDelayed(K_MSG_REQUEST, 500);
		
	}
	
	//----------------------------------------------------------------
	// 主界面 - 私有类 - ListView数据适配器
	//----------------------------------------------------------------
	private class ListAdapter  extends BaseAdapter 
	{
		// KPDbMan's list changes on the task's thread, and ListView fails when its adapter's count
		// changes unannounced, so the count it sees is taken only when it is told of a change.
		private int mCount = 0;

		@Override
		public void notifyDataSetChanged()
		{
			mCount = KPDbMan.getInstance().getCount();
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() 
		{
			return mCount;
		}

		@Override
		public Object getItem(int position) 
		{
			// Reads KPDbMan's list live, unlike getCount, which uses the snapshotted mCount.
			return KPDbMan.getInstance().getItem(position);
		}

		@Override
		public long getItemId(int position) 
		{
			// Every row reports id 0, so no caller can rely on item ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			Holder holder;
			// Listeners are attached only when a row is first inflated; recycled rows keep them,
			// and each one reads mSel from the Holder tag so it acts on the row currently shown.
			if ( null == convertView ) 
			{
				holder = new Holder();
				convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.activity_main_item, null);
				convertView.setTag(holder);				
				
				// 控件ID
				holder.mImgView1 = (ImageView)convertView.findViewById(R.id.imageView1);
				holder.mImgView2 = (ImageView)convertView.findViewById(R.id.imageView2);
				holder.mImgView3 = (ImageView)convertView.findViewById(R.id.imageView3);
				holder.mImgView4 = (ImageView)convertView.findViewById(R.id.imageView4);
				holder.mName = (TextView) convertView.findViewById(R.id.textView1);
				holder.mDuty = (TextView) convertView.findViewById(R.id.textView2);
				holder.mAddr = (TextView) convertView.findViewById(R.id.textView3);
				holder.mPhone = (TextView) convertView.findViewById(R.id.textView4);
				holder.mBank = (TextView) convertView.findViewById(R.id.textView5);
				holder.mAcc = (TextView) convertView.findViewById(R.id.textView6);
				holder.mNote = (TextView) convertView.findViewById(R.id.textView7);
				// 扫码捕获
				holder.mImgView1.setTag(holder);
				holder.mImgView1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						Holder itemHolder = (Holder)arg0.getTag();
						if ( itemHolder != null )
						{
							// The selection is set before the message is posted, so the handler's
							// dialog and the later KPDbMan call act on this row.
							KPDbMan.getInstance().setItem(itemHolder.mSel);
							mHandler.sendEmptyMessage(K_MSG_CAPTURE);
						}						
					}
				});				
				// 分享
				holder.mImgView2.setTag(holder);
				holder.mImgView2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						Holder itemHolder = (Holder)arg0.getTag();
						if ( itemHolder != null )
						{
							KPDbMan.getInstance().setItem(itemHolder.mSel);
							mHandler.sendEmptyMessage(K_MSG_SHARE);
						}						
					}
				});				
				// 编辑
				holder.mImgView3.setTag(holder);
				holder.mImgView3.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						Holder itemHolder = (Holder)arg0.getTag();
						if ( itemHolder != null )
						{
							KPDbMan.getInstance().setItem(itemHolder.mSel);
							mHandler.sendEmptyMessage(K_MSG_EDIT);
						}						
					}
				});		
				// 删除
				holder.mImgView4.setTag(holder);
				holder.mImgView4.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						Holder itemHolder = (Holder)arg0.getTag();
						if ( itemHolder != null )
						{
							KPDbMan.getInstance().setItem(itemHolder.mSel);
							mHandler.sendEmptyMessage(K_MSG_DELETE);
						}						
					}
				});							
			} 
			else 
			{
				holder = (Holder)convertView.getTag();
			}
			
			// If getItem returns null, a recycled row keeps its previous texts and mSel.
			KPItem tmpItem = (KPItem)getItem(position);
			if ( tmpItem != null )
			{
				holder.mSel = position;
				holder.mItem = tmpItem;		
				holder.mName.setText(tmpItem.mName);
				// The duty view shows the item's mAcount field.
				holder.mDuty.setText(tmpItem.mAcount);		
				holder.mPhone.setText(tmpItem.mPhone);
				holder.mBank.setText(tmpItem.mBank);
				holder.mAcc.setText(tmpItem.mBankAcc);
				holder.mAddr.setText(tmpItem.mAddress);
				holder.mNote.setText(tmpItem.mNote);
			}	
		
			return convertView;
		}

		private class Holder
		{
			/**
			 * Updated on each bind; the button listeners read this, not mItem.
			 */
			int mSel = 0;
			KPItem mItem = null;
			ImageView mImgView1 = null;
			ImageView mImgView2 = null;
			ImageView mImgView3 = null;
			ImageView mImgView4 = null;
			TextView mName = null;
			TextView mBank = null;
			TextView mAddr = null;
			TextView mNote = null;
			TextView mPhone = null;
			TextView mAcc = null;
			TextView mDuty = null;
		}
	}

	//----------------------------------------------------------------
	// 主界面 - 私有类 - 请求数据任务
	//----------------------------------------------------------------
	private class ProcessDataTask extends AsyncTask<Void, Void, List<KPItem>>
	{
		/**
		 * Field initializers run at construction, which is why every caller sets mRequestType just
		 * before calling new.
		 */
		private final int mType = mRequestType;
		private final int mFirst = mIsFirstRequest;

		@Override
		protected List<KPItem> doInBackground(Void... params) 
		{
			List<KPItem> list = null;
			// Without network only a message is posted, no KPDbMan call is made and the result
			// stays null.
			if ( !AppUtils.checkInternet(getApplicationContext()) )
			{
				sendMessageEx(K_MSG_SHOW, R.string.splash_msg_nonet);
			}
			else
			{				
				// mType and mFirst are mRequestType and mIsFirstRequest as they stood when the task
				// was created, so a later request cannot change what this one does.
				if ( mType == K_REQ_SEND )
				{	
					// mSendId is read here when the task runs, not copied when the task was
					// created; a negative return means failure.
					int tmpRet = KPDbMan.getInstance().httpSend(MainActivity.this, mSendId);
					if ( tmpRet < 0 )
					{
						sendMessageEx(K_MSG_SHOW, R.string.main_msg_send_err);
					}
					else
					{
						sendMessageEx(K_MSG_SHOW, R.string.main_msg_send_ok);
					}					
				}
				else if ( K_REQ_NORM == mType )
				{
					// Refreshes KPDbMan's list in place; the return value is not checked.
					KPDbMan.getInstance().httpUserList(MainActivity.this, 
							mFirst);
				}
				else if ( K_REQ_SHARE == mType )
				{
					// The share fields are read when the task runs, not copied when it was
					// created.
					int tmpRet = KPDbMan.getInstance().httpShare(getApplicationContext(),
							mShareType, mSharePhone);
					if ( tmpRet < 0 )
					{
						sendMessageEx(K_MSG_SHOW, R.string.share_msg_err);
					}
					else
					{					
						sendMessageEx(K_MSG_SHOW, R.string.share_msg_ok);
					}
				}
				else if ( K_REQ_DELETE == mType )
				{
					// Deletes the row selected by setItem; on success removeItem also drops it
					// locally, so the redraw in onPostExecute no longer shows it.
					int tmpRet = KPDbMan.getInstance().httpDelete(getApplicationContext());
					if ( tmpRet < 0 )
					{
						sendMessageEx(K_MSG_SHOW, R.string.delete_msg_err);
					}
					else
					{					
						sendMessageEx(K_MSG_SHOW, R.string.delete_msg_ok);
						KPDbMan.getInstance().removeItem();
					}
				}				
					
				list = KPDbMan.getInstance().getList();
			}			
			return list; 
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// onPreExecute already runs on the main thread, and going through the handler keeps
			// dialog handling in one path.
			mHandler.sendEmptyMessage(K_DLG_SHOW);
		}

		@Override
		protected void onPostExecute(List<KPItem> result)
		{
			super.onPostExecute(result);
			// The list is redrawn and the pull-to-refresh ends after a normal load or a delete.
			// Send and share only close the wait dialog. The result list is not used, because the
			// adapter reads KPDbMan directly.
			if ( K_REQ_NORM == mType || K_REQ_DELETE == mType )
			{
				// Refreshes the adapter's snapshotted count before the ListView redraws.
				mListAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
			}	
			// Runs for every request type, including the no-network case.
			mHandler.sendEmptyMessage(K_DLG_DISMISS);
		}

	}

	
}
