/*
 * Confirmation dialog using the layout and theme shown; button2 closes it, and the second
 * constructor also replaces textView2's text with the caller's message.
 */
package com.htc.dlg;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bralero.kpt.R;

/**
 * 用于退出确认的对话框
 */
public class ExitDlg extends Dialog implements View.OnClickListener
{
	public ExitDlg(Context context)
	{
		super(context, R.style.Theme_dlg_wait);
		setContentView(R.layout.dlg_exit);
		
		findViewById(R.id.button2).setOnClickListener(this);
	}
	
	public ExitDlg(Context context, String mainText)
	{
		super(context, R.style.Theme_dlg_wait);
		setContentView(R.layout.dlg_exit);
		
		findViewById(R.id.button2).setOnClickListener(this);
		
		TextView tv = (TextView) findViewById(R.id.textView2);
		tv.setText(mainText);
	}

	@Override
	public void onClick(View v)
	{
		// Dismisses for any view, but only button2 registers this listener.
		dismiss();
	}
}
