/*
 * Keeps one shared in-memory cache of the signed-in user and a list of KPItem entries, and
 * exchanges it with an HTTP server through GET requests. Most request methods read the stored
 * phone number from DataInfo, append URL-encoded query parameters, call AppUtils.httpGet and map
 * the plain-text reply to an int, with 0 for success and negative values for distinct failures.
 * httpLogin and httpUser set the user ID that later requests send as uid, and httpUserList fills
 * the list while tracking the highest item id. setItem marks one list position, and the share,
 * delete and send requests act on the first marked entry.
 */
package com.bralero.db;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bralero.util.AppUtils;
import com.bralero.util.Base64Utils;
import com.bralero.util.DataInfo;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class KPDbMan {
	
	private String TAG = "KPDbMan";
	/**
	 * Entries in list order. httpUserList adds to either end, and setItem and getItem address
	 * entries by position.
	 */
	private List<KPItem> mLstItems = new ArrayList<KPItem>();
	/**
	 * Created on the first getInstance call and handed to every later caller.
	 */
	private static KPDbMan mInit = null;
	/**
	 * Largest item id seen in any httpUserList reply, sent back as iid on the next list request.
	 * clearData resets it to 0.
	 */
	private int mMaxId = 0;
	
	/**
	 * Stays 0 until httpLogin or httpUser succeeds, and is sent as uid by the other requests.
	 */
	private int mUserId = 0;
	private String mUserName = null;
	private String mUserCp = null;
	
	/**
	 * Set together by httpUpgrade. If parsing fails, all three keep their earlier values, because
	 * they are assigned only after a complete parse.
	 */
	public String mSrvVer = null;
	public String mSrvPath = null;
	public String mSrvDes = null;
	
	/**
	 * The base of every URL: the Java system property kpt.server, else the server's own address.
	 */
	private static String server()
	{
		return System.getProperty("kpt.server", "http://203.0.113.10:8080");
	}
	
	public KPItem getCurrentSelItem()
	{
		for (int i = 0; i < mLstItems.size(); i++)
		{
			KPItem tmp = mLstItems.get(i);
			if (tmp == null)
				continue;
			if (tmp.mSel != 0)
				return tmp;
		}
		return null;
	}
	
	public void setItem(int aSel)
	{
		for (int i = 0; i < mLstItems.size(); i++)
		{
			KPItem tmp = mLstItems.get(i);
			if (tmp == null)
				continue;
			if (i == aSel)
				tmp.mSel = 1;
			else
				tmp.mSel = 0;
		}
	}
	
	public void removeItem()
	{
		int k = -1;
		for (int i = 0; i < mLstItems.size(); i++)
		{
			KPItem tmp = mLstItems.get(i);
			if (tmp == null)
				continue;
			if (tmp.mSel != 0)
			{
				k = i;
				break;
			}
		}
		if (k >= 0)
			mLstItems.remove(k);
	}
	
	public int httpUpgrade(Context aCxt)
	{
		String tmpUrl = server() + "/static/android/upg.xml";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		int ret = 0;
		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The upgrade file needs no outside entity or DTD, so none is fetched.
			builder.setEntityResolver(new EntityResolver()
			{
				public InputSource resolveEntity(String aPublicId, String aSystemId)
				{
					// Returning an empty source rather than null keeps the parser from opening the
					// entity's system ID itself.
					return new InputSource(new StringReader(""));
				}
			});
			Document dom = builder.parse(tmpUrl);
			Element root = dom.getDocumentElement();
			mSrvVer = root.getAttribute("ver");
			mSrvPath = root.getAttribute("path");
			// A missing attribute reads as an empty string, so a missing des attribute leaves
			// mSrvDes untouched. Decoded bytes become text in the platform default charset.
			String tmpDes = root.getAttribute("des");
			if (!TextUtils.isEmpty(tmpDes))
				mSrvDes = new String(Base64Utils.decode(tmpDes));
		} 
		catch (ParserConfigurationException e) 
		{
			e.printStackTrace();
			ret = -1;
		} 
		catch (SAXException e) 
		{
			e.printStackTrace();
			ret = -2;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			ret = -3;
		}
		return ret;
	}

	public int httpShare(Context aCxt, String aType, String aDst)
	{
		int ret = -1;
		KPItem tmpItem = getCurrentSelItem();
		if (tmpItem == null)
			return ret;
		
		String tmpUrl = server() + "/userShare?";
		try 
		{
			tmpUrl += "uid=" + String.valueOf(mUserId);
			tmpUrl += "&pn=" + URLEncoder.encode(aDst, "utf-8");
			tmpUrl += "&iid=" + String.valueOf(tmpItem.mId);
			tmpUrl += "&tp=" + aType;
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		Log.i(TAG, tmpUrl);
		
		String tmpRet = AppUtils.httpGet(aCxt, tmpUrl);
		if (TextUtils.isEmpty(tmpRet))
			return -2;
		
		Log.i(TAG, tmpRet);
		if ("share-ok".equalsIgnoreCase(tmpRet))
			ret = 0;
		else if ("share-err".equalsIgnoreCase(tmpRet))
			ret = -3;
		else
			ret = -4;
		return ret;
	}
	
	public int httpDelete(Context aCxt)
	{
		int ret = -1;
		KPItem tmpItem = getCurrentSelItem();
		if (tmpItem == null)
			return -10;
		
		String tmpUrl = server() + "/userDelete?";
		tmpUrl += "uid=" + String.valueOf(mUserId);
		tmpUrl += "&iid=" + String.valueOf(tmpItem.mId);
		Log.i(TAG, tmpUrl);
		
		String tmpRet = AppUtils.httpGet(aCxt, tmpUrl);
		if (TextUtils.isEmpty(tmpRet))
			return ret;
		
		Log.i(TAG, tmpRet);
		if ("del-ok".equalsIgnoreCase(tmpRet))
			ret = 0;
		return ret;
	}
	
	public int httpCode(Context aCxt, int aType, String aPhone)
	{
		String tmpUrl = server() + "/userCode?";
		try 
		{
			tmpUrl += "pn=" + URLEncoder.encode(aPhone, "utf-8");
			if (aType == 0)
				tmpUrl += "&tp=sms";
			else
				tmpUrl += "&tp=mail";
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		Log.i(TAG, tmpUrl);
		
		String tmpRet = AppUtils.httpGet(aCxt, tmpUrl);
		if (TextUtils.isEmpty(tmpRet))
			return -1;
		
		Log.i(TAG, tmpRet);
		int ret = 0;
		// Any non-empty reply other than regi-err-nopn counts as success.
		if ("regi-err-nopn".equalsIgnoreCase(tmpRet))
			ret = -2;
		
		return ret;
	}
	
	public int httpLogin(Context aCxt, String aPhone, String aCode)
	{
		String tmpUrl = server() + "/userLogin?";
		try 
		{
			tmpUrl += "pn=" + URLEncoder.encode(aPhone, "utf-8");
			tmpUrl += "&code=" + URLEncoder.encode(aCode, "utf-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		
		String tmpRet = AppUtils.httpGet(aCxt, tmpUrl);
		if (TextUtils.isEmpty(tmpRet))
			return -1;
		
		Log.i(TAG, tmpRet);
		int ret = 0;
		if ("regi-err-no".equalsIgnoreCase(tmpRet))
			ret = -2;
		else if ("regi-err-notmatch".equalsIgnoreCase(tmpRet))
			ret = -3;
		else if ("regi-err".equalsIgnoreCase(tmpRet))
			ret = -4;
		else
		{
			try
			{
				mUserId = Integer.valueOf(tmpRet);
				ret = 0;
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				ret = -5;
			}
		}		
		return ret;
	}
	
	public int httpUserInfo(Context aCxt, String aUserName, String aUserCom)
	{
		int ret = -1;
		String tmpPhone = DataInfo.readValue(aCxt, "pn");
		if (TextUtils.isEmpty(tmpPhone))
			return ret;
		
		String tmpUrl = server() + "/userInfo?";
		try 
		{
			tmpUrl += "pn=" + URLEncoder.encode(tmpPhone, "utf-8");
			tmpUrl += "&uid=" + String.valueOf(mUserId);
			// nm and cp are sent only when non-empty, so an empty argument leaves out that
			// parameter entirely.
			if (!TextUtils.isEmpty(aUserName))
				tmpUrl += "&nm=" + URLEncoder.encode(aUserName, "utf-8");
			if (!TextUtils.isEmpty(aUserCom))
				tmpUrl += "&cp=" + URLEncoder.encode(aUserCom, "utf-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
			return -2;
		}
		Log.i(TAG, tmpUrl);
		
		String tmpRet = AppUtils.httpGet(aCxt, tmpUrl);
		if (TextUtils.isEmpty(tmpRet))
			return -3;
		
		Log.i(TAG, tmpRet);
		if ("info-ok".equalsIgnoreCase(tmpRet))
			ret = 0;
		else if ("info-err-parameter".equalsIgnoreCase(tmpRet))
			ret = -4;
		else if ("info-no-user".equalsIgnoreCase(tmpRet))
			ret = -5;
		else if ("info-err-save".equalsIgnoreCase(tmpRet))
			ret = -6;
		else
			ret = -7;
		return ret;
	}
	
	public int httpNoteModi(Context aCxt, int aId, String aName, String aAccount, String aPhone, String aBank, String aZhangHu, String aAddr, String aNote)
	{
		int ret = -1;
		String tmpPhone = DataInfo.readValue(aCxt, "pn");
		if (TextUtils.isEmpty(tmpPhone))
			return ret;
		
		String tmpUrl = server() + "/userModi?";
		try 
		{
			tmpUrl += "pn=" + URLEncoder.encode(tmpPhone, "utf-8");
			tmpUrl += "&uid=" + String.valueOf(mUserId);
			tmpUrl += "&iid=" + String.valueOf(aId);
			// These keys match the ones httpUserList reads back: ac to mAcount, nm to mName, ah to
			// mPhone, ab to mBank, aa to mAddress, ak to mNote and az to mBankAcc.
			tmpUrl += "&ac=" + URLEncoder.encode(aAccount, "utf-8");
			tmpUrl += "&nm=" + URLEncoder.encode(aName, "utf-8");
			tmpUrl += "&ah=" + URLEncoder.encode(aPhone, "utf-8");
			tmpUrl += "&ab=" + URLEncoder.encode(aBank, "utf-8");
			tmpUrl += "&aa=" + URLEncoder.encode(aAddr, "utf-8");
			tmpUrl += "&ak=" + URLEncoder.encode(aNote, "utf-8");
			tmpUrl += "&az=" + URLEncoder.encode(aZhangHu, "utf-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
			return -2;
		}
		Log.i(TAG, tmpUrl);
		
		String tmpRet = AppUtils.httpGet(aCxt, tmpUrl);
		if (TextUtils.isEmpty(tmpRet))
			return -3;
		
		Log.i(TAG, tmpRet);
		if ("modi-ok".equalsIgnoreCase(tmpRet))
			ret = 0;
		else if ("modi-err-parameters".equalsIgnoreCase(tmpRet))
			ret = -4;
		else if ("modi-err-nouser".equalsIgnoreCase(tmpRet))
			ret = -5;
		else if ("modi-err".equalsIgnoreCase(tmpRet))
			ret = -6;
		else
			ret = -7;
		return ret;
	}
	
	public int httpNoteNew(Context aCxt, String aName, String aAccount, String aPhone, String aBank, String aZhangHu, String aAddr, String aNote)
	{
		int ret = -1;
		String tmpPhone = DataInfo.readValue(aCxt, "pn");
		if (TextUtils.isEmpty(tmpPhone))
			return ret;
		
		String tmpUrl = server() + "/userAdd?";
		try 
		{
			tmpUrl += "pn=" + URLEncoder.encode(tmpPhone, "utf-8");
			tmpUrl += "&uid=" + String.valueOf(mUserId);
			tmpUrl += "&ac=" + URLEncoder.encode(aAccount, "utf-8");
			tmpUrl += "&nm=" + URLEncoder.encode(aName, "utf-8");
			tmpUrl += "&ah=" + URLEncoder.encode(aPhone, "utf-8");
			tmpUrl += "&ab=" + URLEncoder.encode(aBank, "utf-8");
			tmpUrl += "&aa=" + URLEncoder.encode(aAddr, "utf-8");
			tmpUrl += "&ak=" + URLEncoder.encode(aNote, "utf-8");
			tmpUrl += "&az=" + URLEncoder.encode(aZhangHu, "utf-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
			return -2;
		}
		Log.i(TAG, tmpUrl);
		
		String tmpRet = AppUtils.httpGet(aCxt, tmpUrl);
		if (TextUtils.isEmpty(tmpRet))
			return -3;
		
		Log.i(TAG, tmpRet);
		if ("add-ok".equalsIgnoreCase(tmpRet))
			ret = 0;
		else if ("add-err-parameters".equalsIgnoreCase(tmpRet))
			ret = -4;
		else if ("add-no-user".equalsIgnoreCase(tmpRet))
			ret = -5;
		else if ("add-err-has".equalsIgnoreCase(tmpRet))
			ret = -6;
		else if ("add-err".equalsIgnoreCase(tmpRet))
			ret = -7;
		else
			ret = -8;
		return ret;
	}
	
	public int httpUser(Context aCxt)
	{
		int ret = -1;
		String tmpPhone = DataInfo.readValue(aCxt, "pn");
		if (TextUtils.isEmpty(tmpPhone))
			return ret;
		
		String tmpUrl = server() + "/userReq?";
		try 
		{
			tmpUrl += "pn=" + URLEncoder.encode(tmpPhone, "utf-8");
		} 
		catch (UnsupportedEncodingException e1) 
		{
			e1.printStackTrace();
		}
		Log.i(TAG, tmpUrl);
		
		String tmpRet = AppUtils.httpGet(aCxt, tmpUrl);
		if (TextUtils.isEmpty(tmpRet))
			return -2;
		
		Log.i(TAG, tmpRet);
		if ("req-no-pn".equalsIgnoreCase(tmpRet))
			ret = -3;
		else if ("req-no-user".equalsIgnoreCase(tmpRet))
			ret = -4;
		else
		{
			try 
			{
				JSONObject tmpObj = new JSONObject(tmpRet);
				// Fields are set in order. If nm is missing, mUserId has already changed by the
				// time -5 is returned.
				mUserId = tmpObj.getInt("id");
				mUserName = tmpObj.getString("nm");
				mUserCp = tmpObj.getString("cp");
				ret = 0;
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				ret = -5;
			}
		}
		return ret;
	}

	public int httpSend(Context aCxt, int aCid)
	{
		int ret = -1;
		String tmpPhone = DataInfo.readValue(aCxt, "pn");
		if (TextUtils.isEmpty(tmpPhone))
			return ret;
		
		KPItem tmpItem = getCurrentSelItem();
		if (tmpItem == null)
			return ret;
		
		String tmpUrl = server() + "/userSend?";
		try 
		{
			tmpUrl += "pn=" + URLEncoder.encode(tmpPhone, "utf-8");
			tmpUrl += "&uid=" + String.valueOf(mUserId);
			tmpUrl += "&iid=" + String.valueOf(tmpItem.mId);
			tmpUrl += "&cid=" + String.valueOf(aCid);
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		Log.i(TAG, tmpUrl);
		
		String tmpRet = AppUtils.httpGet(aCxt, tmpUrl);
		if (TextUtils.isEmpty(tmpRet) || tmpRet.length() <= 0)
			return -1;
		
		if ("send-ok".equalsIgnoreCase(tmpRet))
			ret = 0;
		else if ("send-err-parameter".equalsIgnoreCase(tmpRet))
			ret = -2;
		else if ("send-no-user".equalsIgnoreCase(tmpRet))
			ret = -3;
		else if ("send-no-comm".equalsIgnoreCase(tmpRet))
			ret = -4;
		else if ("send-no-info".equalsIgnoreCase(tmpRet))
			ret = -5;
		else if ("send-err".equalsIgnoreCase(tmpRet))
			ret = -6;
		else
			ret = -7;
		return ret;
	}
	
	public int httpUserList(Context aCxt, int aFirst)
	{
		int ret = -1;
		String tmpPhone = DataInfo.readValue(aCxt, "pn");
		if (TextUtils.isEmpty(tmpPhone))
			return ret;
		
		String tmpUrl = server() + "/userList?";
		try 
		{
			tmpUrl += "pn=" + URLEncoder.encode(tmpPhone, "utf-8");
			tmpUrl += "&iid=" + String.valueOf(mMaxId);
			tmpUrl += "&uid=" + String.valueOf(mUserId);
		} 
		catch (UnsupportedEncodingException e1) 
		{
			e1.printStackTrace();
		}
		Log.i(TAG, tmpUrl);
		
		String tmpRet = AppUtils.httpGet(aCxt, tmpUrl);
		if (TextUtils.isEmpty(tmpRet) || tmpRet.length() <= 0)
			return -1;
		
		Log.i(TAG, tmpRet);
		if ("list-err".equalsIgnoreCase(tmpRet))
			ret = -2;
		else if ("list-err-nouser".equalsIgnoreCase(tmpRet))
			ret = -3;
		else
		{
			try
			{
				JSONObject tmpObj = new JSONObject(tmpRet);
				int tmpSize = tmpObj.getInt("size");
				for (int i = 0; i < tmpSize; i++)
				{
					JSONObject tmpSub = tmpObj.getJSONObject("lst" + i); 
					if (tmpSub == null)
						continue;
					
					// An object is skipped unless it has id, ac, nm, aa, az, ab and ah.
					if (!tmpSub.has("id") || !tmpSub.has("ac") || !tmpSub.has("nm")
							|| !tmpSub.has("aa") || !tmpSub.has("az") || !tmpSub.has("id")
							|| !tmpSub.has("ab") || !tmpSub.has("ah"))
					{
						continue;
					}
					
					KPItem tmpItem = new KPItem("");
					tmpItem.mId = tmpSub.getInt("id");
					tmpItem.mAcount = tmpSub.getString("ac");
					tmpItem.mName = tmpSub.getString("nm");
					tmpItem.mPhone = tmpSub.getString("ah");
					tmpItem.mAddress = tmpSub.getString("aa");
					tmpItem.mBank = tmpSub.getString("ab");
					tmpItem.mNote = tmpSub.getString("ak");
					tmpItem.mBankAcc = tmpSub.getString("az");
					
					// Raising mMaxId here means the next request sends the highest id received so
					// far.
					if (mMaxId < tmpItem.mId)
					{
						mMaxId = tmpItem.mId;
					}
					
					// A nonzero aFirst inserts at the front, one entry at a time. So lst0 then
					// lst1 ends up as [lst1, lst0, older entries...].
					if (aFirst == 0)
						mLstItems.add(tmpItem);
					else
						mLstItems.add(0, tmpItem);
				}
				ret = 0;
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
				// Entries added before the failing object stay in the list, and mMaxId keeps any
				// increase.
				ret = -3;
			}
		}
		return ret;
	}

	public void clearData()
	{
		mLstItems.clear();
		mMaxId = 0;
		mUserId = 0;
		mUserName = null;
		mUserCp = null;
	}
	
	public String getMyName()
	{
		return mUserName;
	}
	
	public String getMyCompany()
	{
		return mUserCp;
	}
	
	public void setMyName(String aName)
	{
		mUserName = aName;
	}
	
	public void setMyCompany(String aComm)
	{
		mUserCp = aComm;
	}
	
	public KPItem getItem(int aIdx)
	{
		if (aIdx >= mLstItems.size())
			return null;
		
		return mLstItems.get(aIdx);
	}
	
	public int getCount()
	{
		return mLstItems.size();
	}
	
	public List<KPItem> getList()
	{
		return mLstItems;
	}
	
	public static KPDbMan getInstance()
	{
		if (mInit == null)
			mInit = new KPDbMan();
		
		return mInit;
	}
}
