/*
 * Shows a dialog where the user picks an entry type (phone, email or ID) from radio buttons and
 * types a value into one text field. Changing the selected type changes the field's keyboard type
 * and maximum length. When the dialog appears, it asks for the soft keyboard. Callers read the
 * chosen type with getCheck and the typed text with getTextEx, and button2 closes the dialog.
 */
package com.htc.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bralero.kpt.R;

/**
 * 用户录入对话框
 *
 */
public class EnterDlg extends Dialog implements View.OnClickListener
{
	
	private EditText mEdText;
	private RadioButton mRBPhone;
	private RadioButton mRBEmail;
	private RadioButton mRBDuty;

	public EnterDlg(Context context)
	{
		super(context, R.style.Theme_dlg_wait);
		
		setContentView(R.layout.dlg_code);
		
		mRBPhone = (RadioButton) findViewById(R.id.radioButton1);
		mRBEmail = (RadioButton) findViewById(R.id.radioButton2);
		mRBDuty = (RadioButton) findViewById(R.id.radioButton3);
		mEdText = (EditText) findViewById(R.id.editText1);
		
		findViewById(R.id.button2).setOnClickListener(this);
		
		RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup);
		// Input type and length limit are applied only when the checked button changes, so until
		// the first change the field keeps the settings from the layout.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if (checkedId == R.id.radioButton1) //电话
				{
					mEdText.setInputType(InputType.TYPE_CLASS_NUMBER);
					// Phone entry accepts digits only and is capped at 11 characters.
					mEdText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
				}
				else if (checkedId == R.id.radioButton2) //电邮
				{
					mEdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					// An empty filter array removes any length cap left over from the phone or ID
					// choice.
					mEdText.setFilters(new InputFilter[0]);
				}
				else if (checkedId == R.id.radioButton3) //身份证
				{
					mEdText.setInputType(InputType.TYPE_CLASS_TEXT);
					// ID entry is plain text capped at 18 characters.
					mEdText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(18) });
				}
			}
		});
		
		setOnShowListener(new OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// The request is made when the dialog is shown so the field is attached to a
				// visible window; SHOW_IMPLICIT is a hint the system may decline.
				imm.showSoftInput(mEdText, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}
	
	/**
	 * 获取当前选中类型的索引
	 * @return 索引：0给定为电话，1为电邮，2为身份证
	 */
	public int getCheck()
	{
		if (mRBPhone.isChecked())
			return 0;
		if (mRBEmail.isChecked())
			return 1;
		if (mRBDuty.isChecked())
			return 2;
		
		// If no button is checked, this returns 0, the same value as phone.
		return 0;
	}
	
	/**
	 * 获取文本输入
	 */
	public String getTextEx()
	{
		return mEdText.getText().toString();
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.button2)
		{
			// Closing keeps the field values, so getCheck and getTextEx still work after
			// dismissal.
			dismiss();
		}
	}
}
