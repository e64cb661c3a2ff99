/*
 * Fetches, prepares and shows a full-screen interstitial ad in a Dialog, and reports each step to
 * an AdInterstitialListener. getFullScreenAd looks up the advertising ID on a background thread,
 * then requestAd sends the zone request with device parameters and setAd branches on the parsed
 * bannerType: 4 is HTML markup, 5 is a still or GIF image, 6 is an image with a video and left and
 * right buttons. Assets are prefetched first, and only then does the listener get
 * onSuccessToFullAd or onFailToFullAd; the caller is expected to call show() after success, which
 * builds the banner view, lays out the dialog and fires the impression trackers. The fields rdo
 * (current ad), bitmapList (downloaded images), customDialog (open dialog), Andid and Zone are
 * shared by every step, and the last two tag every tracking request.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.GifView.GifImageView.OnAnimationStop;
import com.velvozo.ad.GifView.GifImageView.OnFrameAvailable;
import com.velvozo.ad.Listener.AdInterstitialListener;
import com.velvozo.ad.Listener.AdManageListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * A RelativeLayout that each new request clears of children, while the ad views themselves go into
 * a separate Dialog built in setFullBannerAd or setFullVideoAd.
 */
public class AdInterstitialView  extends RelativeLayout{
	/**
	 * Log tag used only when outputDebugInfo is set, to print the raw JSON response.
	 */
	private static final String TAG  = "CFNativeAd";
	
	private AdInterstitialListener mAdInterstitialListener;
	/**
	 * Zone is set by getFullScreenAd and is added to the ad request and to every tracking and
	 * error URL.
	 */
	private int   Zone,Width=ViewGroup.LayoutParams.WRAP_CONTENT,Height=ViewGroup.LayoutParams.WRAP_CONTENT;


	/**
	 * Andid holds the advertising ID, or "0" when it could not be read; adGifImageUrl keeps the
	 * banner URL when the banner is a GIF, for show() to build the animated view from.
	 */
	private String  zone,Andid,adGifImageUrl;
	private VideoView ivVideo;
	private Dialog customDialog;
	private List<BasicNameValuePair> lstParams = new ArrayList<BasicNameValuePair>();
	/**
	 * Latest parsed ad result. show() and every click and tracking handler read rdo.item, so they
	 * need setAd to have stored a result first.
	 */
	private WebServiceDO.ResultDO rdo;
	/**
	 * Set by DownloadTask on success; index 0 is the banner, 1 the left button and 2 the right
	 * button, in the order the URLs were passed.
	 */
	private List<Bitmap> bitmapList;
	/**
	 * Read only by pauseAd, which tears the WebView down when this is non-null.
	 */
	private WebView wvDialog;
	/**
	 * Third-party click tracking URLs for the ad now shown; each click sends all of them.
	 */
	private ArrayList<String> clickTrackUrlArray = new ArrayList<String>();

	/**
	 * When true, setAd logs the raw JSON and buildFullWebViewAd turns on WebView content
	 * debugging.
	 */
	public boolean outputDebugInfo;// 是否要Console Debug 訊息
	/**
	 * The asset-prefetch task most recently started by setAd.
	 */
	private AsyncTask mMyTask;
	private boolean isInit = false;
	private Activity mActivity;

	/**
	 * Stores the Activity used to lock the HTML ad type to portrait and to release that lock on
	 * close or click; marks the view as initialised for check_init.
	 */
	public void init(Activity activity) {
		this.isInit = true;
		this.mActivity = activity;
	}

	/**
	 * Throws NoInitException unless init(Activity) has run; show() calls it for bannerType 4 only.
	 */
	private void check_init() throws NoInitException {
		if (!this.isInit)
			throw new NoInitException();
	}
	
	public AdInterstitialView(Context context) {
		super(context);
	}

	public AdInterstitialView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	/**
	 * Entry point for a request: stores the zone ID, clears children and starts the advertising ID
	 * lookup. The result arrives later through the listener, not as a return value.
	 */
	public void getFullScreenAd(int Id){
		removeAllViews();
		Zone = Id;
		Width = ViewGroup.LayoutParams.WRAP_CONTENT;//default
		Height = ViewGroup.LayoutParams.WRAP_CONTENT;//default
		getWebAd();
	}
	/**
	 * Reads the advertising ID off the UI thread with AdvertisingIdClient, because that call
	 * blocks, then continues to requestAd on the UI thread.
	 */
	private void getWebAd(){
		removeAllViews();
		//新增非同步執行緒 作為Handler 執行序處理的使用
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Each lookup failure is only logged, leaving idInfo null.
				AdvertisingIdClient.Info idInfo = null;
				try {
					idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Default kept when Play Services is missing or the lookup failed: idInfo is then
				// null, getId throws a NullPointerException that is caught, and "0" is returned.
				String advertId = "0";
				//接收返回的Advertiser ID
				try {
					advertId = idInfo.getId();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				return advertId;
			}

			//執行緒執行完畢之後，接收返回的 Advertiser ID 並儲存，
			// 利用 msg.obj 用來裝，msg.what 用來辨別訊息 ID
			@Override
			protected void onPostExecute(String advertId) {
				
				// Andid is set on the UI thread before requestAd() reads it.
				Andid = advertId;
				requestAd();
			}
		};

		task.execute();
	}
	
	/**
	 * Builds the query tail: adid first, then fifteen fields read from DeviceInfo. The format adds
	 * no keys, so each field is appended just as DeviceInfo returns it. A null Andid gives
	 * "adid=0".
	 */
	private String getConnParameter(Context context){
		String adID;
			if(Andid == null) {
				adID = String.format("adid=%s", "0");
			}
			else{
				adID = String.format("adid=%s", Andid);
			}
			
		// getConnectionPara is called once per field, so the values are not read from one shared
		// snapshot.
		DeviceInfo di = new DeviceInfo();
		String lat = di.getConnectionPara(context).lat;
		String lng = di.getConnectionPara(context).lng;
		String anID = di.getConnectionPara(context).anID;
		String strTcn = di.getConnectionPara(context).strTcn;
		String net = di.getConnectionPara(context).net;
		String appID = di.getConnectionPara(context).appID;
		String osID = di.getConnectionPara(context).osID;
		String deviceID = di.getConnectionPara(context).deviceID;
		String ipsID = di.getConnectionPara(context).ipsID;
		String versionNum = di.getConnectionPara(context).versionNum;
		String deviceBrand = di.getConnectionPara(context).deviceBrand;
		String screenWidth = di.getConnectionPara(context).screenWidth;
		String screenHigh = di.getConnectionPara(context).screenHigh;
		String dip = di.getConnectionPara(context).dip;
		String osVer = di.getConnectionPara(context).osVer;
		// Sixteen values, each led by "&", in the order adid, lat, lng, anID, net, appID, osID,
		// deviceID, ipsID, versionNum, deviceBrand, screenWidth, screenHigh, dip, strTcn, osVer;
		// strTcn goes before osVer here even though it is read earlier.
		return String.format("&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s",
											adID,lat,lng,anID,net,appID,osID,deviceID,
												ipsID,versionNum,deviceBrand,screenWidth,screenHigh,dip,strTcn,osVer);
	}
	
	/**
	 * Registers the response listener and then runs the request. The literal responses "error" and
	 * "error1" mean failure; any other text is parsed and passed to setAd.
	 */
	private void requestAd(){
		AdManage.webserviceConnect admanage= new AdManage.webserviceConnect(this.getContext());
		admanage.setOnAdManageLoaded(new AdManageListener() {
			
			@Override
			public void getJsonObj(String requestResult) {
				if (requestResult.equals("error") || requestResult.equals("error1"))
				{
					if(mAdInterstitialListener != null){
						mAdInterstitialListener.onFailToFullAd();
					}
				}
				else
				{
					setAd(AdManage.parserAd(requestResult));
				}
			}
			@Override
			public void getOnRequestErrorURL(String url) { // 取得error物件
				// Error type 5 appends zone, advertising ID, appID, SDK version and OS version to
				// the error URL before sending it.
				setFeebackTrack(5,url);
				if(mAdInterstitialListener != null){
					mAdInterstitialListener.onFailToFullAd();
				}
			}
		});
		
		admanage.setZoneId(String.valueOf(Zone));//頁面輸入之參數
		admanage.setAdid(String.valueOf(Andid));
		String para = getConnParameter(getContext());
		// Request URL is the fixed endpoint plus "z=" and the zone, then the parameter tail; for
		// Zone 12 it reads "...app.json?z=12&adid=...".
		String requestUrl = "https://ad.adserver.example/adserver/app.json?z=" + String.valueOf(Zone) + para;//頁面輸入之參數
		if(requestUrl.length() == 0 || requestUrl.length() < 1){
			String errorURL = MessageFormat.format( "https://t.adserver.example/e?p={0}&errorType={1}", "0","1");
			setFeebackTrack(5,errorURL);
			if(mAdInterstitialListener!=null){
				mAdInterstitialListener.onFailToFullAd();
			}
		}
		else{
			admanage.execute(requestUrl);
		}
	}

	/**
	 * Handles three outcomes: a null parse sends an error tracker and fails, a result of "0" means
	 * no ad and fails, and anything else is dispatched by bannerType so its assets are ready
	 * before success is reported.
	 */
	private void setAd(WebServiceDO.ResultDO parseResult) {
		if(parseResult != null){
			rdo = parseResult;
			if (this.outputDebugInfo) {//output debug 訊息
				Log.d(TAG, AdManage.webserviceConnect.jsonValue);
			}
			if(rdo.result.equals("0")){//逤生0代表沒廣告, 使用者可在  UserCall backInterface自訂義要不要生一個廣告
				if(mAdInterstitialListener!=null){
					mAdInterstitialListener.onFailToFullAd();
				}
			}
			else{	
				switch(rdo.item.bannerType){
				// HTML ad: there is nothing to download, so success is reported at once and the
				// markup is loaded later in show().
				case 4:
					if(mAdInterstitialListener != null){
						mAdInterstitialListener.onSuccessToFullAd();
					}
					break;
				case 5:
					if(rdo.item.mediaType.equals("Image")){
						// A GIF is only checked for reachability here by httpStatusCode; its bytes
						// are fetched later by GifDataDownloader when show() builds the view. Any
						// other image is downloaded whole by DownloadTask.
						if(rdo.item.bannerImage.toLowerCase().contains(".gif")){
							adGifImageUrl = rdo.item.bannerImage;
							mMyTask = new httpStatusCode().execute(adGifImageUrl);
						}
						else mMyTask = new DownloadTask().execute(rdo.item.bannerImage);//影像下載
					}
					break;
				case 6:
					// Both branches download banner, left and right as bitmaps. The GIF branch
					// also records adGifImageUrl, so show() builds an animated banner from the URL
					// and uses only bitmaps 1 and 2.
					if(rdo.item.bannerImage.toLowerCase().contains(".gif")){
						adGifImageUrl = rdo.item.bannerImage;
						mMyTask = new DownloadTask().execute(rdo.item.bannerImage,rdo.item.leftImage,rdo.item.rightImage);
					}
					else{
						mMyTask = new DownloadTask().execute(rdo.item.bannerImage,rdo.item.leftImage,rdo.item.rightImage);
					}
					break;
				// Any other bannerType is reported as a failure.
				default:
					if(mAdInterstitialListener != null){
						mAdInterstitialListener.onFailToFullAd();
					}
					break;
				}
			}
		}
		else{
			String errorURL = MessageFormat.format( "https://t.adserver.example/e?p={0}&errorType={1}", "0","1");
			setFeebackTrack(5,errorURL);
			if(mAdInterstitialListener != null){
				mAdInterstitialListener.onFailToFullAd();
			}
		}
	}

	/*
 	 * 圖片廣告
	 * */
	private void setFullBannerAd(View adBanner){
		int bannerLayoutWidth;
		int bannerLayoutHeight;

		if(rdo.item.bannerType == 4){
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

			// The cast drops the fraction, so density 1.5 gives 1 and a 320x480 pixel box, and
			// 2.75 gives 2 and 640x960.
			int mDensity = (int)metrics.density;
			
			bannerLayoutWidth = 320 * mDensity;
			bannerLayoutHeight = 480 * mDensity;

			RelativeLayout.LayoutParams rllp;
			rllp = new RelativeLayout.LayoutParams(bannerLayoutWidth, bannerLayoutHeight);
			rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			final RelativeLayout rlDialog = new RelativeLayout(getContext());
			rlDialog.setBackgroundColor(Color.parseColor("#9f000000"));
			rlDialog.addView(adBanner, rllp);

			// The icon is sized to 6 percent of the banner width and pinned to the banner's
			// bottom-right corner through the banner's view ID, which the builders set to 1.
			View vFactoryIcon = getFactoryIcon(rdo.item, adBanner);// iconDisplay start...
			if (vFactoryIcon != null){
				RelativeLayout.LayoutParams rllpIcon = null;
				rllpIcon = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.06),(int) (bannerLayoutWidth * 0.06));
				rllpIcon.addRule(RelativeLayout.ALIGN_RIGHT, adBanner.getId());
				rllpIcon.addRule(RelativeLayout.ALIGN_BOTTOM, adBanner.getId());
				rlDialog.addView(vFactoryIcon, rllpIcon);
			}

			// With clickMarco "1", a blank View with the banner's own layout params covers it and
			// takes every tap. It opens bannerUrl only when bannerUrlType is "2", but always
			// records the click and closes the dialog.
			if(rdo.item.clickMarco.equals("1")){
				View clickV = new View(getContext());
				clickV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rdo.item.bannerUrl));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getContext().startActivity(intent);
						}
						setAdClick();
						if (mAdInterstitialListener != null) {
							mAdInterstitialListener.onCloseFullAd();
						}
						// After the dialog is dismissed, the layout is detached from its parent.
						customDialog.dismiss();
						((ViewGroup) rlDialog.getParent()).removeView(rlDialog);
					}

				});
				rllp.setMargins(0,0,0,0);
				rlDialog.addView(clickV,rllp);
			}
			//添加關閉X
			RelativeLayout.LayoutParams rllpCancel = new RelativeLayout.LayoutParams(
					(int) (bannerLayoutWidth * 0.12), (int) (bannerLayoutWidth * 0.12));
			rllpCancel.addRule(RelativeLayout.ALIGN_LEFT, adBanner.getId());
			rllpCancel.addRule(RelativeLayout.ALIGN_TOP, adBanner.getId());
			ImageView ivCancel = new ImageView(getContext());
			loadBitmapFromSrc(ivCancel, AdImage.dialogClose());
			rlDialog.addView(ivCancel, rllpCancel);

			ivCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v){
					// Releases the portrait lock that show() set for this ad type.
					mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					if(mAdInterstitialListener != null){
						mAdInterstitialListener.onCloseFullAd();
					}
					customDialog.dismiss();
					((ViewGroup) rlDialog.getParent()).removeView(rlDialog);
				}
			});
			//添加 Dialog
			customDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
			Window window = customDialog.getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			window.setGravity(Gravity.CENTER);
			window.setBackgroundDrawable(new ColorDrawable());
			customDialog.setContentView(rlDialog);
			// The back key closes the ad as the close button does.
			customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ivCancel.performClick();
				}
			});
			customDialog.show();
			// Impression trackers run once the dialog is showing: the server impression URL with
			// "&d=2", the DMP view, the SDK DMP impression, then the third-party list, which also
			// loads the click trackers.
			setFeebackTrack(1,rdo.item.impTarck);//impTarck
			setFeebackTrack(2,"");//DMP-Imp
			velvozoDMP_URL(1);
			setThirdPartyTrackUrl();
		}
		else if(rdo.item.bannerType == 5){//圖片廣告
			bannerLayoutWidth = 0;
			bannerLayoutHeight = 0;
			double bannerTimes = 0.8;
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			// In landscape the height leads: on a 1920x1080 screen the height is
			// (int)(1080*0.8)=864 and the width is 864*320/480=576. In portrait, 1080x1920 gives
			// width 864 and height 864*480/320=1296. A square screen matches neither branch, so
			// both stay 0.
			if(metrics.widthPixels > metrics.heightPixels){
				bannerLayoutWidth = (int)(metrics.heightPixels*bannerTimes)*320 / 480;
				bannerLayoutHeight = (int)(metrics.heightPixels*bannerTimes);
			}
			else if(metrics.widthPixels < metrics.heightPixels){
				bannerLayoutWidth = (int)(metrics.widthPixels*bannerTimes);
				bannerLayoutHeight = (int)(metrics.widthPixels*bannerTimes)*480 / 320;
			}

			RelativeLayout.LayoutParams rllp;
			rllp = new RelativeLayout.LayoutParams(bannerLayoutWidth, bannerLayoutHeight);
			rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			final RelativeLayout rlDialog = new RelativeLayout(getContext());
			rlDialog.setBackgroundColor(Color.parseColor("#9f000000"));
			rlDialog.addView(adBanner, rllp);

			View vFactoryIcon = getFactoryIcon(rdo.item, adBanner);// iconDisplay start...
			if (vFactoryIcon != null){
				RelativeLayout.LayoutParams rllpIcon = null;
				rllpIcon = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.06),
						(int) (bannerLayoutWidth * 0.06));
				rllpIcon.addRule(RelativeLayout.ALIGN_RIGHT, adBanner.getId());
				rllpIcon.addRule(RelativeLayout.ALIGN_BOTTOM, adBanner.getId());
				rlDialog.addView(vFactoryIcon, rllpIcon);
			}

			//添加關閉X
			RelativeLayout.LayoutParams rllpCancel = new RelativeLayout.LayoutParams(
					(int) (bannerLayoutWidth * 0.12), (int) (bannerLayoutWidth * 0.12));
			rllpCancel.addRule(RelativeLayout.ALIGN_LEFT, adBanner.getId());
			rllpCancel.addRule(RelativeLayout.ALIGN_TOP, adBanner.getId());
			ImageView ivCancel = new ImageView(getContext());
			loadBitmapFromSrc(ivCancel, AdImage.dialogClose());
			rlDialog.addView(ivCancel, rllpCancel);

			//添加 Dialog
			customDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
			Window window = customDialog.getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			window.setGravity(Gravity.CENTER);
			window.setBackgroundDrawable(new ColorDrawable());
			ivCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mAdInterstitialListener != null){
						mAdInterstitialListener.onCloseFullAd();
					}
					customDialog.dismiss();
					((ViewGroup) rlDialog.getParent()).removeView(rlDialog);
				}
			});
			customDialog.setContentView(rlDialog);
			customDialog.show();
			setFeebackTrack(1,rdo.item.impTarck);//impTarck
			setFeebackTrack(2,"");//DMP-Imp
			velvozoDMP_URL(1);
			setThirdPartyTrackUrl();
		}
	}
	/**
	 * Builds the type 6 layout: the banner is centred like type 5, and the video, mute button and
	 * left and right buttons are placed by pixel margins worked out from the screen size, not by
	 * rules tied to the banner.
	 */
	private void setFullVideoAd(View adBanner, View leftBtnImg, View rightBtnImg){
		if (rdo.item.bannerType == 6) {
			int bannerLayoutWidth = 0;
			int bannerLayoutHeight = 0;
			double bannerTimes = 0.8;
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			if (metrics.widthPixels > metrics.heightPixels) {
				bannerLayoutWidth = (int) (metrics.heightPixels * bannerTimes) * 320 / 480;
				bannerLayoutHeight = (int) (metrics.heightPixels * bannerTimes);
			} else if (metrics.widthPixels < metrics.heightPixels) {
				bannerLayoutWidth = (int) (metrics.widthPixels * bannerTimes);
				bannerLayoutHeight = (int) (metrics.widthPixels * bannerTimes) * 480 / 320;
			}
			final View vLeft = leftBtnImg;
			final View vRight = rightBtnImg;

			RelativeLayout.LayoutParams rllp;
			rllp = new RelativeLayout.LayoutParams(bannerLayoutWidth, bannerLayoutHeight);
			rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			final RelativeLayout rlDialog = new RelativeLayout(getContext());
            /*
             * 放上背景廣告
             */
			rlDialog.addView(adBanner, rllp);
            /*
            * 放上影片廣告
            */
			ivVideo = new VideoView(getContext());
			RelativeLayout.LayoutParams rllpVideo = new RelativeLayout.LayoutParams(bannerLayoutWidth, (int) (bannerLayoutHeight * 0.4));
			// This puts the video top 40 percent down the banner: banner top is (H-bh)/2, so
			// H-(H-bh)/2-0.6bh equals that top plus 0.4bh. With H=1920 and bh=1296 it is
			// 1920-312-777=831.
			int vtop = metrics.heightPixels - ((metrics.heightPixels - bannerLayoutHeight) / 2) - ((int) (bannerLayoutHeight * 0.6));
			// The left margin matches the banner's left edge when the dialog spans the full screen
			// width; the video is as wide as the banner and 40 percent as tall.
			int vleft = ((metrics.widthPixels - bannerLayoutWidth) / 2);
			int vright = ((metrics.widthPixels - bannerLayoutWidth) / 2);
			int vbottom = 0;
			rllpVideo.setMargins(vleft, vtop, vright, vbottom);
			rlDialog.addView(ivVideo, rllpVideo);
			Uri video = Uri.parse(rdo.item.videoUrl);
			ivVideo.setVideoURI(video);
			ivVideo.start();
			// AdVideoView gets the playing VideoView and the ad result and supplies the mute
			// button added below.
			AdVideoView adVideoView = new AdVideoView(getContext());
			adVideoView.setPlayVideoURL(ivVideo, rdo);

            /*
             * 放上靜音按鈕
             */
			RelativeLayout.LayoutParams rllpMute = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.13), (int) (bannerLayoutWidth * 0.13));
			// Mute button is inset by 3 percent of the banner width from the video's top-left
			// corner and is 13 percent of the banner width square.
			int mtop = vtop + ((int) (bannerLayoutWidth * 0.03));
			int mleft = vleft + ((int) (bannerLayoutWidth * 0.03));
			int mright = vright;
			int mbottom = 0;
			rllpMute.setMargins(mleft, mtop, mright, mbottom);
			rlDialog.addView(adVideoView.setMutButton(), rllpMute);
            /*
             * 放上廠商icon
             */
			View vFactoryIcon = getFactoryIcon(rdo.item, adBanner);// iconDisplay start...
			if (vFactoryIcon != null) {
				RelativeLayout.LayoutParams rllpIcon = null;
				rllpIcon = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.06), (int) (bannerLayoutWidth * 0.06));
				rllpIcon.addRule(RelativeLayout.ALIGN_RIGHT, adBanner.getId());
				rllpIcon.addRule(RelativeLayout.ALIGN_BOTTOM, adBanner.getId());
				rlDialog.addView(vFactoryIcon, rllpIcon);
			}


            /*
             * 放上左右按鈕
             */
			if (vLeft != null) {
				RelativeLayout.LayoutParams rllpLeft = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.4), (int) (bannerLayoutHeight * 0.12));
				// Buttons sit 80 percent down the banner (bottom minus 0.2bh). The left button
				// starts at the banner's right edge minus 0.93bw, which is 0.07bw in from its
				// left; with W=1080 and bw=864 that gives 972-803=169.
				int vLtop = metrics.heightPixels - ((metrics.heightPixels - bannerLayoutHeight) / 2) - ((int) (bannerLayoutHeight * 0.2));
				int vLleft = metrics.widthPixels - ((metrics.widthPixels - bannerLayoutWidth) / 2) - ((int) (bannerLayoutWidth * 0.93));
				int vLright = 0;
				int vLbottom = 0;
				rllpLeft.setMargins(vLleft, vLtop, vLright, vLbottom);
				rlDialog.addView(vLeft, rllpLeft);
			}
			if (vRight != null) {
				RelativeLayout.LayoutParams rllpRight = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.4), (int) (bannerLayoutHeight * 0.12));
				int RLtop = metrics.heightPixels - ((metrics.heightPixels - bannerLayoutHeight) / 2) - ((int) (bannerLayoutHeight * 0.2));
				// The right button starts at the banner's right edge minus 0.46bw; with W=1080 and
				// bw=864 that gives 972-397=575, so both 40-percent-wide buttons fit side by side.
				int RLleft = metrics.widthPixels - ((metrics.widthPixels - bannerLayoutWidth) / 2) - ((int) (bannerLayoutWidth * 0.46));
				int RLright = 0;
				int RLbottom = 0;
				rllpRight.setMargins(RLleft, RLtop, RLright, RLbottom);
				rlDialog.addView(vRight, rllpRight);
			}
			//添加關閉btn
			RelativeLayout.LayoutParams rllpCancel = new RelativeLayout.LayoutParams(
					(int) (bannerLayoutWidth * 0.12), (int) (bannerLayoutWidth * 0.12));
			rllpCancel.addRule(RelativeLayout.ALIGN_LEFT, adBanner.getId());
			rllpCancel.addRule(RelativeLayout.ALIGN_TOP, adBanner.getId());
			ImageView ivCancel = new ImageView(getContext());
			loadBitmapFromSrc(ivCancel, AdImage.dialogClose());
			rlDialog.addView(ivCancel, rllpCancel);


			//添加 Dialog
			customDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
			Window window = customDialog.getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			window.setGravity(Gravity.CENTER);
			window.setBackgroundDrawable(new ColorDrawable());
			ivCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mAdInterstitialListener != null) {
						mAdInterstitialListener.onCloseFullAd();
					}
					// The running flag is set false here, on the video ad's close.
					running = false;
					customDialog.dismiss();
				}
			});
			customDialog.setContentView(rlDialog);
			customDialog.show();
			setFeebackTrack(1, rdo.item.impTarck);//impTarck
			setFeebackTrack(2, "");//DMP-Imp
			velvozoDMP_URL(1);
			setThirdPartyTrackUrl();
		}
	}
	/**
	 * Builds the WebView for the HTML ad type, with JavaScript and DOM storage on and wide
	 * viewport with overview mode, so the markup scales to the view.
	 */
	private View buildFullWebViewAd(){
		//Init webView
		WebView wv = new WebView(this.getContext());
		wv.setBackgroundColor(Color.TRANSPARENT);
		wv.setVerticalScrollBarEnabled(false);
		wv.setHorizontalScrollBarEnabled(false);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setDomStorageEnabled(true);
		wv.getSettings().setDisplayZoomControls(false);
		if (this.outputDebugInfo) {
			WebView.setWebContentsDebuggingEnabled(true);//Debug
		}
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.setWebViewClient(new WebViewClient(){//Should Override URL Loading.....
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				if(rdo.item.bannerType == 4){
					if(rdo.item.clickMarco.equals("0")){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rdo.item.bannerUrl));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						// With the component and selector cleared, the intent resolves only
						// through its action, category and data.
						intent.setComponent(null);
						intent.setSelector(null);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getContext().startActivity(intent);
						setAdClick();
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						customDialog.dismiss();
					}
					else{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getContext().startActivity(intent);
						setAdClick();
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						customDialog.dismiss();
					}
					if(mAdInterstitialListener != null){
						mAdInterstitialListener.onClickToFullAd();
					}
				}
				return true;
			}
		});
		//Load html Text....
		if(rdo.item.bannerType == 4){
			String startTag = "<html>";
			String head = "<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />"
                    + "  <style> body{ padding: 0; margin: 0; }  </style>" + 	"</head><body>";
			String htmlText = rdo.item.bannerImage;
			String closedTag = "</body></html>";
			String changeFontHtml = startTag + head + htmlText + closedTag;
			wv.loadDataWithBaseURL(null, changeFontHtml, "text/html; charset=utf-8", "UTF-8", null);
		}
		// View ID 1 is what the icon and close-button rules in setFullBannerAd anchor to.
		wv.setId(1);
		return wv;
	}
	
	/**
	 * Must follow onSuccessToFullAd, since it reads rdo and, for types 5 and 6, bitmapList by
	 * index. For type 4, init(Activity) must have run: check_init throws otherwise, and mActivity
	 * is needed to lock portrait.
	 */
	public void show(){
		View vBanner = null;
		View vLeft = null;
		View vRight = null;
		if(rdo.item.bannerType == 4){
			vBanner = buildFullWebViewAd();
			setFullBannerAd(vBanner);
			setActiveViewLog();

			check_init();
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if(rdo.item.bannerType == 5){//圖片廣告
			// A GIF banner is built from the URL stored by setAd; otherwise bitmap 0 from
			// DownloadTask is used.
			if(rdo.item.bannerImage.toLowerCase().contains(".gif")){//Gif
				vBanner = buildTypeGifView(adGifImageUrl);
			}
			else vBanner = buildTypeImageView(bitmapList.get(0));
			setFullBannerAd(vBanner);
			setActiveViewLog();
		}
		else if(rdo.item.bannerType == 6){
			if(rdo.item.bannerImage.toLowerCase().contains(".gif")){//Gif
				vBanner = buildTypeGifView(adGifImageUrl);
				vLeft = buildLeftImageView(bitmapList.get(1));
				vRight = buildRightImageView(bitmapList.get(2));
			}
			else {
				vBanner = buildTypeImageView(bitmapList.get(0));
				vLeft = buildLeftImageView(bitmapList.get(1));
				vRight = buildRightImageView(bitmapList.get(2));
			}
			setFullVideoAd(vBanner, vLeft, vRight);
		}
	}
	
	
	/**
	 * The GifImageView is returned at once and filled later: GifDataDownloader fetches the bytes
	 * in the background, and the animation starts in onPostExecute. The frame callback returns
	 * each frame unchanged, and the stop callback does nothing.
	 */
	private View buildTypeGifView(String gifImageUrl){
		final GifImageView gifImageView = new GifImageView(getContext());
		gifImageView.setOnFrameAvailable(new OnFrameAvailable(){
			@Override
			public Bitmap onFrameAvailable(Bitmap bitmap) {
				return bitmap;
			}
		});
		 
		gifImageView.setOnAnimationStop(new OnAnimationStop() {
			@Override
			public void onAnimationStop() {}
		});
		new GifDataDownloader() {
			@Override
			protected void onPostExecute(final byte[] bytes) {
				gifImageView.setBytes(bytes);
				gifImageView.startAnimation();
			}
		}.execute(gifImageUrl);
		
		gifImageView.setId(1);
		gifImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens bannerUrl only when bannerUrlType is "2" and the URL is not the literal
				// text "null"; the click trackers fire on every tap either way.
				if(rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2") && !rdo.item.bannerUrl.equals("null")){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rdo.item.bannerUrl));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(intent);
					customDialog.dismiss();
				}
				setAdClick();
			}
		});
		
		gifImageView.setScaleType(ScaleType.FIT_XY);
		return gifImageView;
	}
	
	/**
	 * Still-image banner with view ID 1. A tap opens bannerUrl under the same "2" and "null"
	 * checks as the GIF view; onClickToFullAd fires only when bannerUrlType is "2", and the
	 * trackers fire on every tap.
	 */
	private View buildTypeImageView(Bitmap bitmap){
		ImageView iv;
		iv = new ImageView(getContext());
		iv.setImageBitmap(bitmap);
		iv.setId(1);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")){
					if(!rdo.item.bannerUrl.equals("null")){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rdo.item.bannerUrl));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getContext().startActivity(intent);
						customDialog.dismiss();
					}	
					if(mAdInterstitialListener != null){
						mAdInterstitialListener.onClickToFullAd();
					}
				}
				setAdClick();
			}
		});
		iv.setScaleType(ScaleType.FIT_XY);
		return iv;
	}
	
	/**
	 * Left button for type 6 with view ID 2; it follows the banner's click rules but opens
	 * leftUrl.
	 */
	private View buildLeftImageView(Bitmap bitmap){
		ImageView iv = new ImageView(getContext());
		iv.setImageBitmap(bitmap);
		iv.setId(2);
		iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")){
					if(!rdo.item.leftUrl.equals("null")){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rdo.item.leftUrl));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getContext().startActivity(intent);
						customDialog.dismiss();
					}			
					if(mAdInterstitialListener != null){
						mAdInterstitialListener.onClickToFullAd();
					}
				}
				setAdClick();
			}
		});
		iv.setScaleType(ScaleType.FIT_XY);
		return iv;
	}
	
	/**
	 * Right button for type 6 with view ID 3; it opens rightUrl under the same rules.
	 */
	private View buildRightImageView(Bitmap bitmap){
		ImageView iv = new ImageView(getContext());
		iv.setImageBitmap(bitmap);
		iv.setId(3);
		iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")){
					if(!rdo.item.rightUrl.equals("null")){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rdo.item.rightUrl));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getContext().startActivity(intent);
						customDialog.dismiss();
					}	
					if(mAdInterstitialListener != null){
						mAdInterstitialListener.onClickToFullAd();
					}
				}
				setAdClick();
			}
		});
		iv.setScaleType(ScaleType.FIT_XY);
		return iv;
	}
	

	
	
	/**
	 * Always returns an ImageView. With iconDisplay "1", an empty icon string loads the bundled
	 * logo and any other value is downloaded into it; otherwise the view stays empty but is still
	 * added and clickable. A tap opens a fixed site.
	 */
	private View getFactoryIcon(WebServiceDO.ItemDO Item, View v){
		ImageView ivFactoryIcon = new ImageView(getContext());
		if (Item.iconDisplay.equals("1")) {
			if (Item.icon.equals("")) {
				loadBitmapFromSrc(ivFactoryIcon, AdImage.mfLogo());
			} else {
				downloadAndDisplayImage(Item.icon, ivFactoryIcon);
			}
		}
		ivFactoryIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.adcompany.example"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			}
		});
		return ivFactoryIcon;
	}
	
	/**
	 * Sends one tracking request through AdManage.feebackURL, tagged with the advertising ID and
	 * zone; an empty URL sends nothing.
	 */
	private void onTrackurl(String url) {
		AdManage.feebackURL feeback = new AdManage.feebackURL();
		feeback.setAdid(Andid);//頁面輸入之參數
		feeback.setZoneId(String.valueOf(Zone));//頁面輸入之參數
		if(url.length() == 0 || url.length() < 1){
			//無URL

		}
		else{
			feeback.execute(url);
		}
	}
	/**
	 * The type picks the URL: 1 appends "&d=2" to the given one, 2 and 3 build DMP view and click
	 * URLs, 4 builds the active-view URL, 5 appends request context to an error URL, and any other
	 * type sends the URL unchanged. The ad's p value has its colons turned into commas, so "12:34"
	 * is sent as "12,34".
	 */
	private void setFeebackTrack(int type, String url){
		DeviceInfo deviceInfo = new DeviceInfo();
		String strOSVersion = android.os.Build.VERSION.RELEASE;
		String strBrand = android.os.Build.BRAND;
		if(type == 1){
			url = url + "&d=2";
		}
		else if(type == 2){//DMP-Imp
			url = MessageFormat.format("https://dmp.dmpservice.example/dmpreceiver/viewreceiver?DMP_SR=adnetwork&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", rdo.item.p.replace(":", ","),Andid,"0,0",strBrand,strOSVersion,deviceInfo.getNetWork(getContext()),deviceInfo.getConnectionPara(getContext()).strTcn);
		}
		else if(type == 3){//DMP-Click
			url = MessageFormat.format("https://dmp.dmpservice.example/dmpreceiver/clickreceiver?DMP_SR=adnetwork&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}", rdo.item.p.replace(":", ","),Andid,"0,0",strBrand,strOSVersion,deviceInfo.getNetWork(getContext()),deviceInfo.getConnectionPara(getContext()).strTcn);
		}
		else if(type == 4){//ActvityView
			url = MessageFormat.format("https://ad.adserver.example/adserver/av?p={0}&type=1", rdo.item.p);
		}
		else if(type == 5){
			// For Zone 12 this appends "&z=12&anid=<id>&" followed by DeviceInfo's appID field,
			// "&sdk=2.0.1&" and its osVer field, each as DeviceInfo returns it.
			url = url + "&z=" + Zone + "&anid=" +Andid + "&" + deviceInfo.getConnectionPara(getContext()).appID + "&sdk=" + "2.0.1" + "&" + deviceInfo.getConnectionPara(getContext()).osVer;
		}
			
		onTrackurl(url);
	}
	
	/**
	 * Loads the bitmap off the UI thread and sets it on the view; a null result, from an empty URL
	 * or a failed load, leaves the view as it was.
	 */
	private void downloadAndDisplayImage(String url, final ImageView imageView){
		AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected Bitmap doInBackground(String... params) {
				if(url.length() == 0 || url.length() < 1){
					//無URL
					return null;
				}
				else{
					return loadImage(url);
				}
			}
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null) {
					return;
				}else{
					imageView.setImageBitmap(bitmap);
				}
			}
		};
		task.execute();
	}
	/**
	 * Any exception is logged and gives null; decodeStream can also give null for data it cannot
	 * decode.
	 */
	private static Bitmap loadImage(String url) {
		try{
			if(url.length() == 0 || url.length() < 1){
				//無URL
				return null;
			}
			else{
				URL imgurl=new URL(url);
				HttpURLConnection connection =
						(HttpURLConnection) imgurl.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				return BitmapFactory.decodeStream(input);
			}
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}
	

	
	/**
	 * Downloads the URLs it is given as bitmaps, for image ads and the three type 6 images, and
	 * reports success only when every URL yielded a bitmap.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, List<Bitmap> > {

		String errorURL;
		int count;
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected List<Bitmap> doInBackground(String... urls) {
			// Downloads in argument order, so indexes 0, 1 and 2 map to banner, left and right. An
			// empty URL stops early and returns what has been fetched so far. An IOException stops
			// the loop and reports the stack trace; onPostExecute fails a partial list.
			count = urls.length;
			HttpURLConnection connection = null;
			List<Bitmap> bitmaps = new ArrayList<Bitmap>();
			for (int i = 0; i < count; i++) {
				try {
					if(urls[i].length() == 0 || urls[i].length() < 1){
						//無URL
						return bitmaps;
					}
					else{
						URL currentURL = new URL(urls[i]);
						connection = (HttpURLConnection) currentURL.openConnection();
						connection.setDoInput(true);
						connection.connect();
						InputStream input = connection.getInputStream();
						Bitmap bitmap = BitmapFactory.decodeStream(input);
						bitmaps.add(bitmap);
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Error URL with errorType 2, kept for onPostExecute to send when the list
					// comes back short.
					errorURL = MessageFormat.format( "https://t.adserver.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","),"2");
					AdManage admanage = new AdManage();
					if(String.valueOf(Zone).length()<1){
						Zone = 0;
					}
					// An empty advertising ID is sent as "0".
					if(Andid.length()<1){
						Andid = "0";
					}
					// The full stack trace is written to a string and sent with the zone and
					// advertising ID through sendException.
					CharArrayWriter cw = new CharArrayWriter();
					PrintWriter w = new PrintWriter(cw);
					e.printStackTrace(w);
					w.close();
					String exceptionText = cw.toString();
					admanage.sendException(String.valueOf(Zone), Andid, exceptionText);
					if (connection != null) {
						connection.disconnect();
					}
					break;
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
			return bitmaps;
		}
		@Override
		protected void onPostExecute(List<Bitmap> result) {
			// A list shorter than the URLs fails, as show() reads each of them by index.
			if(result.size() < count){
				setFeebackTrack(5,errorURL);
				if(mAdInterstitialListener!=null){
					mAdInterstitialListener.onFailToFullAd();
				}
			}
			else{
				bitmapList = result;
				if(mAdInterstitialListener != null){
					mAdInterstitialListener.onSuccessToFullAd();
				}
			}
		}
	}
	
	
	/**
	 * Sets a bitmap already in memory, such as the bundled close and logo images, on the view.
	 */
	private void loadBitmapFromSrc(ImageView iv, Bitmap imageCode) {
		iv.setImageBitmap(imageCode);
	}
	
	public void setOnAdInterstitialListener(AdInterstitialListener Linstener){
		mAdInterstitialListener=Linstener;
	}

	
	/**
	 * If the dialog is showing, it tears down wvDialog when set and dismisses the dialog; no
	 * listener callback is made.
	 */
	public void pauseAd(){
		if(customDialog != null && customDialog.isShowing()){
			if(wvDialog != null){
				wvDialog.loadUrl("about:blank");
				wvDialog.setWebViewClient(null);
				wvDialog.onPause();
				wvDialog.stopLoading();
				wvDialog.destroy();
			}
			customDialog.dismiss();
		}
	}	
	
	/**
	 * Keeps the first 35 characters of vTrack and appends "id=" with p and the zone, the duration,
	 * and an empty track value; a vTrack shorter than 35 characters makes substring throw.
	 */
	private String getVideoFullAdVtrack(String vTrack, String p, String duration){
		String vUrl;
		vUrl = vTrack.substring(0, 35);
		return vUrl + "id="+p+"-"+Zone+"&duration="+duration+"&track=";
	}
	
	
	
	/**
	 * Returns null instead of throwing when the string is not a valid URL.
	 */
	protected URL stringToURL(String urlString) {
		try {
			return new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Checks that the GIF URL answers: only HTTP 200 reports success. An empty URL returns 0, and
	 * an IOException keeps -1 after sending an exception report, so both end in onFailToFullAd.
	 */
	private class httpStatusCode extends AsyncTask<String, Integer, Integer> {
		@Override
		protected void onPreExecute() {}
		@Override
		protected Integer doInBackground(String... urls) {
			HttpURLConnection connection = null;
			int statusCode = -1;
			try {
				if(urls[0].length() == 0 || urls[0].length() < 1){
					//無URL
					return 0;
				}
				else{
					URL url = new URL(urls[0]);
					connection = (HttpURLConnection) url.openConnection();
					connection.setDoInput(true);
					connection.connect();
					statusCode = connection.getResponseCode();
				}
			} catch (IOException e) {
				e.printStackTrace();
				AdManage admanage = new AdManage();
				if(String.valueOf(Zone).length()<1){
					Zone = 0;
				}
				if(Andid.length()<1){
					Andid = "0";
				}
				CharArrayWriter cw = new CharArrayWriter();
				PrintWriter w = new PrintWriter(cw);
				e.printStackTrace(w);
				w.close();
				String exceptionText = cw.toString();
				admanage.sendException(String.valueOf(Zone), Andid, exceptionText);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return statusCode;
		}
		@Override
		protected void onPostExecute(Integer result) {
			if(result == HttpURLConnection.HTTP_OK){//OK
				if(mAdInterstitialListener != null){
					mAdInterstitialListener.onSuccessToFullAd();
				}
			}
			else{
				if(mAdInterstitialListener != null){
					mAdInterstitialListener.onFailToFullAd();
				}
			}
		}
	}
	
	/**
	 * Set false when the video ad's close button is tapped.
	 */
	boolean running = false;
	/**
	 * Click tracking: the DMP click URL, the SDK DMP click URL, then every stored third-party
	 * click URL.
	 */
	private void setAdClick(){
		setFeebackTrack(3,"");//DMP Click Trakc
		velvozoDMP_URL(2);
		setThirdPatryClickTrackUrl();
	}
	/**
	 * Posts the active-view tracker 1000 ms after the ad is shown, on a Handler bound to the
	 * calling thread's looper; it still fires if the dialog closes within that second.
	 */
	private void setActiveViewLog(){
		Handler handler1 = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				setFeebackTrack(4,"");//ActiveView Trakc
			}
		};
		handler1.postDelayed(runnable,1000);
	}
	/**
	 * Builds the SDK DMP URL, with 1 for an impression and any other value for a click. The
	 * parameter string is the same for both, and only the track_type differs.
	 */
	private void velvozoDMP_URL(int type){//Type => 1:Imp  2:Click
		DeviceInfo di = new DeviceInfo();
		String dmpType = "&DMP_TYPE=APP";
		String pInfo = "&p="+ rdo.item.p.replace(":", ",");
		String adid = "&adid="+Andid;
		// Drops the first four characters of each DeviceInfo lat and lng value, which
		// getConnParameter sends whole; a value shorter than four characters makes substring
		// throw.
		String gl = "&gl="+di.getConnectionPara(getContext()).lat.substring(4)+","+di.getConnectionPara(getContext()).lng.substring(4);
		String os = "&os=Android";
		String appid = "&"+di.getConnectionPara(getContext()).appID;
		String sdk = "&sdk=2.0.1";
		String brand = "&brand="+android.os.Build.BRAND;
		String release = "&release="+android.os.Build.VERSION.RELEASE;
		String nt="&nt="+di.getNetWork(getContext());
		String tcn="&"+di.getConnectionPara(getContext()).strTcn;
		String combination = String.format("%s%s%s%s%s%s%s%s%s%s%s",dmpType,pInfo,adid,gl,os,appid,sdk,brand,release,nt,tcn);
		if(type == 1){
			//impression
			String impUrl = "https://t.adserver.example/dmp/sdk?track_type=imp" + combination;
			onTrackurl(impUrl);
		}
		else{
			//click
			String clickUrl = "https://t.adserver.example/dmp/sdk?track_type=click" + combination;
			onTrackurl(clickUrl);
		}
	
	}

	/**
	 * Builds the extra query parameters for one measurement vendor's impression URLs: OS group,
	 * tablet or phone group, device ID, platform, SDK version, OS version and a Unix timestamp in
	 * seconds. A null Andid falls back to ANDROID_ID with uoo=1; otherwise the advertising ID is
	 * sent with uoo=0.
	 */
	private String nielsenParameter(){
		String c7 = "&c7=osgrp,ANDROID";
		String c8;
		Boolean isTablet = AdManage.isTabletDevice(getContext());
		if(isTablet){
			c8 = "&c8=devgrp,TAB";
		}else{
			c8 = "&c8=devgrp,PHN";
		}
		String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
		String c9;
		String uoo;
		if(Andid == null){
			c9 = "&c9=devid,"+android_id;
			uoo = "&uoo=1";
		}else{
			c9 = "&c9=devid,"+Andid;
			uoo = "&uoo=0";
		}
		String c10 = "&c10=plt,MBL";
		String c12 = "&c12=apv,"+"2.0.1";
		String c14 = "&c14=osver,"+android.os.Build.VERSION.RELEASE;
		Long tsLong = System.currentTimeMillis()/1000;
		String ts = tsLong.toString();
		String r = "&r="+ts;
		return String.format("%s%s%s%s%s%s%s%s",c7,c8,c9,c10,c12,c14,uoo,r);
	}
	
	/**
	 * When thirdPartyTrack is "1", fetches the ad's third-party tracker list. The response is
	 * parsed twice: impression URLs are sent at once, and click URLs are stored for setAdClick.
	 */
	private void setThirdPartyTrackUrl(){
		// The click trackers kept are the shown ad's alone.
		clickTrackUrlArray.clear();
		AdManage.webserviceConnect admanage= new AdManage.webserviceConnect(this.getContext());
		admanage.setOnAdManageLoaded(new AdManageListener() {
			@Override
			public void getJsonObj(String requestResult) {
				getThirdPartyImp(AdManage.parserThirdParty(requestResult));
				getThirdPartyClick(AdManage.parserThirdParty(requestResult));
        	}
			@Override
			public void getOnRequestErrorURL(String url) {
			}
		});
		
		if(rdo.item.thirdPartyTrack.equals("1")){
			String tUrl = rdo.item.thirdPartyTrackUrl;
			if(tUrl.length() == 0 || tUrl.length() < 1){
				//無URL
			}
			else{
				admanage.execute(tUrl);
			}
			
		}
	}
	/**
	 * URLs that contain the measurement domain searched for get the extra parameters only when the
	 * text before it is one of the two exact prefixes; with any other prefix sendTrack stays empty
	 * and nothing is sent. URLs without the domain are sent unchanged.
	 */
	private void getThirdPartyImp(WebServiceDO.thirdPartyItem parseResult) {
		if(parseResult != null){
			WebServiceDO.thirdPartyItem tpItem = parseResult;
    		for(int i = 0; i < tpItem.imp.size(); i++){
    			if(tpItem.imp.get(i).length() == 0 || tpItem.imp.get(i).length() < 1){
					//無URL
				}
				else{
        		String url = tpItem.imp.get(i);
				String sendTrack = "";
				int searchBeginIndex = url.indexOf(".imrworldwide.com");
				//兩種 現有2種網址，URL開頭不同分辨
				if(searchBeginIndex != -1){
					if(url.substring(0, searchBeginIndex).equals("https://secure-cert")){
						sendTrack = url + nielsenParameter();
					}
					else if(url.substring(0, searchBeginIndex).equals("https://secure-gl")){
						sendTrack = url + nielsenParameter();
					}
				}
				else{
					sendTrack = url + "";
				}
				if(sendTrack.length() == 0 || sendTrack.length() < 1){
					//無URL
				}
				else{
					onTrackurl(sendTrack);
				}
				}
    		}
		}
	}
	
	//3rd click track
	private void getThirdPartyClick(WebServiceDO.thirdPartyItem parseResult) {
		if(parseResult != null){
			WebServiceDO.thirdPartyItem tpItem = parseResult;
    		for(int i = 0; i < tpItem.click.size(); i++){
    			if(tpItem.click.get(i).length() == 0 || tpItem.click.get(i).length() < 1){
					//無URL
				}
				else{
					String url = tpItem.click.get(i);
					// Click URLs are kept in this field; setThirdPartyTrackUrl clears it for each
					// ad shown.
					clickTrackUrlArray.add(url);
				}
    		}
		}
	}
	
	/**
	 * Sends every stored click URL on each click, so repeated taps send them again.
	 */
	private void setThirdPatryClickTrackUrl(){
		if(clickTrackUrlArray != null){
			for(int i = 0; i < clickTrackUrlArray.size(); i++){
				if(clickTrackUrlArray.get(i).length() == 0 || clickTrackUrlArray.get(i).length() < 1){
					//無URL
				}
				else{
    				onTrackurl(clickTrackUrlArray.get(i));
    			}
    		}
		}
	}
	
}
