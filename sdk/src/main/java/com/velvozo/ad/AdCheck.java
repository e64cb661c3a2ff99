/*
 * Supports install attribution through the clipboard. writeClipboard stores the app package, the
 * current time in milliseconds, an ad id and a URL joined by "!". matchDownloadData, run in the
 * target app, looks for such an entry that names this app and the expected tracking URL. A match
 * younger than 30 days clears the clipboard and sends a tracking request built from the ad id, OS
 * version and device id. Before Honeycomb, neither method does anything, and matchDownloadData
 * returns false.
 */
package com.velvozo.ad;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class AdCheck {

	private Context mContext = null;
	
	/**
	 * 30 days in milliseconds is 2,592,000,000, which exceeds the int range; the 30L literal keeps
	 * the product in long arithmetic.
	 */
	static final long DAYs_MILLIS = 30L*24*60*60*1000;
	
	public AdCheck(Context context) {
		mContext = context;
	}
	
	@SuppressLint("NewApi")
	public void writeClipboard(String PackageName, String AdId,String AdUrl) {
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			
			ClipData clip = ClipData.newPlainText(
					"VelvoZo" , PackageName+"!"+new Date().getTime()+"!"+AdId+"!"+AdUrl 
					);
			ClipboardManager clipboard= (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE );
			clipboard.setPrimaryClip(clip);
		}
	}

	@SuppressLint("NewApi")
	public boolean matchDownloadData(){
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			
			ClipboardManager clipboard= (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE );
			
			if (clipboard.getPrimaryClip() != null) {
				
				for(int i = 0; i <clipboard.getPrimaryClip().getItemCount(); i++){
					
					CharSequence itemText = clipboard.getPrimaryClip().getItemAt(i).getText();
					String strItem = itemText != null ? itemText.toString() : null;
					
					if(strItem != null){
						
						if(strItem.indexOf("!") > 0){
							
							// Requires at least four "!"-separated fields (package, timestamp, ad
							// id, URL), and the first "!" must not be the first character.
							if(strItem.split("!").length > 3){
								
								String[] strData = strItem.split("!");
								
								String strPackageName = strData[0];
								
								// The first item with four fields that names another package or
								// another URL returns false at once, without checking later items.
								if(strPackageName != null && !strPackageName.equals("") && mContext.getApplicationInfo().packageName.equals(strPackageName)
										&& WebServiceDO.SERVER_FEEBACK_APP_TRACK_URL.equals(strData[3])){
									
									Date dPackageTime = new Date(Long.parseLong(strData[1]));
									Date dNow = new Date();
									
									// An entry written 29 days ago passes; one written 31 days ago
									// does not, and the loop moves on. A non-numeric time field
									// makes parseLong throw out of this method.
									if(dNow.getTime() - dPackageTime.getTime() < DAYs_MILLIS){
										
							// The clipboard is overwritten before reporting, so the same entry is
							// not matched again.
							clipboard.setPrimaryClip( ClipData.newPlainText(
									"VelvoZo" , ""));
							
										feedBackAppTrack(strData[2],strData[3]);
										return true;
									}
								}else
									return false;
							}
						}
					}
				}
				return false;
				
			} else
				return false;
		} else
			return false;
	}

	
	private void feedBackAppTrack(String AdId,String AdUrl){
		
		String strOSVersion = Build.VERSION.RELEASE;
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				String strDeviceId = tm.getDeviceId();
     	
			WebServiceConnect wsc = new WebServiceConnect(mContext,null);
			
			WebServiceDO.WebServiceFuncDO wscWSFuncDO = new WebServiceDO().new WebServiceFuncDO();
			wscWSFuncDO.FuncName = "apptrack";
			wscWSFuncDO.ParserType = WebServiceDO.ParserType.ParserFeeBack;
			// AdUrl is used as a MessageFormat pattern: its {0}, {1} and {2} placeholders receive
			// the ad id, OS release and device id. The request carries an empty parameter list.
			wscWSFuncDO.WebServiceUrl = MessageFormat.format(AdUrl,AdId,strOSVersion,strDeviceId); 
			
			List<BasicNameValuePair> lstFeebackParams = new ArrayList<BasicNameValuePair>();
			wscWSFuncDO.lstParams = lstFeebackParams;

			wsc.execute(wscWSFuncDO);
	}

}
