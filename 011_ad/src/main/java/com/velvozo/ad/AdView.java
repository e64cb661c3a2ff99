/*
 * A RelativeLayout that asks an ad server for one ad as JSON, fetches or checks the ad's asset in
 * the background, and builds an image, animated GIF, web or text-and-image banner when the host
 * calls show(). It also fires impression, click, view and error tracking requests. getAd sets the
 * zone and scaling, then starts the advertising-ID lookup and requestAd. requestAd's reply is
 * parsed into rdo, and setAd picks a background task by bannerType. Those tasks report success or
 * failure to the AdViewLinstener, and show() should follow only a success, since it reads rdo and
 * bitmapList. An optional Handler loop repeats requestAd until releaseAd removes it.
 */
package com.velvozo.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdManageListener;
import com.velvozo.ad.Listener.AdViewLinstener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class AdView extends RelativeLayout {
	private final String LINE_PACKAGE_NAME="jp.naver.line.android";
	private final String LINE_CLASS_NAME="jp.naver.line.android.activity.selectchat.SelectChatActivity";
	private final String GOOGLE_MAP_URL="geo:0,0?q=";
	/**
	 * Passed to WebView.setWebContentsDebuggingEnabled in buildTypeWebView; while false, remote
	 * debugging of web ad content stays off.
	 */
	public static final  boolean DEVELOPER_MODE = false;
	private static final String TAG = "VelvoZoAd";
	
	/**
	 * Width and Height go to buildTypeWebView as its size arguments; no shown code changes them
	 * from WRAP_CONTENT.
	 */
	private int Width=ViewGroup.LayoutParams.WRAP_CONTENT;
	private int Height=ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * Milliseconds between refresh requests; 0 means refreshAD was never started and no refresh
	 * runs.
	 */
	private int RefreshTime=0;
	/**
	 * Ad zone id, sent as z= in the ad request and in type 5 error reports.
	 */
	private int Zone;
	/**
	 * Width from the latest measure spec, recorded by onMeasure.
	 */
	private int ParentWidth=0;
	/**
	 * Caller's scale, capped at 1 by getAd; text ads multiply their font sizes by it.
	 */
	private double ad_scale;
	/**
	 * ad_W and ad_H are the caller's nominal banner size: they size the type 7 iframe and pick one
	 * of the three text-ad layouts (300x250, 300x100, 320x100).
	 */
	private int ad_W;
	private int ad_H;
	
	public boolean outputDebugInfo;
	private AsyncTask mMyTask;
	/**
	 * Created at field init with no Looper argument, so it posts to the looper of the thread that
	 * constructs the view.
	 */
	private Handler refreshAdHandler=new Handler();
	private Runnable refreshAdRunnable;
	/**
	 * Latest parsed ad. Each refresh replaces it, so show, tracking and the click listeners of an
	 * earlier banner all read the newest item.
	 */
	private WebServiceDO.ResultDO rdo;
	/**
	 * Filled only by a successful DownloadTask; show() reads element 0 for non-GIF type 1 and for
	 * type 9.
	 */
	private List<Bitmap> bitmapList;
	private String adGifImageUrl;

	public Activity pActive;
	/**
	 * Third-party click trackers for the ad on screen, filled by getThirdPartyClick and fired on
	 * each click.
	 */
	private ArrayList<String> clickTrackUrlArray=new ArrayList<String>();
	private AdScaleManage scaleManage;
	/**
	 * Advertising ID from getWebAd, or null until its task finishes or when the lookup fails;
	 * requests send adid=0 and tracking sends the text null meanwhile.
	 */
	private String Andid;
	private AdViewLinstener mAdViewLinstener;

	public AdView(Context context) {
		super(context);
	}
	
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}
	
	/**
	 * Takes milliseconds. Zero and negative values start nothing, and anything up to 30000 is
	 * raised to 30000. For example, 10 s arrives as 10000 and becomes 30000, while 45 s stays
	 * 45000.
	 */
	private void setRefreshTime(int Second){
		if(Second==0){
			return;
		}
		
		if(Second<=30000 && Second>0){//設定不可小於30
			RefreshTime=30000;
			refreshAD();
		} else  if(Second>30000){
			RefreshTime=Second;
			refreshAD();
		}
	}
	
	/**
	 * Clears the view and reads the advertising ID on a background thread. If Play services are
	 * missing or the lookup fails, idInfo stays null, getId's NullPointerException is caught and
	 * the task yields null.
	 */
	private void getWebAd() {
		removeAllViews();
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			AdvertisingIdClient.Info idInfo = null;

			@Override
			protected String doInBackground(Void... arg0) {
				try {
					idInfo = AdvertisingIdClient
							.getAdvertisingIdInfo(getContext());
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				String advertId = null;
				try {
					advertId = idInfo.getId();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				return advertId;
			}

			@Override
			protected void onPostExecute(String advertId) {
				// onPostExecute runs on the main thread, so Andid changes only there, after any
				// request already built in the same getAd call.
				Andid = advertId;

			}
		};
		task.execute();
	}
	
	/** 廣告釋放*/
	 public void releaseAd(){
			removeAllViews();
		    refreshAdHandler.removeCallbacks(refreshAdRunnable);
	}

	/**
	 * scaleManage must exist before any banner is laid out, because setBannerAd and setImageTextAd
	 * size every child from it. A scale of 1.5 is stored as 1, and the ID lookup starts before the
	 * first request is sent.
	 */
	public void getAd(int Id, int bannerWidth, int bannerHeight, double scale) {
		this.Zone=Id;
		this.scaleManage=new AdScaleManage(getContext());
		if(scale>1)
			scale=1;
		ad_scale=scale;
		ad_W=bannerWidth;
	    ad_H=bannerHeight;
		scaleManage.setScale(bannerWidth, bannerHeight, scale);
		getWebAd();
		requestAd();
	}
	/**
	 * Converts seconds to milliseconds and arms the refresh timer first, so the first repeat comes
	 * one interval after this call's own immediate request.
	 */
	public void getAd(int Id,int bannerWidth,int bannerHeight,double scale,int RefreshTime){
		this.setRefreshTime(RefreshTime*1000);
		this.getAd(Id, bannerWidth, bannerHeight,scale);
	}
	
	/**
	 * Builds the device part of the ad query string. It starts with adid=0 when no advertising ID
	 * is known yet. The DeviceInfo values follow in the order of the format arguments rather than
	 * the declarations, so strTcn comes second to last. Each value is appended as-is after a '&',
	 * which gives 16 '&'-led pieces.
	 */
	private String getConnParameter(Context c) {
		String adID;
		if (Andid == null) {
			adID = String.format("adid=%s","0");
		} else {
			adID = String.format("adid=%s", Andid);
		}

		DeviceInfo di = new DeviceInfo();
		String lat = di.getConnectionPara(c).lat;
		String lng = di.getConnectionPara(c).lng;
		String anID = di.getConnectionPara(c).anID;
		String strTcn = di.getConnectionPara(c).strTcn;
		String net = di.getConnectionPara(c).net;
		String appID = di.getConnectionPara(c).appID;
		String osID = di.getConnectionPara(c).osID;
		String deviceID = di.getConnectionPara(c).deviceID;
		String ipsID = di.getConnectionPara(c).ipsID;
		String versionNum = di.getConnectionPara(c).versionNum;
		String deviceBrand = di.getConnectionPara(c).deviceBrand;
		String screenWidth = di.getConnectionPara(c).screenWidth;
		String screenHigh = di.getConnectionPara(c).screenHigh;
		String dip = di.getConnectionPara(c).dip;
		String osVer = di.getConnectionPara(c).osVer;
		

		// Sixteen %s slots match the sixteen arguments; changing either list means changing both.
		return String.format(
				"&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s", adID, lat,
				lng, anID, net, appID, osID, deviceID, ipsID, versionNum,
				deviceBrand, screenWidth, screenHigh, dip, strTcn, osVer);
	}

	/**連結webservice取得ad資料*/
	private void requestAd(){
		// On a reply, the ad is parsed and handed to setAd. On a failed request, the error URL
		// supplied by AdManage is sent as a type 5 report.
		AdManage.webserviceConnect admanage=new AdManage.webserviceConnect(getContext());
		admanage.setOnAdManageLoaded(new AdManageListener() {
			@Override
			public void getJsonObj(String requestResult) {
				WebServiceDO.ResultDO parseResult = AdManage.parserAd(requestResult);
				setAd(parseResult);
			}

			@Override
			public void getOnRequestErrorURL(String url) {
				setFeebackTrack(5,url);
			}
		});
		
	    String para = getConnParameter(getContext());
		// para already begins with '&', so it joins directly after the zone value.
		String requestUrl="https://ad.adserver.example/adserver/app.json?z="+String.valueOf(Zone)+para;

	    admanage.execute(requestUrl);
    }
	
	/**
	 * A null parse sends an error report with errorType 1 and fails. A result of "0" fails without
	 * a report. Otherwise bannerType picks the work: GIF type 1 and type 7 only check that the URL
	 * answers 200, because their bytes load later in the view itself. Other type 1 and type 9
	 * download a bitmap into bitmapList. Type 3 carries its HTML inline and succeeds at once, and
	 * unknown types fail.
	 */
	private void setAd(WebServiceDO.ResultDO Item) {
		if (Item != null) {
			rdo=Item;

			if (outputDebugInfo) {
				// Logs the raw JSON held in AdManage's static jsonValue, not the parsed item.
				Log.d(TAG, AdManage.webserviceConnect.jsonValue);
			}
			
			if (rdo.result.equals("0")) {
				if(mAdViewLinstener !=null){
					mAdViewLinstener.OnAdViewLoadFail();
				}
			} else {
				switch (rdo.item.bannerType) {
				case 1:
					// The .gif test is case-insensitive, and show() repeats the same test to pick
					// the GIF builder.
					if(rdo.item.bannerImage.toLowerCase().contains(".gif")){
						adGifImageUrl=rdo.item.bannerImage;
						mMyTask = new httpStatusCode().execute(adGifImageUrl);
					}else{
						URL url1 = stringToURL(rdo.item.bannerImage);
						mMyTask = new DownloadTask().execute(url1); // 背景
					}
					break;
				case 3:
				    if(mAdViewLinstener!=null){
				    	mAdViewLinstener.OnAdViewLoadSuccess();
				    }
					break;

				case 7:
					mMyTask =new httpStatusCode().execute(rdo.item.bannerImage);
					break;
					
				case 9:
					// Text ads download the picture at imagURL, not bannerImage; setImageTextAd
					// lays it out with the text.
					URL url1 = stringToURL(rdo.item.imagURL);
					mMyTask = new DownloadTask().execute(url1); // 背景
					Log.d("image",rdo.item.imagURL);
					break;
					
				default:
					if(mAdViewLinstener !=null){
						mAdViewLinstener.OnAdViewLoadFail();
					}
					break;
				}
			}
		} else {
			String errorURL = MessageFormat.format(
					           "http://t.adserver.example/e?p={0}&errorType={1}",
					           "0","1");
			setFeebackTrack(5,errorURL );
			if(mAdViewLinstener !=null){
				mAdViewLinstener.OnAdViewLoadFail();
			}
		}
	}
	
	/**
	 * A null view from show() does nothing, so an unknown type sends no tracking. Types 1, 3 and 7
	 * get one banner sized by scaleManage plus an icon at its bottom right. Type 9 builds text
	 * views and delegates layout. Every shown ad then sends four reports: the impression URL, the
	 * DMP view, the DMP impression and the third-party fetch.
	 */
	private void setBannerAd(View adBanner) {
		if (adBanner != null) {
			// A refreshed ad takes the place of the one shown before.
			removeAllViews();
			
			if (rdo.item.bannerType == 1 || rdo.item.bannerType == 3) {
			    RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
			    		                                  scaleManage.getAdLayoutWidth(),
					                                      scaleManage.getAdLayoutHeight());
			    addView(adBanner, rllp);
				View vFactoryIcon = getFactoryIcon(rdo.item, adBanner);
			    if(vFactoryIcon !=null){
			    	RelativeLayout.LayoutParams rllpIcon =scaleManage.setClickIcon(0.06); 
					// The builders all give the banner id 1, which is what these ALIGN rules point
					// at.
					rllpIcon.addRule(RelativeLayout.ALIGN_RIGHT, adBanner.getId());
					rllpIcon.addRule(RelativeLayout.ALIGN_BOTTOM, adBanner.getId());
					addView(vFactoryIcon,rllpIcon);
			    }
			}else if(rdo.item.bannerType == 7){
				RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
                                                      scaleManage.getAdLayoutWidth(),
                                                      scaleManage.getAdLayoutHeight());
			    
				addView(adBanner, rllp);
				View vFactoryIcon = getFactoryIcon(rdo.item, adBanner);
			    if(vFactoryIcon !=null){
			    	RelativeLayout.LayoutParams rllpIcon =scaleManage.setClickIcon(0.06);
					rllpIcon.addRule(RelativeLayout.ALIGN_RIGHT, adBanner.getId());
					rllpIcon.addRule(RelativeLayout.ALIGN_BOTTOM, adBanner.getId());
					addView(vFactoryIcon,rllpIcon);
			    } 
				
			   
			}else if(rdo.item.bannerType == 9){//text ad
				TextView title=new TextView(getContext());
				title.setText(rdo.item.tilte);
				title.setLines(3);
				title.setEllipsize(TextUtils.TruncateAt.END);
				// Sizes are cast to int after scaling, so 18 at scale 0.5 becomes 9 sp and 13 at
				// 0.7 becomes 9.
				title.setTextSize((int)(18*ad_scale));
				title.setTextColor(Color.parseColor("#000000"));
				TextPaint tp = title.getPaint();
				
				tp.setFakeBoldText(true); 
				
				TextView body=new TextView(getContext());
				body.setText(rdo.item.body);
				body.setTextSize((int) (14*ad_scale));
				body.setLines(3);
				body.setEllipsize(TextUtils.TruncateAt.END);
				body.setTextColor(Color.parseColor("#000000"));
				
				TextView advertiser=new TextView(getContext());
				// Prefixes the advertiser name with a fixed sponsor label.
				advertiser.setText("贊助"+rdo.item.advertiser);
				advertiser.setTextSize((int) (13*ad_scale));
				
				Button btn=new Button(getContext());
				btn.setText(rdo.item.buttonText);
				btn.setTextSize((int)(15*ad_scale));
				btn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Only bannerUrlType "2" opens bannerUrl; any other type still sends the
						// clipboard and click tracking below.
						if (rdo.item.bannerUrlType != null
								&& rdo.item.bannerUrlType.equals("2")) {
							Intent intent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse(rdo.item.bannerUrl));
							getContext().startActivity(intent);
						}
						seedTracking(rdo.item);
						setAdClick();
					}
				});
				setImageTextAd(adBanner,title,body,advertiser,btn);
				
			}
			// The background turns white only for an ad that was actually built.
			setBackgroundColor(Color.parseColor("#ffffffff"));
			invalidate();
			// Type 1 appends &d=2 to the server's impression URL; type 2 ignores the empty url and
			// builds its own.
			setFeebackTrack(1, rdo.item.impTarck);
			setFeebackTrack(2, "");
			velvozoDMP_URL(1);//dmp imp
			setThirdPartyTrackUrl();
			
		}
	}
	/**廣告繪製*/
	public void  show(){
		View vBanner=null;
		if (rdo.item.bannerType == 1) {
			  if(rdo.item.bannerImage.toLowerCase().contains(".gif")){
				  vBanner = buildTypeGifView(adGifImageUrl);
			  }else{
				  vBanner = buildTypeImageView(bitmapList.get(0));
			  }
		  } else if (rdo.item.bannerType == 3 || rdo.item.bannerType == 7) {
			  vBanner = buildTypeWebView(rdo.item, Width, Height);
		  }else if(rdo.item.bannerType==9){
			  vBanner= buildTypeImageView(bitmapList.get(0));
		  }
		
		setBannerAd(vBanner);
		setActiveViewLog();
	}

	
	
	/**
	 * Nothing happens when hasTrack is null or empty. The value "1" writes the app ID, banner code
	 * and track URL to the clipboard through AdCheck. parseInt throws on non-numeric text.
	 */
	private void seedTracking(WebServiceDO.ItemDO item) {
		if(item.hasTrack ==null || item.hasTrack.length() == 0){
			return;
		}
		if (Integer.parseInt(item.hasTrack) == 1) {// 剪貼簿方式
			AdCheck ac = new AdCheck(getContext());
			ac.writeClipboard(item.appID ,item.bannerCode,item.trackUrl);
		}
		
	}
	/** 處理gifimage*/
	private View buildTypeGifView(String gifImageUrl){
		
		final GifImageView gifImageView =
		new GifImageView(getContext());
		gifImageView.setOnFrameAvailable(new GifImageView.OnFrameAvailable(){
			// Frames are passed through unchanged.
			@Override
			public Bitmap onFrameAvailable(Bitmap bitmap) {
				return bitmap;
			}
		});

		gifImageView.setOnAnimationStop(new GifImageView.OnAnimationStop() {
			@Override
			public void onAnimationStop() {
			}
		});

		new GifDataDownloader() {
			@Override
			protected void onPostExecute(byte[] bytes) {
				gifImageView.setBytes(bytes);
				gifImageView.startAnimation();
			}
		}.execute(gifImageUrl);
		
		// Id 1 lets setBannerAd align the icon to this banner.
		gifImageView.setId(1);
		gifImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(rdo.item.bannerUrlType !=null && rdo.item.bannerUrlType.equals("2")){
					Intent intent = new Intent(Intent.ACTION_VIEW,
				    Uri.parse(rdo.item.bannerUrl));
				    getContext().startActivity(intent);
				}
				seedTracking(rdo.item);
				setAdClick();
			}
		});
		// FIT_XY stretches the image to the banner's layout size, ignoring its aspect ratio.
		gifImageView.setScaleType(ImageView.ScaleType.FIT_XY);//auto fit
		
		return gifImageView;
	}

	private View buildTypeImageView(Bitmap bitmap) {
		ImageView iv = new ImageView(getContext());
		iv.setImageBitmap(bitmap);
		iv.setId(1);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(rdo.item.bannerUrlType !=null && rdo.item.bannerUrlType.equals("2")){
					Intent intent = new Intent(Intent.ACTION_VIEW,
				    Uri.parse(rdo.item.bannerUrl));
				    getContext().startActivity(intent);
				}
				seedTracking(rdo.item);
				setAdClick();
			}
		});
		iv.setScaleType(ImageView.ScaleType.FIT_XY);//auto fit
		
		return iv;
	}

	/**
	 * Unlike the other builders, it opens bannerUrl on every tap whatever bannerUrlType says, and
	 * sets no image.
	 */
	private View buildTypeZipView(final WebServiceDO.ItemDO Item) {
		ImageView iv = new ImageView(getContext());
		iv.setId(1);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(Item.bannerUrl));
				getContext().startActivity(intent);
				seedTracking(Item);
				setAdClick();
			}
		});
	    iv.setScaleType(ImageView.ScaleType.FIT_XY);
		return iv;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private View buildTypeWebView(final WebServiceDO.ItemDO Item, int width,
			int height) {
		WebView wv = new WebView(getContext());
		wv.setBackgroundColor(Color.TRANSPARENT);
		wv.setVerticalScrollBarEnabled(false);
		wv.setHorizontalScrollBarEnabled(false);
		WebSettings webSettings;
		webSettings = wv.getSettings();
		// JavaScript and DOM storage are on so script-driven ad markup can run.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true); 
		webSettings.setBuiltInZoomControls(true);  
		WebView.setWebContentsDebuggingEnabled(DEVELOPER_MODE);
		webSettings.setSupportZoom(true); 
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// Returning true stops the WebView following any link itself. A type 3 link opens in an
		// external viewer and counts as a click, while other types drop the navigation here.
		wv.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(Item.bannerType == 3){
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					getContext().startActivity(intent);
					setAdClick();
				}
				return true;
			}
		});
		
		// For type 7, bannerImage is a URL placed HTML-escaped into an iframe sized ad_W by ad_H,
		// so a 320x100 ad gives width="320" height="100".
		if(Item.bannerType == 7){
			String startTag="<html>";
			String head="<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />  <style> body{ padding: 0; margin: 0; } </style></head><body>";
			
			String htmlText=MessageFormat.format(
		               "<iframe width=\"{0}\" height=\"{1}\" src=\"{2}\" frameborder=\"0\"></iframe>",
		                ad_W,ad_H,TextUtils.htmlEncode(Item.bannerImage == null ? "" : Item.bannerImage));
			
			String closedTag="</body></html>";
			String changeFontHtml=startTag+head+htmlText+closedTag;
			// With a null base URL the page loads from an empty origin, so relative links in the
			// markup have nothing to resolve against.
			wv.loadDataWithBaseURL(null, changeFontHtml, "text/html; charset=utf-8", "UTF-8", null);
		}else{
			
			String startTag="<html>";
			String head="<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />  <style> body{ padding: 0; margin: 0; } </style></head><body>";
			
			// For type 3, bannerImage is ad markup inserted into the body unescaped.
			String htmlText=Item.bannerImage;
			String closedTag="</body></html>";
			String changeFontHtml=startTag+head+htmlText+closedTag;
			wv.loadDataWithBaseURL(null, changeFontHtml, "text/html; charset=utf-8", "UTF-8", null);
		}
		
		
		wv.setId(1);
		return wv;

	}
	/**
	 * 設置text ad 。圖片，標題，內容，按鈕，廣告商 
	 */
	private void setImageTextAd(View adImage,View adTitle,View adBody,View advertiser ,View adButton){
		
		int bannerWidth=scaleManage.getAdLayoutWidth();
		int bannerHeight=scaleManage.getAdLayoutHeight();
		LayoutParams rllp = new LayoutParams(bannerWidth, bannerHeight);
		RelativeLayout rlBk=new RelativeLayout(getContext());
		rlBk.setBackgroundColor(Color.parseColor("#FFFFFF"));//white
		addView(rlBk,rllp);//add whole background
		
		if(ad_W==300 && ad_H==250){ 
			// The picture is 90% of the width at 16:9. With a 600x500 banner it is 540x303, placed
			// 15 from the top and 30 from each side.
			LayoutParams rllCoverImage = new LayoutParams((int)(bannerWidth*0.9),(int)(bannerWidth*0.9*9.0f/16));
			int coverimage_Top=(int)(bannerHeight*0.03);
			int  coverimage_Left=(bannerWidth- (int)(bannerWidth*0.9))/2;
			int  coverimage_Right=(bannerWidth- (int)(bannerWidth*0.9))/2;
			int  coverimage_Bottom=0;
			rllCoverImage.setMargins(coverimage_Left, coverimage_Top, coverimage_Right, coverimage_Bottom);
			addView(adImage, rllCoverImage);//add image
			
			// h is the height the picture uses. For 600x500 that is 318, leaving 182: the title
			// takes 20% (36), the body 55% (100), the advertiser 15% (27) and the button 40% (72)
			// of that remainder.
			int h=coverimage_Top+(int)(bannerWidth*0.9*9.0/16);
			LayoutParams rllTitle = new LayoutParams((int)(bannerWidth*0.9),(int)(((float)bannerHeight-h)*0.2));
			int title_Top=coverimage_Top +(int)(bannerWidth*0.9*9.0/16);
			int  title_Left=coverimage_Left;
			int  title_Right=coverimage_Right;
			int  title_Bottom=0;
			rllTitle.setMargins(title_Left, title_Top, title_Right, title_Bottom);
			addView(adTitle, rllTitle);//add title
			
			LayoutParams rllBody = new LayoutParams((int)(bannerWidth*0.9),(int)(((float)bannerHeight-h)*0.55));
			int body_Top=title_Top + (int)(((float)bannerHeight-h)*0.2);
			int  body_Left=coverimage_Left;
			int  body_Right=coverimage_Right;
			int  body_Bottom=0;
			rllBody.setMargins(body_Left, body_Top, body_Right, body_Bottom);
			addView(adBody, rllBody);//add body
			
			LayoutParams rllAdvertiser = new LayoutParams((int)(bannerWidth*0.9*0.25),(int)(((float)bannerHeight-h)*0.15));
			// The advertiser sits 70% of the remainder below the body's top (354+127=481 in the
			// example), left-aligned with the picture.
			int advertiser_Top=body_Top + (int)(((float)bannerHeight-h)*0.7);
			int  advertiser_Left=coverimage_Left;
			int  advertiser_Right=0;
			int  advertiser_Bottom=0;
			rllAdvertiser.setMargins(advertiser_Left, advertiser_Top, advertiser_Right, advertiser_Bottom);
			addView(advertiser, rllAdvertiser);//add advertiser
			
			LayoutParams rllButton = new LayoutParams((int)(bannerWidth*0.9*0.35),(int)(((float)bannerHeight-h)*0.4));
			// The button starts 55% of the remainder below the body's top and 55% of the picture
			// width from its left edge, 454 and 327 in the example.
			int  buton_Top=body_Top + (int)(((float)bannerHeight-h)*0.55);
			int  buton_Left=coverimage_Left+(int)(bannerWidth*0.9*0.55);
			int  buton_Right=0;
			int  buton_Bottom=0;
			rllButton.setMargins(buton_Left, buton_Top, buton_Right, buton_Bottom);
			addView(adButton, rllButton);//add button
			
		}else if(ad_W==300 && ad_H==100){
			// The picture is 80% of the height at 16:9. With a 600x200 banner it is 284x160,
			// placed 20 from the top and 18 from the left; the title fills the remaining 298 to
			// its right.
			LayoutParams rllCoverImage = new LayoutParams((int)(bannerHeight*0.8*16.0f/9),
						                                  (int)(bannerHeight*0.8));
			int  coverimage_Top=(bannerHeight-(int)(bannerHeight*0.8))/2;
			int  coverimage_Left=(int)(bannerWidth*0.03);
			int  coverimage_Right=0;
			int  coverimage_Bottom=0;
			rllCoverImage.setMargins(coverimage_Left, coverimage_Top, coverimage_Right, coverimage_Bottom);
			addView(adImage, rllCoverImage);
			
			int image_W=(int)(bannerHeight*0.8*16.0f/9);
			int image_H=(int)(bannerHeight*0.8);
			
			LayoutParams rllTitle = new LayoutParams((int) ((float)bannerWidth-image_W-coverimage_Left),
					                                 (int)(bannerHeight*0.5));
			int  title_Top=coverimage_Top;
			int title_Left=coverimage_Left+image_W;
			int title_Right=0;
			int title_Bottom=0;
			rllTitle.setMargins(title_Left, title_Top, title_Right, title_Bottom);
			addView(adTitle,rllTitle);
			
		    // The two short layouts place no body and no button, only the picture, title and
		    // advertiser line.
		    LayoutParams rllAdvertiser = new LayoutParams((int)(image_W*0.4),
		    		                                      (int)(bannerHeight*0.15));
		    int  advertiser_Top=image_H;
			int advertiser_Left=coverimage_Left+image_W+(int)(image_W*0.05);
			int advertiser_Right=0;
			int advertiser_Bottom=0;
			rllAdvertiser.setMargins(advertiser_Left, advertiser_Top, advertiser_Right, advertiser_Bottom);
			addView(advertiser, rllAdvertiser);
		}else if(ad_W==320 && ad_H==100){
			
			// Same as the 300x100 layout but with the picture at 85% of the height: 170 tall and
			// 302 wide for a 600x200 banner.
			LayoutParams rllCoverImage = new LayoutParams((int)(bannerHeight*0.85*16.0f/9),
	                                                      (int)(bannerHeight*0.85));
			int  coverimage_Top=(bannerHeight-(int)(bannerHeight*0.85))/2;
			int  coverimage_Left=(int)(bannerWidth*0.03);
			int  coverimage_Right=0;
			int  coverimage_Bottom=0;
			rllCoverImage.setMargins(coverimage_Left, coverimage_Top, coverimage_Right, coverimage_Bottom);
			addView(adImage, rllCoverImage);
			
			int image_W=(int)(bannerHeight*0.85*16.0f/9);
			int image_H=(int)(bannerHeight*0.85);
			
			LayoutParams rllTitle = new LayoutParams((int) ((float)bannerWidth-image_W-coverimage_Left),
					                                 (int)(bannerHeight*0.5));
			int  title_Top=coverimage_Top;
			int title_Left=coverimage_Left+image_W;
			int title_Right=0;
			int title_Bottom=0;
			rllTitle.setMargins(title_Left, title_Top, title_Right, title_Bottom);
			addView(adTitle,rllTitle);
		    
		    LayoutParams rllAdvertiser = new LayoutParams((int)(image_W*0.4),
		    		                                      (int)(bannerHeight*0.15));
		    int  advertiser_Top=image_H;
			int advertiser_Left=coverimage_Left+image_W+(int)(image_W*0.05);
			int advertiser_Right=0;
			int advertiser_Bottom=0;
			rllAdvertiser.setMargins(advertiser_Left, advertiser_Top, advertiser_Right, advertiser_Bottom);
			addView(advertiser, rllAdvertiser);
		}
		
		//寫整格廣告連結
		RelativeLayout.LayoutParams rllAdclick=new LayoutParams(bannerWidth, bannerHeight);
		// Added after the content, this view lies above it over the whole banner and takes the
		// taps there.
		View clickV=new View(getContext());
		clickV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (rdo.item.bannerUrlType != null
						&& rdo.item.bannerUrlType.equals("2")) {
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(rdo.item.bannerUrl));
					getContext().startActivity(intent);
				}
				seedTracking(rdo.item);
				setAdClick();
			}
		});
		int  click_Top=0;
		int  click_Left=0;
		int  click_Right=0;
		int  click_Bottom=0;
		rllAdclick.setMargins(click_Left, click_Top, click_Right, click_Bottom);
		addView(clickV, rllAdclick); //add image cover otherview
		
		RelativeLayout.LayoutParams rllCoverImage = new LayoutParams((int)(bannerWidth*0.06),
				                                                     (int)(bannerWidth*0.06));//set factory icon 
		View vFactoryIcon = getFactoryIcon(rdo.item, rlBk);
		// The icon's top margin equals the banner height and its left margin is 50 less than the
		// width, so it starts at the banner's lower edge; it is sized 6% of the width.
		int  icon_Top=bannerHeight;
		int  icon_Left=bannerWidth-50;
		int  icon_Right=0;
		int  icon_Bottom=0;
		rllCoverImage.setMargins(icon_Left, icon_Top, icon_Right, icon_Bottom);
		addView(vFactoryIcon,rllCoverImage);
		
	}
	

	/**
	 * With iconDisplay "1", an empty icon string shows the built-in logo from AdImage and any
	 * other value is downloaded. Otherwise the ImageView stays empty. In every case it is returned
	 * and opens the network's fixed site on tap.
	 */
	private View getFactoryIcon(WebServiceDO.ItemDO Item , View v) {
		ImageView ivFactoryIcon = new ImageView(getContext());
		if(Item.iconDisplay.equals("1")){
			if(Item.icon.equals("")){
				loadBitmapFromSrc(ivFactoryIcon, AdImage.mfLogo());
			}else{
				downloadAndDisplayImage(Item.icon,ivFactoryIcon);
			}
		}
		
		ivFactoryIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.adnetwork.example"));
				getContext().startActivity(intent);
			}
		});
		return ivFactoryIcon;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Keeps only the width the parent offers; measuring itself is left to RelativeLayout.
		ParentWidth = MeasureSpec.getSize(widthMeasureSpec);

	}

	private void loadBitmapFromSrc(ImageView iv, Bitmap imageCode) {
		iv.setImageBitmap(imageCode);
	
	}
	
	/**
	 * Decodes a raw resource into the ImageView on the calling thread.
	 */
	private void loadActionBitmapFromSrc(ImageView iv, int imageResourse) {
		Resources myResourse = getResources();
		InputStream is = myResourse.openRawResource(imageResourse);
		Bitmap bmp = BitmapFactory.decodeStream(is);
		iv.setImageBitmap(bmp);
	}
	/**調用loadImage處理*/
	private void downloadAndDisplayImage(final String url, final ImageView imageView) {
	    AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
	        @Override
	        protected void onPreExecute() {
	        }
	        @Override
	        protected Bitmap doInBackground(String... params) {
	            return loadImage(url);
	        }
	        @Override
	        protected void onPostExecute(Bitmap bitmap) {
	            imageView.setImageBitmap(bitmap);
	        }
	    };
	    task.execute();
	}
	/**Bitmap*/
	private static Bitmap loadImage(String url) {
		HttpURLConnection connection = null;
		try {
			URL imgurl = new URL(url);
			connection = (HttpURLConnection) imgurl.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			return BitmapFactory.decodeStream(input);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Downloads each given URL in order. The first IOException drops all bitmaps and stops, and
	 * the error report it builds is sent from onPostExecute. A stream that fails to decode adds a
	 * null bitmap instead of failing.
	 */
	private class DownloadTask extends AsyncTask<URL, Integer, List<Bitmap>> {
		String errorURL;
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<Bitmap> doInBackground(URL... urls) {
			int count = urls.length;
			HttpURLConnection connection = null;
			List<Bitmap> bitmaps = new ArrayList<Bitmap>();
			for (int i = 0; i < count; i++) {
				URL currentURL = urls[i];
				try {
					// stringToURL hands a malformed address on as null.
					if (currentURL == null) throw new MalformedURLException();
					connection = (HttpURLConnection) currentURL
							.openConnection();
					connection.setDoInput(true);
					connection.connect();

					InputStream input = connection.getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(input);

					bitmaps.add(bitmap);
				} catch (IOException e) {
					e.printStackTrace();
					 // rdo is read here on the background thread; its p value has colons replaced
					 // by commas, and errorType is 2.
					 errorURL = MessageFormat.format(
								"http://t.adserver.example/e?p={0}&errorType={1}",
								rdo.item.p.replace(":", ","),
								"2");
					bitmaps =null;
					if (connection != null) connection.disconnect();
					break;
				} finally {
					if (connection != null) connection.disconnect();
				}
			}
			return bitmaps;
		}

		@Override
		protected void onPostExecute(List<Bitmap> result) {
			// A null list means a failed download: the error report goes out and the listener
			// hears of failure. Otherwise the bitmaps wait in bitmapList for show().
			if (result == null) {
				setFeebackTrack(5, errorURL);
				if(mAdViewLinstener !=null){
					mAdViewLinstener.OnAdViewLoadFail();
				}
			} else {
				bitmapList = result;
				if(mAdViewLinstener !=null){
					mAdViewLinstener.OnAdViewLoadSuccess();
				}
			}
		}
	}
	/**
	 * Each report is a new AdManage.feebackURL task; the caller does not wait for or check its
	 * result.
	 */
	private void onTrackurl(String url) {
		AdManage.feebackURL feeback = new AdManage.feebackURL();
		feeback.execute(url);
	}

	/**
	 * Type 1 appends &d=2 to an impression URL. Types 2 and 3 ignore url and build DMP view or
	 * click reports with a fixed location of 0,0. Type 4 builds the viewability ping from p. Type
	 * 5 extends an error URL with zone, ID, app, SDK and OS fields. Any other type sends url
	 * unchanged.
	 */
	private void setFeebackTrack(int type, String url) {
		DeviceInfo deviceInfo= new DeviceInfo();
		String strOSVersion = Build.VERSION.RELEASE;
		String strBrand = Build.BRAND;
		
		//imp track, d=2
		if (type == 1) {
			url = url +"&d=2";
			
		} else if (type == 2) {
			// MessageFormat writes a null Andid as the text null.
			url = MessageFormat.format(
					"https://dmp.receiver.example/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
					rdo.item.p.replace(":", ","),
					Andid,"0,0",strBrand,strOSVersion, deviceInfo.getNetWork(getContext()),deviceInfo.getConnectionPara(getContext()).strTcn);
		
		} else if (type == 3) {
			url = MessageFormat.format(
					"https://dmp.receiver.example/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
					rdo.item.p.replace(":", ","),
					Andid,"0,0",strBrand,strOSVersion,deviceInfo.getNetWork(getContext()),deviceInfo.getConnectionPara(getContext()).strTcn);
		} else if (type == 4) {
			url= MessageFormat.format("http://ad.adserver.example/adserver/av?p={0}&type=1",rdo.item.p);
		}else if (type == 5) {
			// Always appends statusCode=200 whatever caused the error.
			url=url+"&z="+Zone+"&anid="+Andid
				       +"&"+deviceInfo.getConnectionPara(getContext()).appID+"&sdk="+"1.2.5"
				       +"&"+deviceInfo.getConnectionPara(getContext()).osVer
				       +"&statusCode=200";
		}
		onTrackurl(url);
	}
	
	/**
	 * Holds one listener; a later call replaces the earlier one.
	 */
	public void setOnAdViewLoaded(AdViewLinstener Linstener){
		this.mAdViewLinstener=Linstener;
	}
	
	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
	}

	/**
	 * Returns null on a malformed address; DownloadTask turns that null into a
	 * MalformedURLException and reports failure.
	 */
	protected URL stringToURL(String urlString) {
		try {
			return new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only checks that an asset URL answers. The status code is -1 when connecting fails, and
	 * anything but 200 is reported as a failed load.
	 */
	private class httpStatusCode extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(String... urls) {
			HttpURLConnection connection = null;
			int statusCode = -1;
			try {
				URL url = new URL(urls[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				statusCode = connection.getResponseCode();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return statusCode;
		}

		@Override
		protected void onPostExecute(Integer result) {

			if (result == HttpURLConnection.HTTP_OK) {
				if(mAdViewLinstener !=null){
					mAdViewLinstener.OnAdViewLoadSuccess();
				}
			} else {
				if(mAdViewLinstener !=null){
					mAdViewLinstener.OnAdViewLoadFail();
				}
			}
		}
	}

	/** 點擊廣告後發出的tracking 包含DMP*/
	private void setAdClick() {
		setFeebackTrack(3, "");
		velvozoDMP_URL(2);
		setThirdPatryClickTrackUrl();
	}
	/**發出adview tracking*/
	private void setActiveViewLog(){
		Handler handler=new Handler();
		Runnable runnable=new Runnable() {
			@Override
			public void run() {
				setFeebackTrack(4, "");
			}
		};
		handler.postDelayed(runnable, 1000);
	}
	/**定時運作requestAd*/
	private void refreshAD(){
		refreshAdRunnable =new Runnable(){
	            public void run(){
	            	requestAd();
	            	refreshAdHandler.postDelayed(refreshAdRunnable, RefreshTime);
	            }
	    };
	    refreshAdHandler.postDelayed(refreshAdRunnable, RefreshTime);
	}

	/** DMP tracking*/
	private void velvozoDMP_URL(int type) {
		
		DeviceInfo di = new DeviceInfo();
		
		String dmpType = "&DMP_TYPE=APP";
		String pInfo = "&p="+rdo.item.p.replace(":", ",");
		String appid = "&appid="+Andid;
		String gl = "&gl="+di.getConnectionPara(getContext()).lat.substring(4)+","+di.getConnectionPara(getContext()).lng.substring(4);
		String os = "&os=Android";
		String brand = "&brand="+Build.BRAND;
		String release = "&release="+Build.VERSION.RELEASE;
		String nt = "&nt="+di.getNetWork(getContext());
		String tcn = "&" + di.getConnectionPara(getContext()).strTcn;

		String combination = String.format(
				"%s%s%s%s%s%s%s%s%s", dmpType, pInfo, appid, gl,
				os, brand, release, nt, tcn);
		
		if(type==1){
			String impUrl = "https://t.adserver.example/dmp/sdk?track_type=imp"+combination;
		    onTrackurl(impUrl);
		}else{
			String clickUrl = "https://t.adserver.example/dmp/sdk?track_type=click"+combination;
			onTrackurl(clickUrl);
		}
	}
	
	/**
	 * Builds audience-measurement fields: OS group, device group TAB or PHN, and a device ID. The
	 * ID is the advertising ID with uoo=0, or ANDROID_ID with uoo=1 when none is known. Platform,
	 * app version, OS release and the current Unix time in seconds as r= follow.
	 */
	private String nielsenParameter() {
		String c7 = "&c7=osgrp,ANDROID";
		Boolean isTablet = AdManage.isTabletDevice(getContext());
		String c8 ;
		if(isTablet){
			 c8 = "&c8=devgrp,TAB";
		}else{
			 c8 = "&c8=devgrp,PHN";
		}
		String uoo;
		String c9;
		String android_id = Settings.Secure.getString(getContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (Andid == null) {
			c9 = "&c9=devid," + android_id;
			uoo="&uoo=1";
		} else {
			c9 = "&c9=devid," + Andid;
			uoo="&uoo=0";
		}
		String c10 = "&c10=plt,MBL";
		String c12 = "&c12=apv,1.2.5";
		String c14 = "&c14=osver,"+Build.VERSION.RELEASE;
		
		Long tsLong = System.currentTimeMillis()/1000;
		String ts = tsLong.toString();
		String r = "&r="+ts;
		
		return String.format(
				"%s%s%s%s%s%s%s%s", c7, c8, c9, c10,
				c12, c14,uoo,r);
	}
	
	private void setThirdPartyTrackUrl() {
		// The click trackers kept are the shown ad's alone.
		clickTrackUrlArray.clear();
		AdManage.webserviceConnect admanage=new AdManage.webserviceConnect(getContext());
		admanage.setOnAdManageLoaded(new AdManageListener() {
			@Override
			public void getJsonObj(String requestResult) {
				//發出imp url
				getThirdPartyImp(AdManage.parserThirdParty(requestResult));
				//先取得click url儲存再發出imp url , 當使用者點擊View後再被使用
				getThirdPartyClick(AdManage.parserThirdParty(requestResult));
			}

			@Override
			public void getOnRequestErrorURL(String url) {
			}
		});
		
		// When the flag is not "1" no fetch happens, so the list cleared above stays empty and
		// clicks send no third-party URLs.
		if(rdo.item.thirdPartyTrack.equals("1")){
			String tUrl = rdo.item.thirdPartyTrackUrl;
			admanage.execute(tUrl);
		}
	}
	
	
	private void getThirdPartyImp(WebServiceDO.thirdPartyItem parseResult) {
		if (parseResult != null) {
			WebServiceDO.thirdPartyItem tpItem = parseResult;
			for(int i=0;i<tpItem.imp.size();i++){
				String url=tpItem.imp.get(i);
				int searchBeginIndex = 0;
				String sendTrack = null;
				searchBeginIndex = url.indexOf(".imrworldwide.com");
				if(searchBeginIndex !=-1){
					if(url.substring(0, searchBeginIndex).equals("http://secure-cert")){
						sendTrack=url+nielsenParameter();
					}else if(url.substring(0, searchBeginIndex).equals("http://secure-gl")){
						sendTrack=url+nielsenParameter();
					}
				}else{
					sendTrack=url;
				}
				
				onTrackurl(sendTrack);
			}
		}
	}
	
	/**
	 * Click URLs are appended on every impression; setThirdPartyTrackUrl clears them for each ad
	 * shown.
	 */
	private void getThirdPartyClick(WebServiceDO.thirdPartyItem parseResult) {
		if (parseResult != null) {
			WebServiceDO.thirdPartyItem tpItem = parseResult;
			for(int i=0;i<tpItem.click.size();i++){
				String url=tpItem.click.get(i);
				clickTrackUrlArray.add(url);
			}
		}
	}
	
	/**
	 * Sends every stored click tracker, once per click; repeated clicks resend them all.
	 */
	private void setThirdPatryClickTrackUrl() {
		 if(this.clickTrackUrlArray!=null){
			 for(int i=0;i < this.clickTrackUrlArray.size();i++){
				 onTrackurl(this.clickTrackUrlArray.get(i));
			 }
		 }
	}


}
