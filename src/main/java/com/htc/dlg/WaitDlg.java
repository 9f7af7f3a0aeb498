/*
 * Loading dialog that only shows the wait layout with its theme.
 */
package com.htc.dlg;

import android.app.Dialog;
import android.content.Context;

import com.bralero.kpt.R;

/**
 * 加载中显示的对话框
 */
public class WaitDlg extends Dialog
{
	public WaitDlg(Context context)
	{
		super(context, R.style.Theme_dlg_wait);
		setContentView(R.layout.dlg_wait);
	}
}
