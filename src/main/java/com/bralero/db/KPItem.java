/*
 * Record for one entry in KPDbMan's list; a nonzero mSel marks it as selected.
 */
package com.bralero.db;

public class KPItem {
	
	public int mSel = 0;
	
	public int mId;
	public String mAcount;
	public String mName;
	public String mPhone;
	public String mAddress;
	public String mBank;
	public String mBankAcc;
	public String mNote;
	
	public KPItem(String aContent)
	{
		
	}
}
