/*
 * Loads and displays one full-screen ad at a time inside a RelativeLayout. getFullScreenAd reads
 * the advertising ID in the background, requests an ad for the zone, parses it into rdo and
 * preloads what its banner type needs, then reports success or failure through
 * AdInterstitialListener. After a success the host calls show(), which builds an HTML WebView, an
 * image or GIF view, or a video layout, places it inline or in a translucent Dialog, and then
 * fires the tracking calls. rdo, bitmapList, adGifImageUrl, Andid and Zone carry state from load
 * to show. Failures become type 5 tracks or sendException reports.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.velvozo.ad.AdManage.feebackURL;
import com.velvozo.ad.AdManage.webserviceConnect;
import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdInterstitialListener;
import com.velvozo.ad.Listener.AdManageListener;
import com.velvozo.ad.WebServiceDO.ItemDO;
import com.velvozo.ad.WebServiceDO.ResultDO;
import com.velvozo.ad.WebServiceDO.thirdPartyItem;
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
 * Meant to be driven from a thread with a Looper, in practice the UI thread: setActiveViewLog
 * creates a Handler bound to the calling thread, the AsyncTask callbacks return to the main
 * thread, and all views and dialogs are built in those calls.
 */
public class AdInterstitialView extends RelativeLayout {

	private static final String TAG = "AdInterstitialView";

	/**
	 * When true, logs the raw response JSON and every tracking URL, and turns on WebView contents
	 * debugging, which is a static switch that affects all WebViews in the process.
	 */
	public boolean outputDebugInfo;

	/**
	 * Set only by init. It is used to lock and reset the screen orientation for type 4 ads, so
	 * init must run before show for those ads.
	 */
	private Activity mActivity;

	/**
	 * The last parsed ad response, written by setAd. show, the layout builders, the click handlers
	 * and the type 2, 3 and 4 tracks all read it, so they need a completed load first.
	 */
	private WebServiceDO.ResultDO rdo;

	/**
	 * Built again for each show in dialog mode (interstitial_ad not "0"). It is dismissed by its
	 * close button, by ad clicks when interstitial_ad is "1", and by pauseAd.
	 */
	private Dialog customDialog;

	private List<BasicNameValuePair> lstParams = new ArrayList<BasicNameValuePair>();

	/**
	 * Set in setAd when bannerImage contains ".gif". show passes it to buildTypeGifView, which
	 * downloads the GIF again for display.
	 */
	private String adGifImageUrl;
	private int Width = -2;
	private int Height = -2;
	/**
	 * The advertising ID from getWebAd, or "0" when it could not be read. It is sent with the ad
	 * request, the tracking URLs and the exception reports.
	 */
	private String Andid;
	/**
	 * Written by DownloadTask only when it gets one entry per URL. Entries follow the URL order:
	 * banner first, then the left and right images for type 6.
	 */
	private List<Bitmap> bitmapList;
	private AdInterstitialListener mAdInterstitialListener;
	private WebView wvDialog;
	private String zone;
	/**
	 * A new VideoView is created on each type 6 display rather than reusing an old one.
	 */
	private VideoView ivVideo; 

	private AsyncTask mMyTask;

	/**
	 * The zone ID given to getFullScreenAd. It is sent as z in the ad request and carried into the
	 * tracking and exception reports.
	 */
	private int Zone;

	boolean running = false;

	/**
	 * Third-party click trackers for the ad on screen. getThirdPartyClick fills it after the
	 * third-party request answers, and setThirdPatryClickTrackUrl fires it on each ad click.
	 */
	private ArrayList<String> clickTrackUrlArray = new ArrayList<String>();

	private boolean isInit = false;

	/**
	 * Must be called with the host Activity before show for type 4 ads and before any close or
	 * click handler that changes orientation.
	 */
	public void init(Activity activity) {
		isInit = true;
		mActivity = activity;
	}

	/**
	 * Throws NoInitException when init has not run. show calls it only for type 4, and only after
	 * the ad view has been laid out.
	 */
	private void check_init() throws NoInitException {
		if (isInit == false)
			throw new NoInitException();
	}

	/**
	 * Neither constructor loads anything; the view stays empty until getFullScreenAd and show are
	 * called.
	 */
	public AdInterstitialView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public AdInterstitialView(Context context) {
		super(context);

	}

	/**
	 * Starts an asynchronous load for zone Id. The result arrives only through the listener. The
	 * chain is getWebAd, then requestAd, then setAd, then an image or status task. Views from an
	 * earlier ad are removed first.
	 */
	public void getFullScreenAd(int Id) {
		removeAllViews();
		Zone = Id;
		Width = -2;
		Height = -2;
		// Runs on every load, before the ad request and whatever its outcome.
		postblueKai("firsttime");
		getWebAd();
	}

	/**
	 * Builds the query tail appended after z=. It is an adid pair followed by fourteen DeviceInfo
	 * values, all joined with &. Only adid gets its key here; the other values are inserted
	 * exactly as getConnectionPara returns them. A null Andid gives "adid=0". getConnectionPara is
	 * called once per value, so each value is read afresh.
	 */
	private String getConnParameter(Context context){
		String adID = "";
		if(Andid == null){
			adID = String.format("adid=%s", "0");
		}else{
			adID = String.format("adid=%s", Andid);
		}	

		//  參數
		DeviceInfo di = new DeviceInfo();

		//   緯度
		String lat = di.getConnectionPara(context).lat;
		//    經度
		String lng = di.getConnectionPara(context).lng;
		String strTcn = di.getConnectionPara(context).strTcn;
		// 網路類型
		String net = di.getConnectionPara(context).net;
		// packag name
		String appID = di.getConnectionPara(context).appID;
		// 作業系統
		String osID = di.getConnectionPara(context).osID;
		//   機型
		String deviceID = di.getConnectionPara(context).deviceID;
		String ipsID = di.getConnectionPara(context).ipsID;
		//  版號
		String versionNum = di.getConnectionPara(context).versionNum;
		// 產品廠牌
		String deviceBrand = di.getConnectionPara(context).deviceBrand;
		//   螢幕寬度
		String screenWidth = di.getConnectionPara(context).screenWidth;
		// 螢幕高度
		String screenHigh = di.getConnectionPara(context).screenHigh;
		//      螢幕解析度
		String dip = di.getConnectionPara(context).dpi;
		//   os version
		String osVer = di.getConnectionPara(context).osVer;

		// Fifteen %s slots match the fifteen arguments in order, so adding a value means adding
		// both a slot and an argument.
		return String.format("&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s",adID,lat,lng,net,appID,osID,deviceID,ipsID,versionNum,deviceBrand,screenWidth,screenHigh,dip,strTcn,osVer);
	}

	/**
	 * AdvertisingIdClient blocks and may not be called on the main thread, so the ID is read in
	 * doInBackground. onPostExecute, back on the main thread, stores it and then starts the
	 * request.
	 */
	private void getWebAd(){
		removeAllViews();

		AsyncTask<Void,Void,String> task = new AsyncTask<Void,Void,String>(){	        	
			@Override
			protected String doInBackground(Void... dummy) {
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
				// Any exception above leaves idInfo null, and the NullPointerException from getId
				// is caught. Either way, and for a null ID, the result falls back to "0".
				String advertId = "0";  
				try {  
					advertId = idInfo.getId();  
				} catch (NullPointerException e) {  
					e.printStackTrace();  
				}     
				if(advertId == null){
					advertId = "0";
				} 
				return advertId;  
			}

			@Override
			protected void onPostExecute(String advertId) {  
				// Andid is stored before requestAd, so the request parameters and the later tracks
				// carry this ID.
				Andid = advertId;  
				requestAd();  
			}   
		};
		task.execute();


	}

	/**
	 * Sends the ad request through webserviceConnect and routes the answer. "error" or "error1"
	 * fail the ad. A request error sends a type 5 track with the URL it gives, then fails the ad.
	 * Any other text is parsed by AdManage.parserAd and handed to setAd.
	 */
	private void requestAd() {
		final webserviceConnect admanage = new webserviceConnect(getContext());
		admanage.setOnAdManageLoaded(new AdManageListener() {

			@Override
			public void getJsonObj(String requestResult) {
				if (requestResult.equals("error") || requestResult.equals("error1")) {
					if (mAdInterstitialListener != null) {
						mAdInterstitialListener.onFailToFullAd();
					}
				} else {
					// A null parse result is handled in setAd, which sends an error track and
					// fails the ad.
					setAd(AdManage.parserAd(requestResult));
				}
			}

			@Override
			public void getOnRequestErrorURL(String url) {
				setFeebackTrack(5, url);
				if (mAdInterstitialListener != null) {
					mAdInterstitialListener.onFailToFullAd();
				}
			}
		});

		admanage.setZoneId(String.valueOf(Zone));
		admanage.setAdid(String.valueOf(Andid));

		String para = getConnParameter(getContext());

		// The request is the zone followed by getConnParameter's tail; for zone 12 it starts with
		// z=12&adid= followed by the ID and the device values.
		String requestUrl = "https://ad.adnetwork.example/adserver/app.json?z=" + String.valueOf(Zone) + para;
		if (requestUrl.length() == 0 || requestUrl.length() < 1) {
			String errorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "1");
			setFeebackTrack(5, errorURL);
			if (mAdInterstitialListener != null) {
				mAdInterstitialListener.onFailToFullAd();
			}
		}else {
			admanage.execute(requestUrl);
		}
	}

	/**
	 * Decides what to preload before reporting success. A result of "0" fails. Type 4 succeeds at
	 * once. Type 5 checks a GIF with httpStatusCode or downloads one image. Type 6 downloads three
	 * images. Any other type fails. For type 5 with a mediaType other than "Image", no task starts
	 * and no listener call is made.
	 */
	private void setAd(ResultDO parseResult) {
		if (parseResult != null) {
			rdo = parseResult;

			if (outputDebugInfo) {
				// Logs the static webserviceConnect.jsonValue, not the parsed rdo.
				Log.d(TAG, webserviceConnect.jsonValue);
			}

			if (rdo.result.equals("0")){				
				if (mAdInterstitialListener != null) {
					mAdInterstitialListener.onFailToFullAd();
				}
			}else{
				// default is listed first but applies only to types other than 4, 5 and 6, because
				// the order of labels does not change how a Java switch matches.
				switch (rdo.item.bannerType) {
				default:
					if (mAdInterstitialListener != null) {
						mAdInterstitialListener.onFailToFullAd();
					}
					break;
				// Type 4 needs no preload because its HTML comes inside the response and is loaded
				// into the WebView in show.
				case 4:
					if (mAdInterstitialListener != null) {
						mAdInterstitialListener.onSuccessToFullAd();
					}
					break;
				case 5:
					// A GIF is only checked for an HTTP 200 answer here; its bytes are fetched
					// when show builds the GIF view.
					if(rdo.item.mediaType.equals("Image")){
						if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
							adGifImageUrl = rdo.item.bannerImage;
							mMyTask = new httpStatusCode().execute(adGifImageUrl);
						}else {
							mMyTask = new DownloadTask().execute(rdo.item.bannerImage);
						}
					}
					break;
				// The three URLs are downloaded in this order, so bitmapList index 1 and index 2
				// are the left and right images show expects. For a GIF banner, show does not read
				// index 0.
				case 6:
					if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
						adGifImageUrl = rdo.item.bannerImage;
						String url1 = rdo.item.bannerImage;
						String url2 = rdo.item.leftImage;
						String url3 = rdo.item.rightImage;
						mMyTask = new DownloadTask().execute(url1,url2,url3);
					}else{
						String url1 = rdo.item.bannerImage;
						String url2 = rdo.item.leftImage;
						String url3 = rdo.item.rightImage;
						mMyTask = new DownloadTask().execute(url1,url2,url3);
					}
					break;
				}
			}

		}else {
			String errorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "1");
			setFeebackTrack(5, errorURL);
			if (mAdInterstitialListener != null) {
				mAdInterstitialListener.onFailToFullAd();
			}
		}
	}	

	/**
	 * Places the built ad for types 4 and 5. With interstitial_ad "0" the ad goes straight into
	 * this layout; otherwise it goes into a translucent full-screen Dialog. The impression, DMP,
	 * third-party and postblueKai calls fire once the ad is placed, and in dialog mode only if the
	 * dialog was shown. Other types add nothing.
	 */
	private void setFullBannerAd(final View adBanner){

		try {
			if (rdo.item.bannerType == 4) {
				DisplayMetrics metrics = new DisplayMetrics();
				((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
				// Type 4 uses a fixed 320 by 480 dp box, so at density 2.0 it is 640 by 960
				// pixels.
				float mDensity = metrics.density;
				int ratioWidth = 320;
				int ratioHeight = 480;
				int bannerLayoutWidth = (int) (ratioWidth * mDensity);
				int bannerLayoutHeight = (int) (ratioHeight * mDensity);

				if (rdo.item.interstitial_ad.equals("0")) {
					RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(bannerLayoutWidth, bannerLayoutHeight);
					addView(adBanner, rllp);

					View vFactoryIcon = getFactoryIcon(rdo.item, adBanner);
					if (vFactoryIcon != null) {
						// The factory icon is a square 6% of the banner width, pinned to the
						// banner's bottom-right corner through the banner's ID. The builders set
						// that ID to 1. At 640 px wide the icon is (int)38.4 = 38 px.
						RelativeLayout.LayoutParams rllpIcon = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.06), (int) (bannerLayoutWidth * 0.06));
						rllpIcon.addRule(RelativeLayout.ALIGN_RIGHT, adBanner.getId());
						rllpIcon.addRule(RelativeLayout.ALIGN_BOTTOM, adBanner.getId());
						addView(vFactoryIcon, rllpIcon);
					}

					// 建立點擊佔位
					if (rdo.item.clickMarco.equals("1")) {
						// With clickMarco "1", a plain View with the banner's own layout params is
						// added after the banner, so it sits on top and takes the taps.
						final View clickV = new View(getContext());
						clickV.setOnClickListener(new View.OnClickListener() {				

							@Override
							public void onClick(View view) {
								if (rdo.item.bannerUrlType != null) {
									if (rdo.item.bannerUrlType.equals("2")) {
										onClickAd(rdo.item.bannerUrl);
									}
								}
							}
						});

						int click_Top = 0;
						int click_Left = 0;
						int click_Right = 0;
						int click_Bottom = 0;
						rllp.setMargins(click_Left, click_Top, click_Right, click_Bottom);
						addView(clickV, rllp);
					}
					// The type 2 track ignores its url argument and builds its own URL from rdo,
					// so passing an empty string is enough.
					setFeebackTrack(1, rdo.item.impTarck);
					setFeebackTrack(2, "");
					velvozoDMP_URL(1);
					// This also clears the click trackers of any earlier ad before the new ones
					// arrive.
					this.setThirdPartyTrackUrl();
					this.postblueKai(rdo.item.bluekaiValue);
				} else {
					RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(bannerLayoutWidth, bannerLayoutHeight);
					rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

					final RelativeLayout rlDialog = new RelativeLayout(getContext());
					// The overlay is black with alpha 0x9f, which is 159 of 255 or about 62%
					// opacity, behind the centred banner.
					rlDialog.setBackgroundColor(Color.parseColor("#9f000000"));
					rlDialog.addView(adBanner, rllp);


					View vFactoryIcon = getFactoryIcon(rdo.item, adBanner);
					if (vFactoryIcon != null) {
						RelativeLayout.LayoutParams rllpIcon = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.06), (int) (bannerLayoutWidth * 0.06));
						rllpIcon.addRule(RelativeLayout.ALIGN_RIGHT, adBanner.getId());
						rllpIcon.addRule(RelativeLayout.ALIGN_BOTTOM, adBanner.getId());
						rlDialog.addView(vFactoryIcon, rllpIcon);
					}

					// 建立點擊佔位
					if (rdo.item.clickMarco.equals("1")) {
						final View clickV = new View(getContext());
						clickV.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								if (rdo.item.bannerUrlType != null) {
									if (rdo.item.bannerUrlType.equals("2")) {
										onClickAd(rdo.item.bannerUrl);
									}
								}
								// After the click the dialog closes, and rlDialog is removed from
								// the dialog's content view.
								customDialog.dismiss();
								((ViewGroup) rlDialog.getParent()).removeView(rlDialog);
							}
						});

						int click_Top = 0;
						int click_Left = 0;
						int click_Right = 0;
						int click_Bottom = 0;
						rllp.setMargins(click_Left, click_Top, click_Right, click_Bottom);
						rlDialog.addView(clickV, rllp);
					}

					// The close button is a square 12% of the banner width at the banner's
					// top-left corner; at 640 px wide it is 76 px.
					RelativeLayout.LayoutParams rllpCancel = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.12), (int) (bannerLayoutWidth * 0.12));
					rllpCancel.addRule(RelativeLayout.ALIGN_LEFT, adBanner.getId());
					rllpCancel.addRule(RelativeLayout.ALIGN_TOP, adBanner.getId());
					ImageView ivCancel = new ImageView(getContext());
					loadBitmapFromSrc(ivCancel, AdImage.dialogClose());
					rlDialog.addView(ivCancel, rllpCancel);

					ivCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Undoes the portrait lock that show applies for type 4 before the
							// listener is told the ad closed.
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
							if (mAdInterstitialListener != null) {
								mAdInterstitialListener.onCloseFullAd();
							}
							customDialog.dismiss();
							((ViewGroup) rlDialog.getParent()).removeView(rlDialog);
						}
					});

					customDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
					customDialog.setContentView(rlDialog);
					// The back key closes the ad as the close button does.
					customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							ivCancel.performClick();
						}
					});

					// getContext() must be an Activity here, or the cast throws. The dialog is
					// shown, and the tracks fire, only while that Activity is not finishing. An
					// invalid window token from show() lands in the catch below.
					if (getContext() != null && !((Activity) getContext()).isFinishing()) {
						customDialog.show();
						setFeebackTrack(1, rdo.item.impTarck);
						setFeebackTrack(2, "");
						velvozoDMP_URL(1);
						this.setThirdPartyTrackUrl();
						this.postblueKai(rdo.item.bluekaiValue);
					}
				}
			} else if (rdo.item.bannerType == 5) {
				// Fits a 320:480 box into 80% of the shorter screen side. On a 1080x1920 portrait
				// screen the box is 864 wide and 864*480/320 = 1296 tall. On 1920x1080 landscape
				// it is 1080*0.8 = 864 tall and 864*320/480 = 576 wide. A square screen matches
				// neither branch, so both sizes stay 0.
				int bannerLayoutWidth = 0;
				int bannerLayoutHeight = 0;
				double bannerTimes = 0.8;
				int ratioWidth = 320;
				int ratioHeight = 480;

				DisplayMetrics metrics = new DisplayMetrics();
				((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
				if (metrics.widthPixels > metrics.heightPixels) {
					bannerLayoutWidth = (int) (metrics.heightPixels * bannerTimes) * ratioWidth / ratioHeight;
					bannerLayoutHeight = (int) (metrics.heightPixels * bannerTimes);
				} else {
					if (metrics.widthPixels < metrics.heightPixels) {
						bannerLayoutWidth = (int) (metrics.widthPixels * bannerTimes);
						bannerLayoutHeight = (int) (metrics.widthPixels * bannerTimes) * ratioHeight / ratioWidth;
					}
				}

				// The inline type 5 layout has no click overlay and no close button; taps go to
				// the image view's own listener.
				if (rdo.item.interstitial_ad.equals("0")) {
					RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(bannerLayoutWidth, bannerLayoutHeight);
					addView(adBanner, rllp);

					View vFactoryIcon = getFactoryIcon(rdo.item, adBanner);
					if (vFactoryIcon != null) {
						RelativeLayout.LayoutParams rllpIcon = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.06), (int) (bannerLayoutWidth * 0.06));
						rllpIcon.addRule(RelativeLayout.ALIGN_RIGHT, adBanner.getId());
						rllpIcon.addRule(RelativeLayout.ALIGN_BOTTOM, adBanner.getId());
						addView(vFactoryIcon, rllpIcon);
					}
					setFeebackTrack(1, rdo.item.impTarck);
					setFeebackTrack(2, "");
					velvozoDMP_URL(1);
					this.setThirdPartyTrackUrl();
					this.postblueKai(rdo.item.bluekaiValue);
				} else {
					RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(bannerLayoutWidth, bannerLayoutHeight);
					rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

					final RelativeLayout rlDialog = new RelativeLayout(getContext());
					rlDialog.setBackgroundColor(Color.parseColor("#9f000000"));
					rlDialog.addView(adBanner, rllp);

					View vFactoryIcon = getFactoryIcon(rdo.item, adBanner);
					if (vFactoryIcon != null) {
						RelativeLayout.LayoutParams rllpIcon = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.06), (int) (bannerLayoutWidth * 0.06));
						rllpIcon.addRule(RelativeLayout.ALIGN_RIGHT, adBanner.getId());
						rllpIcon.addRule(RelativeLayout.ALIGN_BOTTOM, adBanner.getId());
						rlDialog.addView(vFactoryIcon, rllpIcon);
					}

					RelativeLayout.LayoutParams rllpCancel = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.12), (int) (bannerLayoutWidth * 0.12));
					rllpCancel.addRule(RelativeLayout.ALIGN_LEFT, adBanner.getId());
					rllpCancel.addRule(RelativeLayout.ALIGN_TOP, adBanner.getId());
					ImageView ivCancel = new ImageView(getContext());
					loadBitmapFromSrc(ivCancel, AdImage.dialogClose());
					rlDialog.addView(ivCancel, rllpCancel);

					customDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
					ivCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mAdInterstitialListener != null) {
								mAdInterstitialListener.onCloseFullAd();
							}
							customDialog.dismiss();
							((ViewGroup) rlDialog.getParent()).removeView(rlDialog);
						}
					});

					customDialog.setContentView(rlDialog);	
					// The same rule as for type 4 applies: the dialog is shown, and the impression
					// tracks fire, only for a live Activity context.
					if (getContext() != null && !((Activity) getContext()).isFinishing()) {
						customDialog.show();
						setFeebackTrack(1, rdo.item.impTarck);
						setFeebackTrack(2, "");
						velvozoDMP_URL(1);
						this.setThirdPartyTrackUrl();
						this.postblueKai(rdo.item.bluekaiValue);
					}
				}
			}
		}catch (WindowManager.BadTokenException e) {
			AdManage adManage = new AdManage();
			String exception = "BadTokenException";
			int line_Number = 1;

			CharArrayWriter cw = new CharArrayWriter();
			PrintWriter w = new PrintWriter(cw);
			e.printStackTrace(w);
			w.close();
			String exceptionText = String.format("%s",cw.toString());
			adManage.sendException(String.valueOf(Zone), Andid, exceptionText, exception);

			String errorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "8");			
			errorURL += "&lineNum="+line_Number+"&exception="+exception;
			setFeebackTrack(5, errorURL);
		}

	}

	/**
	 * Lays out type 6: the banner box, a VideoView over its lower part with a mute button, the
	 * left and right images under the video, the factory icon, and in dialog mode a close button.
	 * Playback starts as soon as the VideoView is added, before any dialog is shown.
	 */
	private void setFullVideoAd(final View adBanner,final View leftBtnImg,final View rightBtnImg){

		try {
			// 影片廣告.
			if (rdo.item.bannerType == 6) {
				// Sizing is the same 80%-of-the-shorter-side 320:480 box as type 5; on 1080x1920
				// it is 864 by 1296.
				int bannerLayoutWidth = 0;
				int bannerLayoutHeight = 0;
				double bannerTimes = 0.8;
				int ratioWidth = 320;
				int ratioHeight = 480;

				DisplayMetrics metrics = new DisplayMetrics();
				((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
				if (metrics.widthPixels > metrics.heightPixels) {
					bannerLayoutWidth = (int) (metrics.heightPixels * bannerTimes) * ratioWidth / ratioHeight;
					bannerLayoutHeight = (int) (metrics.heightPixels * bannerTimes);
				} else {
					if (metrics.widthPixels < metrics.heightPixels) {
						bannerLayoutWidth = (int) (metrics.widthPixels * bannerTimes);
						bannerLayoutHeight = (int) (metrics.widthPixels * bannerTimes) * ratioHeight / ratioWidth;
					}
				}
				final View vLeft = leftBtnImg;
				final View vRight = rightBtnImg;

				if (rdo.item.interstitial_ad.equals("0")) {
					RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(bannerLayoutWidth, bannerLayoutHeight);
					final RelativeLayout rlDialog = new RelativeLayout(getContext());
					rlDialog.setBackgroundColor(Color.parseColor("#ff0000"));
					rlDialog.addView(adBanner, rllp);
					addView(rlDialog,rllp);


					// Inline positions are margins from this layout's top-left corner. The video
					// is the banner width by 40% of its height and starts 3/7 down. For 864x1296
					// that gives vtop = 3888/7 = 555 and a height of 518.
					ivVideo = new VideoView(getContext());
					RelativeLayout.LayoutParams rllpVideo = new RelativeLayout.LayoutParams(bannerLayoutWidth, (int)(bannerLayoutHeight * 0.4));
					int vtop = bannerLayoutHeight * 3/7;
					int vleft = 0;
					int vright = 0;
					int vbottom = 0;
					rllpVideo.setMargins(vleft, vtop, vright, vbottom);

					addView(ivVideo, rllpVideo);

					Uri video = Uri.parse(rdo.item.videoUrl);
					ivVideo.setVideoURI(video);
					ivVideo.start();


					// AdVideoView receives the VideoView and the whole response, and it supplies
					// the mute button added below.
					final AdVideoView adVideoView = new AdVideoView(getContext());
					adVideoView.setPlayVideoURL(ivVideo, rdo);

					// The mute button is a square 13% of the width, inset 3% of the width from the
					// video's top-left corner. For width 864 it is 112 px, placed at left 25 and
					// top 555+25 = 580.
					RelativeLayout.LayoutParams rllpMute = new RelativeLayout.LayoutParams((int)(bannerLayoutWidth * 0.13), (int)(bannerLayoutWidth * 0.13));
					int mtop = vtop + (int)(bannerLayoutWidth * 0.03);
					int mleft = vleft + (int)(bannerLayoutWidth * 0.03);
					int mright = vright;
					int mbottom = 0;
					rllpMute.setMargins(mleft, mtop, mright, mbottom);
					addView(adVideoView.setMutButton(), rllpMute);

					View vFactoryIcon = getFactoryIcon(rdo.item, adBanner);
					if (vFactoryIcon != null) {
						RelativeLayout.LayoutParams rllpIcon = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.06), (int) (bannerLayoutWidth * 0.06));
						rllpIcon.addRule(RelativeLayout.ALIGN_RIGHT, adBanner.getId());
						rllpIcon.addRule(RelativeLayout.ALIGN_BOTTOM, adBanner.getId());
						rlDialog.addView(vFactoryIcon, rllpIcon);
					}

					if (vLeft != null) {
						// Each side image is 40% wide and 12% tall and starts 0.42 of the height
						// below the video top, just under the video, which ends at 0.4. For
						// 864x1296: top 555+544 = 1099 and height 155. The left image starts at
						// 864-803 = 61 and the right one at 864-406 = 458.
						RelativeLayout.LayoutParams rllpLeft = new RelativeLayout.LayoutParams((int)(bannerLayoutWidth * 0.4), (int)(bannerLayoutHeight * 0.12));
						int vLtop = (bannerLayoutHeight * 3/7) + (int)(bannerLayoutHeight * 0.42) ;
						int vLleft = bannerLayoutWidth - (int)(bannerLayoutWidth * 0.93);
						int vLright = 0;
						int vLbottom = 0;
						rllpLeft.setMargins(vLleft, vLtop, vLright, vLbottom);					
						addView(vLeft, rllpLeft);
					}

					if (vRight != null) {
						RelativeLayout.LayoutParams rllpRight = new RelativeLayout.LayoutParams((int)(bannerLayoutWidth * 0.4), (int)(bannerLayoutHeight * 0.12));
						int RLtop = (bannerLayoutHeight * 3/7) + (int)(bannerLayoutHeight * 0.42);
						int RLleft = bannerLayoutWidth - (int)(bannerLayoutWidth * 0.47);
						int RLright = 0;
						int RLbottom = 0;
						rllpRight.setMargins(RLleft, RLtop, RLright, RLbottom);						
						addView(vRight, rllpRight);
					}				

					setFeebackTrack(1, rdo.item.impTarck);
					setFeebackTrack(2, "");
					velvozoDMP_URL(1);
					this.setThirdPartyTrackUrl();
					this.postblueKai(rdo.item.bluekaiValue);
				} else {
					RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(bannerLayoutWidth, bannerLayoutHeight);
					rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

					final RelativeLayout rlDialog = new RelativeLayout(getContext());
					rlDialog.setBackgroundColor(Color.parseColor("#9f000000"));
					rlDialog.addView(adBanner, rllp);


					// In dialog mode the banner is centred by CENTER_IN_PARENT, but the video and
					// buttons use margins from the screen's top-left, so each offset adds half of
					// the spare space. For 1080x1920 and 864x1296 the spare top is (1920-1296)/2 =
					// 312, vtop is 1920-312-777 = 831 (519 below the banner top), and vleft is
					// 108.
					ivVideo = new VideoView(getContext());
					RelativeLayout.LayoutParams rllpVideo = new RelativeLayout.LayoutParams(bannerLayoutWidth, (int)(bannerLayoutHeight * 0.4));
					int vtop = metrics.heightPixels - (metrics.heightPixels-bannerLayoutHeight)/2 - ((int)(bannerLayoutHeight * 0.6));
					int vleft = (metrics.widthPixels - bannerLayoutWidth)/2;
					int vright = (metrics.widthPixels - bannerLayoutWidth)/2;
					int vbottom = 0;
					rllpVideo.setMargins(vleft, vtop, vright, vbottom);			

					rlDialog.addView(ivVideo, rllpVideo);

					Uri video = Uri.parse(rdo.item.videoUrl);
					ivVideo.setVideoURI(video);
					ivVideo.start();

					final AdVideoView adVideoView = new AdVideoView(getContext());
					adVideoView.setPlayVideoURL(ivVideo, rdo);
					RelativeLayout.LayoutParams rllpMute = new RelativeLayout.LayoutParams((int)(bannerLayoutWidth * 0.13), (int)(bannerLayoutWidth * 0.13));
					int mtop = vtop + (int)(bannerLayoutWidth * 0.03);
					int mleft = vleft + (int)(bannerLayoutWidth * 0.03);
					int mright = vright;
					int mbottom = 0;
					rllpMute.setMargins(mleft, mtop, mright, mbottom);
					rlDialog.addView(adVideoView.setMutButton(), rllpMute);

					View vFactoryIcon = getFactoryIcon(rdo.item, adBanner);
					if (vFactoryIcon != null) {
						RelativeLayout.LayoutParams rllpIcon = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.06), (int) (bannerLayoutWidth * 0.06));
						rllpIcon.addRule(RelativeLayout.ALIGN_RIGHT, adBanner.getId());
						rllpIcon.addRule(RelativeLayout.ALIGN_BOTTOM, adBanner.getId());
						rlDialog.addView(vFactoryIcon, rllpIcon);
					}

					if (vLeft != null) {
						RelativeLayout.LayoutParams rllpLeft = new RelativeLayout.LayoutParams((int)(bannerLayoutWidth * 0.4), (int)(bannerLayoutHeight * 0.12));							
						// The side images sit 20% of the banner height above its bottom edge. With
						// the numbers above, the top is 1920-312-259 = 1349, the left image starts
						// at 1080-108-803 = 169, and the right image at 1080-108-397 = 575.
						int vLtop = metrics.heightPixels - (metrics.heightPixels-bannerLayoutHeight)/2 - ((int)(bannerLayoutHeight * 0.2));
						int vLleft = metrics.widthPixels - (metrics.widthPixels-bannerLayoutWidth)/2 - ((int)(bannerLayoutWidth * 0.93));
						int vLright = 0;
						int vLbottom = 0;
						rllpLeft.setMargins(vLleft, vLtop, vLright, vLbottom);					
						rlDialog.addView(vLeft, rllpLeft);
					}

					if (vRight != null) {
						RelativeLayout.LayoutParams rllpRight = new RelativeLayout.LayoutParams((int)(bannerLayoutWidth * 0.4), (int)(bannerLayoutHeight * 0.12));							
						int RLtop = metrics.heightPixels - (metrics.heightPixels-bannerLayoutHeight)/2 - ((int)(bannerLayoutHeight * 0.2));
						int RLleft = metrics.widthPixels - (metrics.widthPixels-bannerLayoutWidth)/2 - ((int)(bannerLayoutWidth * 0.46));
						int RLright = 0;
						int RLbottom = 0;
						rllpRight.setMargins(RLleft, RLtop, RLright, RLbottom);				
						rlDialog.addView(vRight, rllpRight);
					}

					RelativeLayout.LayoutParams rllpCancel = new RelativeLayout.LayoutParams((int)(bannerLayoutWidth * 0.12), (int)(bannerLayoutWidth * 0.12));
					rllpCancel.addRule(RelativeLayout.ALIGN_LEFT, adBanner.getId());
					rllpCancel.addRule(RelativeLayout.ALIGN_TOP, adBanner.getId());
					ImageView ivCancel = new ImageView(getContext());
					loadBitmapFromSrc(ivCancel, AdImage.dialogClose());
					rlDialog.addView(ivCancel, rllpCancel);

					customDialog = new Dialog(getContext(),android.R.style.Theme_Translucent_NoTitleBar);
					ivCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mAdInterstitialListener != null) {
								mAdInterstitialListener.onCloseFullAd();
							}
							running = false;
							customDialog.dismiss();
						}
					});

					customDialog.setContentView(rlDialog);	
					if (getContext() != null && !((Activity) getContext()).isFinishing()) {
						customDialog.show();
						setFeebackTrack(1, rdo.item.impTarck);
						setFeebackTrack(2, "");
						velvozoDMP_URL(1);
						this.setThirdPartyTrackUrl();
						this.postblueKai(rdo.item.bluekaiValue);
					}
				}
			}
		}
		catch (WindowManager.BadTokenException e) {
			AdManage adManage = new AdManage();
			String exception = "BadTokenException";
			int line_Number = 2;

			CharArrayWriter cw = new CharArrayWriter();
			PrintWriter w = new PrintWriter(cw);
			e.printStackTrace(w);
			w.close();
			String exceptionText = String.format("%s",cw.toString());
			adManage.sendException(String.valueOf(Zone), Andid, exceptionText, exception);

			String errorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "8");			
			errorURL += "&lineNum="+line_Number+"&exception="+exception;
			setFeebackTrack(5, errorURL);
		}
	}

	/**
	 * Builds the type 4 view. bannerImage is treated as an HTML fragment and wrapped in a page
	 * with a device-width viewport and zero body margin, then loaded with a null base URL.
	 * JavaScript and DOM storage are on; file access is off.
	 */
	private View buildFullWebViewAd() {
		WebView wv = new WebView(getContext());
		wv.setBackgroundColor(Color.TRANSPARENT);
		wv.setVerticalScrollBarEnabled(false);
		wv.setHorizontalScrollBarEnabled(false);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setDomStorageEnabled(true);
		wv.getSettings().setDisplayZoomControls(false);
		wv.getSettings().setAllowFileAccess(false);
		if (outputDebugInfo) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setLoadWithOverviewMode(true);
		// Every navigation is intercepted and returns true, so the WebView never leaves the ad
		// page; links open outside through onClickAd instead.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// With clickMarco "0", any link opens the configured bannerUrl; otherwise the URL
				// the page tried to load is opened. In both cases the orientation lock is
				// released, and the dialog closes when interstitial_ad is "1".
				if (rdo.item.bannerType == 4) {
					if (rdo.item.clickMarco.equals("0")) {
						onClickAd(rdo.item.bannerUrl);
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						if(rdo.item.interstitial_ad.equals("1")){
							customDialog.dismiss();
						}
					}else{
						onClickAd(url);
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						if(rdo.item.interstitial_ad.equals("1")){
							customDialog.dismiss();
						}
					}
				}

				return true;
			}
		});

		if (rdo.item.bannerType == 4) {
			String startTag = "<html>";
			String head = "<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />  <style> body{ padding: 0; margin: 0; }  </style></head><body>";
			String htmlText = rdo.item.bannerImage;
			String closedTag = "</body></html>";
			String changeFontHtml = startTag + head + htmlText + closedTag;
			wv.loadDataWithBaseURL(null, changeFontHtml, "text/html; charset=utf-8", "UTF-8", null);
		}
		// ID 1 is the view that the factory icon and close button align to through their
		// RelativeLayout rules; the image and GIF builders use the same ID.
		wv.setId(1);
		return wv;
	}

	/**
	 * Displays the ad from the last load. Call it only after onSuccessToFullAd, because types 5
	 * and 6 read bitmapList. Types 4 and 5 schedule the active-view track; type 6 does not. A
	 * NullPointerException anywhere inside, for example when no ad has loaded and rdo is null, is
	 * sent as an error track instead of propagating.
	 */
	public void show() {
		try {
			if (rdo.item.bannerType == 4) {
				View vBanner = null;
				vBanner = buildFullWebViewAd();
				setFullBannerAd(vBanner);
				setActiveViewLog();
				check_init();
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}else if (rdo.item.bannerType == 5) { 				
				View vBanner = null;
				if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
					vBanner = buildTypeGifView(adGifImageUrl);
				}else {
					vBanner = buildTypeImageView(bitmapList.get(0));
				}					

				setFullBannerAd(vBanner);
				setActiveViewLog();
			}else if (rdo.item.bannerType == 6) { // 影片廣告.	
				View vBanner = null;
				View vLeft = null;
				View vRight = null;
				// For type 6, indices 1 and 2 are read as the left and right images whatever the
				// banner format, matching the download order in setAd.
				if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
					vBanner = buildTypeGifView(adGifImageUrl);
					vLeft = buildLeftImageView(bitmapList.get(1));
					vRight = buildRightImageView(bitmapList.get(2));
				}else {
					vBanner = buildTypeImageView(bitmapList.get(0));
					vLeft = buildLeftImageView(bitmapList.get(1));
					vRight = buildRightImageView(bitmapList.get(2));
				}			
				setFullVideoAd(vBanner,vLeft,vRight);
			}
		}catch (NullPointerException e) {
			String exception = "NullPointerException";
			int line_Number = 1;

			String errorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", "0", "7");			
			errorURL += "&lineNum="+line_Number+"&exception="+exception;
			setFeebackTrack(5, errorURL);
		}

	}

	/**
	 * Returns the GifImageView at once. The GIF bytes download in the background, and the
	 * animation starts when they arrive, so the view can be blank at first. A tap opens bannerUrl
	 * only when bannerUrlType is "2" and bannerUrl is not the text "null", and it closes the
	 * dialog when interstitial_ad is "1".
	 */
	private View buildTypeGifView(String gifImageUrl) {
		final GifImageView gifImageView = new GifImageView(getContext());

		new GifDataDownloader() {
			@Override
			protected void onPostExecute(byte[] bytes) {
				gifImageView.setBytes(bytes);
				gifImageView.startAnimation();
			}
		}.execute(gifImageUrl);

		gifImageView.setId(1);
		gifImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rdo.item.bannerUrlType != null) {
					if (rdo.item.bannerUrlType.equals("2") && !rdo.item.bannerUrl.equals("null")) {
						onClickAd(rdo.item.bannerUrl);
						if(rdo.item.interstitial_ad.equals("1")){
							customDialog.dismiss();
						}							
					}
				}
			}
		});
		gifImageView.setScaleType(ScaleType.FIT_XY);
		return gifImageView;
	}

	/**
	 * A static image version of the banner, with the same ID, click rule and FIT_XY stretch into
	 * the 320:480 box.
	 */
	private View buildTypeImageView(Bitmap bitmap) {
		ImageView iv = new ImageView(getContext());
		iv.setImageBitmap(bitmap);
		iv.setId(1);
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (rdo.item.bannerUrlType != null) {
					if (rdo.item.bannerUrlType.equals("2") && !rdo.item.bannerUrl.equals("null")) {
						onClickAd(rdo.item.bannerUrl);
						if(rdo.item.interstitial_ad.equals("1")){
							customDialog.dismiss();
						}
					}
				}
			}
		});
		iv.setScaleType(ScaleType.FIT_XY);
		return iv;
	}
	/**
	 * Uses ID 2 and opens leftUrl; otherwise the click rule matches the banner's, including the
	 * check against the text "null".
	 */
	private View buildLeftImageView(Bitmap bitmap){
		ImageView iv = new ImageView(getContext());
		iv.setImageBitmap(bitmap);				
		iv.setId(2);
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (rdo.item.bannerUrlType != null) {
					if (rdo.item.bannerUrlType.equals("2") && !rdo.item.leftUrl.equals("null")) {
						onClickAd(rdo.item.leftUrl);
						if(rdo.item.interstitial_ad.equals("1")){
							customDialog.dismiss();
						}
					}
				}
			}
		});
		iv.setScaleType(ScaleType.FIT_XY);
		return iv;
	}
	/**
	 * Uses ID 3 and opens rightUrl under the same click rule.
	 */
	private View buildRightImageView(Bitmap bitmap){
		ImageView iv = new ImageView(getContext());
		iv.setImageBitmap(bitmap);
		iv.setId(3);
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (rdo.item.bannerUrlType != null) {
					if (rdo.item.bannerUrlType.equals("2") && !rdo.item.rightUrl.equals("null")) {
						onClickAd(rdo.item.rightUrl);
						if(rdo.item.interstitial_ad.equals("1")){
							customDialog.dismiss();
						}
					}
				}
			}
		});
		iv.setScaleType(ScaleType.FIT_XY);
		return iv;
	}

	/**
	 * Returns an icon view for every ad. When iconDisplay is not "1", the view has no image but
	 * still takes taps. An empty icon URL uses the AdImage.mfLogo() bitmap; otherwise the image
	 * downloads in the background. A tap opens a fixed web page in a new task, and any failure
	 * goes to sendException instead of being thrown.
	 */
	private View getFactoryIcon(ItemDO Item, View v) {
		ImageView ivFactoryIcon = new ImageView(getContext());
		if (Item.iconDisplay.equals("1")) {
			if (Item.icon.equals("")) {
				loadBitmapFromSrc(ivFactoryIcon, AdImage.mfLogo());
			}else {
				downloadAndDisplayImage(Item.icon, ivFactoryIcon);
			}
		}

		ivFactoryIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View arg0) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.adcompany.example"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(intent);
				} catch (android.content.ActivityNotFoundException e) {
					AdManage adManage = new AdManage();
					if (String.valueOf(Zone).length() < 1) {
						Zone = 0;
					}
					if (Andid.length() < 1) {
						Andid = "0";
					}

					CharArrayWriter cw = new CharArrayWriter();
					PrintWriter w = new PrintWriter(cw);
					e.printStackTrace(w);
					w.close();
					String exceptionText = cw.toString();
					adManage.sendException(String.valueOf(Zone), Andid, exceptionText, "ActivityNotFoundException");
				} catch (Exception e) {
					AdManage adManage = new AdManage();
					if (String.valueOf(Zone).length() < 1) {
						Zone = 0;
					}
					if (Andid.length() < 1) {
						Andid = "0";
					}

					CharArrayWriter cw = new CharArrayWriter();
					PrintWriter w = new PrintWriter(cw);
					e.printStackTrace(w);
					w.close();
					String exceptionText = cw.toString();
					adManage.sendException(String.valueOf(Zone), Andid, exceptionText, "Exception");
				}
			}
		});

		return ivFactoryIcon;
	}
	/**
	 * Fires one tracking request through feebackURL, tagged with the current Andid and Zone. An
	 * empty URL sends nothing.
	 */
	private void onTrackurl(String url){
		feebackURL feeback = new feebackURL();
		feeback.setAdid(Andid);
		feeback.setZoneId(String.valueOf(Zone));
		if (url.length() == 0||url.length() < 1){

		} else {
			feeback.execute(url);
		}
	}

	/**
	 * Turns a track type into the URL to fire and passes it to onTrackurl. Type 1 appends d=2 to
	 * the given URL. Types 2, 3 and 4 ignore the argument and build URLs from rdo.item.p, so they
	 * need a loaded ad. Type 5 appends zone, ID, app, SDK and OS values to an error URL. Any other
	 * type sends the argument unchanged.
	 */
	private void setFeebackTrack(int type,String url) {
		DeviceInfo deviceInfo = new DeviceInfo();
		String strOSVersion = android.os.Build.VERSION.RELEASE;
		String strBrand = android.os.Build.BRAND;

		if(type == 1){// Imp track
			url += "&d=2";			
		}else if(type == 2){// dmp imp
			// MessageFormat fills {0} to {6} in order, colons in p become commas, and gl is always
			// "0,0" here.
			url = MessageFormat.format("https://dmp.dmppartner.example/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
					rdo.item.p.replace(":", ","), Andid, "0,0",strBrand, strOSVersion, deviceInfo.getNetWork(getContext()), 
					deviceInfo.getConnectionPara(getContext()).strTcn);

		}else if(type == 3){//dmp click
			url = MessageFormat.format("https://dmp.dmppartner.example/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
					rdo.item.p.replace(":", ","), Andid, "0,0",strBrand, strOSVersion, deviceInfo.getNetWork(getContext()),
					deviceInfo.getConnectionPara(getContext()).strTcn);

		}else if(type == 4){// active view
			url = MessageFormat.format("https://ad.adnetwork.example/adserver/av?p={0}&type=1", rdo.item.p);

		}else if(type == 5){// WebService Track
			// appID and osVer are inserted without a key of their own, as in getConnParameter.
			url += "&z="+Zone+"&anid="+Andid+"&"+deviceInfo.getConnectionPara(getContext()).appID+"&sdk="+"3.1.0"
					+"&"+deviceInfo.getConnectionPara(getContext()).osVer;
		}
		onTrackurl(url);
		if (outputDebugInfo)
			Log.d("PartnerAd", "FeebackTrack_Type(" + type + ")" + url);
	}

	/**
	 * Loads the bitmap off the main thread with loadImage and sets it on imageView back on the
	 * main thread. An empty URL or a failed load leaves the view unchanged.
	 */
	private void downloadAndDisplayImage(final String url, final ImageView imageView) {
		AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected void onPreExecute() {

			}

			@Override
			protected Bitmap doInBackground(String... params) {
				if (url.length() == 0||url.length() < 1) {

				} else {
					return loadImage(url);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null) {
					return;
				}
				imageView.setImageBitmap(bitmap);
			}
		};
		task.execute();

	}

	/**
	 * Returns the decoded bitmap, or null for an empty URL or any exception while connecting or
	 * reading. BitmapFactory.decodeStream can also return null for data it cannot decode.
	 */
	private static Bitmap loadImage(String url) {
		try {
			if (url.length() == 0||url.length() < 1) {
				return null;
			} else {
				URL imgurl = new URL(url);
				HttpURLConnection connection = (HttpURLConnection) imgurl.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				return BitmapFactory.decodeStream(input);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * count keeps the number of URLs passed, so onPostExecute can compare it with the result size.
	 * errorURL is written by the catch blocks on the worker thread and read back on the main
	 * thread.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, List<Bitmap>> {
		String errorURL;
		int count;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<Bitmap> doInBackground(String... urls) {
			count = urls.length;
			HttpURLConnection connection = null;
			List<Bitmap> bitmaps = new ArrayList<Bitmap>();
			for (int i = 0; i < count; ++i) {
				try {
					// An empty URL ends the whole download early and returns the bitmaps collected
					// so far. A URL that throws is skipped and the loop goes on. In either case the
					// list comes back shorter than the URLs, and onPostExecute fails the ad.
					if (urls[i].length() == 0||urls[i].length() < 1) {
						return bitmaps;
					}else {
						URL currentURL = new URL(urls[i]);
						connection = (HttpURLConnection) currentURL.openConnection();
						connection.setDoInput(true);
						connection.connect();
						InputStream input = connection.getInputStream();
						Bitmap bitmap = BitmapFactory.decodeStream(input);
						bitmaps.add(bitmap);
					}


				} catch (IOException e) {
					// Both the error URL and the report read rdo.item.p. Zone and Andid are
					// checked for emptiness before the report is sent.
					errorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");

					AdManage admanage = new AdManage();
					if (String.valueOf(Zone).length() < 1) {
						Zone = 0;
					}
					if (Andid.length() < 1) {
						Andid = "0";
					}
					String sdkVer = "3.1.0";
					String deviceModel = DeviceInfo.getDeviceName();
					if(deviceModel == null || deviceModel.length() < 0){
						deviceModel = "No Data";
					}

					String osVer = android.os.Build.VERSION.RELEASE;
					if(osVer == null || osVer.length() < 0){
						osVer = "No Data";
					}

					// The report puts lines for ADID, P, SDK, device and OS, then a dashed
					// separator, before the stack trace.
					String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",Andid,rdo.item.p,sdkVer,deviceModel,osVer);
					CharArrayWriter cw = new CharArrayWriter();
					PrintWriter w = new PrintWriter(cw);
					e.printStackTrace(w);
					w.close();
					String exceptionText = String.format("%s\n%s", combination,cw.toString());
					admanage.sendException(String.valueOf(Zone), Andid, exceptionText, "IOException");
				} catch (Exception e) {
					errorURL = MessageFormat.format("https://t.adnetwork.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","), "2");
					AdManage admanage = new AdManage();
					if (String.valueOf(Zone).length() < 1) {
						Zone = 0;
					}
					if (Andid.length() < 1) {
						Andid = "0";
					}
					String sdkVer = "3.1.0";
					String deviceModel = DeviceInfo.getDeviceName();
					if(deviceModel == null || deviceModel.length() < 0){
						deviceModel = "No Data";
					}

					String osVer = android.os.Build.VERSION.RELEASE;
					if(osVer == null || osVer.length() < 0){
						osVer = "No Data";
					}

					String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",Andid,rdo.item.p,sdkVer,deviceModel,osVer);
					CharArrayWriter cw = new CharArrayWriter();
					PrintWriter w = new PrintWriter(cw);
					e.printStackTrace(w);
					w.close();
					String exceptionText = String.format("%s\n%s", combination,cw.toString());
					admanage.sendException(String.valueOf(Zone), Andid, exceptionText, "Exception");
				} finally {
					// Runs after each URL, so a connection is released before the next one opens.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
			return bitmaps;
		}

		@Override
		protected void onPostExecute(final List<Bitmap> result) {
			// A list shorter than the URLs means an image could not be loaded, so the ad is reported
			// as failed. errorURL keeps the value from the last exception caught in doInBackground.
			if (result.size() < count) {
				setFeebackTrack(5, errorURL);
				if (mAdInterstitialListener != null) {
					mAdInterstitialListener.onFailToFullAd();
				}
			}else {
				bitmapList = result;
				if (mAdInterstitialListener != null) {
					mAdInterstitialListener.onSuccessToFullAd();
				}
			}

		}
	}

	private void loadBitmapFromSrc(ImageView iv, Bitmap imageCode) {
		iv.setImageBitmap(imageCode);
	}

	/**
	 * The listener gets the success, failure, click and close events. Every call site checks it
	 * for null, so leaving it unset only silences those events.
	 */
	public void setOnAdInterstitialListener(AdInterstitialListener Linstener) {
		mAdInterstitialListener = Linstener;
	}

	/**
	 * Dismisses the interstitial dialog if it is on screen; an ad placed inline in this layout
	 * stays where it is.
	 */
	public void pauseAd(){	
		if (customDialog != null && customDialog.isShowing()) {
			if (wvDialog != null) {
				wvDialog.loadUrl("about:blank");
				wvDialog.setWebViewClient(null);
				wvDialog.onPause();
				wvDialog.stopLoading();
				wvDialog.destroy();
			}
			customDialog.dismiss();
		}						
	}

	private String getVideoFullAdVtrack(String vTrack, String p, String duration){
		String vUrl = vTrack.substring(0, 35);
		return vUrl + "id="+ p +"-"+Zone+"&duration=" + duration + "&track=";
	}

	/**
	 * Opens url with ACTION_VIEW in a new task, limited to browsable targets, with any explicit
	 * component or selector cleared so that the URL alone picks the handler. The click tracks and
	 * onClickToFullAd run only after startActivity returns, so a URL no app can open sends only a
	 * sendException report.
	 */
	private void onClickAd(String url) {
		try {	
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setComponent(null);
			intent.setSelector(null);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);					
			setFeebackTrack(3, "");
			velvozoDMP_URL(2);
			this.setThirdPatryClickTrackUrl();					
			if (mAdInterstitialListener != null) {
				mAdInterstitialListener.onClickToFullAd();
			}
		} catch (android.content.ActivityNotFoundException e) {
			AdManage adManage = new AdManage();
			if (String.valueOf(Zone).length() < 1) {
				Zone = 0;
			}
			if (Andid.length() < 1) {
				Andid = "0";
			}
			String sdkVer = "3.1.0";
			String deviceModel = DeviceInfo.getDeviceName();
			if(deviceModel == null || deviceModel.length() < 0){
				deviceModel = "No Data";
			}
			String osVer = android.os.Build.VERSION.RELEASE;
			if(osVer == null || osVer.length() < 0){
				osVer = "No Data";
			}

			String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",Andid,rdo.item.p,sdkVer,deviceModel,osVer);
			CharArrayWriter cw = new CharArrayWriter();
			PrintWriter w = new PrintWriter(cw);
			e.printStackTrace(w);
			w.close();
			String exceptionText = String.format("%s\n%s", combination,cw.toString());
			adManage.sendException(String.valueOf(Zone), Andid, exceptionText, "ActivityNotFoundException");
		}catch (Exception e) {
			AdManage adManage = new AdManage();
			if (String.valueOf(Zone).length() < 1) {
				Zone = 0;
			}
			if (Andid.length() < 1) {
				Andid = "0";
			}
			String sdkVer = "3.1.0";
			String deviceModel = DeviceInfo.getDeviceName();
			if(deviceModel == null || deviceModel.length() < 0){
				deviceModel = "No Data";
			}
			String osVer = android.os.Build.VERSION.RELEASE;
			if(osVer == null || osVer.length() < 0){
				osVer = "No Data";
			}

			String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",Andid,rdo.item.p,sdkVer,deviceModel,osVer);
			CharArrayWriter cw = new CharArrayWriter();
			PrintWriter w = new PrintWriter(cw);
			e.printStackTrace(w);
			w.close();
			String exceptionText = String.format("%s\n%s", combination,cw.toString());
			adManage.sendException(String.valueOf(Zone), Andid, exceptionText, "Exception");
		}
	}

	/**
	 * Returns null instead of throwing for a malformed URL string.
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
	 * Checks that the GIF URL answers HTTP 200 without decoding it. An empty URL yields 0 and any
	 * exception yields -1, and both of these fail the ad.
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
				if (urls[0].length() == 0 || urls[0].length() < 1) {
					return 0;
				}else{
					URL url = new URL(urls[0]);
					connection = (HttpURLConnection) url.openConnection();
					connection.setDoInput(true);
					connection.connect();
					statusCode = connection.getResponseCode(); 				
					return statusCode;
				}
			} catch (IOException e) {
				AdManage admanage = new AdManage();
				if (String.valueOf(Zone).length() < 1) {
					Zone = 0;
				}
				if (Andid.length() < 1) {
					Andid = "0";
				}

				String sdkVer = "3.1.0";
				String deviceModel = DeviceInfo.getDeviceName();
				if(deviceModel == null || deviceModel.length() < 0){
					deviceModel = "No Data";
				}
				String osVer = android.os.Build.VERSION.RELEASE;
				if(osVer == null || osVer.length() < 0){
					osVer = "No Data";
				}

				String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",Andid,rdo.item.p,sdkVer,deviceModel,osVer);
				CharArrayWriter cw = new CharArrayWriter();
				PrintWriter w = new PrintWriter(cw);
				e.printStackTrace(w);
				w.close();
				String exceptionText = String.format("%s\n%s", combination,cw.toString());
				admanage.sendException(String.valueOf(Zone), Andid, exceptionText, "IOException");
			} catch (Exception e) {
				AdManage admanage = new AdManage();
				if (String.valueOf(Zone).length() < 1) {
					Zone = 0;
				}
				if (Andid.length() < 1) {
					Andid = "0";
				}

				String sdkVer = "3.1.0";
				String deviceModel = DeviceInfo.getDeviceName();
				if(deviceModel == null || deviceModel.length() < 0){
					deviceModel = "No Data";
				}
				String osVer = android.os.Build.VERSION.RELEASE;
				if(osVer == null || osVer.length() < 0){
					osVer = "No Data";
				}

				String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",Andid,rdo.item.p,sdkVer,deviceModel,osVer);
				CharArrayWriter cw = new CharArrayWriter();
				PrintWriter w = new PrintWriter(cw);
				e.printStackTrace(w);
				w.close();
				String exceptionText = String.format("%s\n%s", combination,cw.toString());
				admanage.sendException(String.valueOf(Zone), Andid, exceptionText, "Exception");
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return statusCode;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			if (result == HttpURLConnection.HTTP_OK) {
				if (mAdInterstitialListener != null) {
					mAdInterstitialListener.onSuccessToFullAd();
				}
			} else {
				if (mAdInterstitialListener != null) {
					mAdInterstitialListener.onFailToFullAd();
				}
			}
		}
	}

	/**
	 * Sends the type 4 track one second after the call, through a Handler on the calling thread's
	 * Looper.
	 */
	private void setActiveViewLog() {

		Handler handler1 = new Handler();
		Runnable activeViewLogHandler = new Runnable() {
			public void run() {
				setFeebackTrack(4, "");
			}
		};
		handler1.postDelayed(activeViewLogHandler, 1000);
	}

	/**
	 * Fires the SDK DMP track: type 1 is an impression and any other value a click. The query
	 * joins eleven &-prefixed parts in a fixed order after track_type.
	 */
	private void velvozoDMP_URL(int type) {
		DeviceInfo di = new DeviceInfo();

		String dmpType = "&DMP_TYPE=APP";
		String pInfo = "&p=" + rdo.item.p.replace(":", ",");
		String adid = "&adid=" + Andid;
		String gl = "&gl=";
		String lat = di.getConnectionPara(getContext()).lat;
		String lng = di.getConnectionPara(getContext()).lng;
		// gl gets lat and lng with their first four characters dropped, but only when both exist
		// and each has at least 5 characters; a 9-character value keeps its last 5. In every other
		// case gl is 0,0.
		if (lat != null && lng != null) {
			if (di.getConnectionPara(getContext()).lat.length() >= 5 && di.getConnectionPara(getContext()).lng.length() >= 5) {
				gl += (di.getConnectionPara(getContext()).lat.substring(4) + "," + di.getConnectionPara(getContext()).lng.substring(4));
			} else {
				gl += "0,0";
			}
		} else {
			gl += "0,0";
		}

		String os = "&os=Android";
		String appid = "&" + di.getConnectionPara(getContext()).appID;
		String sdk = "&sdk=" + "3.1.0";
		String brand = "&brand=" + android.os.Build.BRAND;
		String release = "&release=" + android.os.Build.VERSION.RELEASE;
		String nt = "&nt=" + di.getNetWork(getContext());
		String tcn = "&" + di.getConnectionPara(getContext()).strTcn;

		String combination = String.format("%s%s%s%s%s%s%s%s%s%s%s", dmpType, pInfo, adid, gl, os, appid, sdk, brand, release,
				nt, tcn);
		if (type == 1) {
			String impUrl = "https://cft.adnetwork.example/dmp/sdk?track_type=imp" + combination;
			onTrackurl(impUrl);
		} else {
			String clickUrl = "https://cft.adnetwork.example/dmp/sdk?track_type=click" + combination;
			onTrackurl(clickUrl);
		}
	}

	/**
	 * Builds the extra query for the matched third-party impression URLs: OS group, TAB or PHN
	 * from AdManage.isTabletDevice, a device ID, platform, SDK version, OS release, uoo, and r as
	 * the Unix time in seconds. ANDROID_ID with uoo=1 is used only while Andid is null; after
	 * getWebAd, Andid is at least "0".
	 */
	private String nielsenParameter(){	

		String c7 = "&c7=osgrp,ANDROID";
		Boolean isTablet = AdManage.isTabletDevice(getContext());	
		String c8;
		if(isTablet == true){
			c8 = "&c8=devgrp,TAB";
		}else {
			c8 = "&c8=devgrp,PHN";
		}

		String android_id = Secure.getString(getContext().getContentResolver(),Secure.ANDROID_ID); 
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
		String c12 = "&c12=apv,"+"3.1.0";
		String c14 = "&c14=osver,"+android.os.Build.VERSION.RELEASE;

		Long tsLong  = System.currentTimeMillis()/1000;
		String ts =  tsLong.toString();
		String r  = "&r="+ts;
		return String.format("%s%s%s%s%s%s%s%s",c7,c8,c9,c10,c12,c14,uoo,r);
	}

	//Set ThirdParty track url
	private void setThirdPartyTrackUrl(){
		// The click trackers kept are the shown ad's alone.
		clickTrackUrlArray.clear();
		// When thirdPartyTrack is "1", fetches thirdPartyTrackUrl, parses the answer with
		// AdManage.parserThirdParty, fires each impression tracker and stores the click trackers.
		// A request error is ignored.
		final webserviceConnect admanage = new webserviceConnect(getContext());
		final com.velvozo.ad.AdManage manage = new AdManage();
		manage.setAdid(Andid);
		manage.setZoneId(String.valueOf(Zone));

		admanage.setOnAdManageLoaded(new AdManageListener() {

			@Override
			public void getJsonObj(String requestResult) {
				thirdPartyItem tpItem = manage.parserThirdParty(requestResult);
				if (tpItem != null) {
					getThirdPartyImp(tpItem);
					getThirdPartyClick(tpItem);					
				}
			}

			@Override
			public void getOnRequestErrorURL(String url) {

			}		
		});

		if (rdo.item.thirdPartyTrack.equals("1")){
			String tUrl = rdo.item.thirdPartyTrackUrl;
			if (tUrl.length() == 0 || tUrl.length() < 1) {
			} else {
				admanage.execute(tUrl);
			}
		}
	}

	/**
	 * Fires each non-empty impression URL. A URL that contains the searched host suffix gets
	 * nielsenParameter appended only when the text before the suffix equals one of the two
	 * prefixes listed. Any other URL with that suffix is skipped, because sendTrack stays empty.
	 * URLs without the suffix are sent unchanged.
	 */
	private void getThirdPartyImp(thirdPartyItem parseResult) {
		if(parseResult != null){
			for(int i = 0; i < parseResult.getImp().size();i++){
				if(parseResult.getImp().get(i).length()==0||parseResult.getImp().get(i).length() < 1){
				}else{
					String url = (parseResult.getImp().get(i));
					String sendTrack = "";
					int searchBeginIndex = url.indexOf(".imrworldwide.com");
					if(searchBeginIndex != -1){
						String subURL = url.substring(0, searchBeginIndex);
						if(subURL.equals("https://secure-cert")){
							sendTrack = url + nielsenParameter();

						}else if(subURL.equals("https://secure-gl"))
						{
							sendTrack = url + nielsenParameter();
						}

					}else{
						sendTrack = url;
					}

					if(sendTrack.length()==0||sendTrack.length() < 1){

					}else{
						onTrackurl(sendTrack);
					}	
				}
			}
		}
	}

	/**
	 * Click trackers exist only after the third-party request has answered; a click made before
	 * then fires none.
	 */
	private void getThirdPartyClick(thirdPartyItem parseResult) {
		if(parseResult != null){
			for(int i = 0; i < parseResult.getClick().size();i++){
				if(parseResult.getClick().get(i).length()==0||parseResult.getClick().get(i).length() < 1){
				}else{
					String url = (parseResult.getClick().get(i));
					// Click tracking URLs are added to clickTrackUrlArray here; setThirdPartyTrackUrl
					// clears it for each ad shown.
					clickTrackUrlArray.add(url);
				}			
			}
		}
	}

	/**
	 * Fires every stored tracker on each ad click, so repeated clicks repeat the whole set.
	 */
	private void setThirdPatryClickTrackUrl(){
		if(clickTrackUrlArray != null){
			for(int i = 0; i < clickTrackUrlArray.size();i++){
				if(clickTrackUrlArray.get(i).length()==0||clickTrackUrlArray.get(i).length() < 1){

				}else{
					onTrackurl(clickTrackUrlArray.get(i));
				}	
			}	
		}
	}

	//bluekai
	private void postblueKai(String bSiteValue) {
		// Sends the site value through AdManage.sendBluekai. An empty value only logs in debug
		// mode. The value "appid", in any case, is replaced by the package name. Any other value
		// is sent in its original casing.
		String bSiteid = "YOUR_BLUEKAI_SITE_ID";
		AdManage adManage = new AdManage();
		DeviceInfo di = new DeviceInfo();
		// bactivity is null when the view's Context is not an Activity, and it is passed on as
		// null.
		Activity bactivity = getContext() instanceof Activity ? (Activity) getContext() : null;
		String bappid = getContext().getPackageName() != "" ? getContext().getPackageName() : "";
		String bsitvalue = bSiteValue.toLowerCase();
		String bappvertemp = di.getConnectionPara(getContext()).osVer;
		// Keeps osVer from its seventh character on; for a 10-character osVer, characters 6 to 9
		// remain. An empty osVer gives "0".
		String bappver = bappvertemp.length() > 0 ? bappvertemp.substring(6, bappvertemp.length()) : "0";
		if ("".equals(bsitvalue) || bsitvalue == null) {
			if (outputDebugInfo)
				Log.e("Partner", "BlueKai value is empty");
		}else if("appid".equals(bsitvalue) && !"".equals(bappid) && bappid != null){
			bSiteValue = bappid;
			adManage.sendBluekai(bactivity, getContext(), bSiteid, bSiteValue, bappver, outputDebugInfo);
		}else{
			adManage.sendBluekai(bactivity, getContext(), bSiteid, bSiteValue, bappver, outputDebugInfo);
		}	
	}

}
