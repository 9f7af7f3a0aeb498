/*
 * A dialog in the wait dialog's style that shows the upgrade text it is built with. The caller
 * creates it and shows it, and button2 closes it.
 */
package com.htc.dlg;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bralero.kpt.R;

public class UpgDlg extends Dialog implements View.OnClickListener
{

	public UpgDlg(Context context, String des)
	{
		super(context, R.style.Theme_dlg_wait);
		setContentView(R.layout.dlg_upg);
		findViewById(R.id.button2).setOnClickListener(this);
		
		// The given description is shown in textView2; button2 only closes the dialog.
		TextView tv = (TextView) findViewById(R.id.textView2);
		tv.setText(des);
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.button2)
		{
			dismiss();
		}
	}
}
