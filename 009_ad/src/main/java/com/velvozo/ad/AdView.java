/*
 * Loads and displays one banner ad inside this RelativeLayout. getAd stores the zone and banner
 * scale, fetches the Google advertising id on a background task, then requests the ad JSON with
 * device parameters appended. setAd stores the result in rdo and preloads by banner type (image
 * download, URL status check, or nothing for third-party markup), then tells the listener whether
 * loading worked. A later call to show() builds the banner from rdo, bitmapList and adGifImageUrl,
 * adds it with a corner icon and sends tracking pings through setFeebackTrack. An optional handler
 * repeats requestAd every RefreshTime milliseconds until releaseAd removes its runnable.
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
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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

	/**
	 * Receives load success or failure; it may be null, and every call site checks for that before
	 * notifying.
	 */
	private AdViewLinstener mAdViewLinstener;
	private AsyncTask mMyTask;
	/**
	 * Created in getAd; setBannerAd reads its layout width, height and icon parameters, so getAd
	 * must run before show.
	 */
	private AdScaleManage scaleManage;
	/**
	 * GIF address kept by setAd so that show can build the animated view from it later.
	 */
	private String adGifImageUrl;

	
	private final String LINE_PACKAGE_NAME = "jp.naver.line.android";
	private final String LINE_CLASS_NAME = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
	private final String GOOGLE_MAP_URL = "geo:0,0?q=";
	public static final boolean DEVELOPER_MODE = false;

	private static final String TAG = "BannerAd";

	public boolean outputDebugInfo;

	/**
	 * Last non-null server result, replaced by each successful response; show, the click handlers
	 * and the tracking URLs all read it.
	 */
	private WebServiceDO.ResultDO rdo;

	private int Width = LayoutParams.WRAP_CONTENT;
	private int Height = LayoutParams.WRAP_CONTENT;
	/**
	 * Refresh period in milliseconds; 0 means no refresh, and setRefreshTime never stores a value
	 * below 30000.
	 */
	private int RefreshTime = 0;
	private int Zone;

	/**
	 * Bitmaps decoded by DownloadTask; show displays only the first.
	 */
	private List<Bitmap> bitmapList;
	
	
	/**
	 * Google advertising id, or null when it could not be read; sent as adid (0 when null) and as
	 * appid in the tracking URLs.
	 */
	private String Andid;

	private int ParentWidth = 0;

	/**
	 * new Handler() binds to the looper of the thread that constructs this view, so refresh
	 * runnables run on that thread.
	 */
	private Handler refreshAdHandler = new Handler();

	private Runnable refreshAdRunnable;

	public Activity pActive;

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
	 * Takes milliseconds and clamps short periods up: 10000 becomes 30000, while 45000 stays
	 * 45000; zero and negative values schedule nothing. Each non-zero call starts a refresh chain
	 * through refreshAD.
	 */
	private void setRefreshTime(int refreshtime) {
		if (refreshtime == 0) {
			return;
		}
		if (refreshtime <= 30000 && refreshtime > 0) {
			RefreshTime = 30 * 1000;
			refreshAD();
		}
		else if (refreshtime > 30000) {
			RefreshTime = refreshtime;
			refreshAD();
		}
	}
	
	/**
	 * getAdvertisingIdInfo blocks, so it runs in doInBackground; onPostExecute runs on the UI
	 * thread, stores the id and only then starts requestAd.
	 */
	private void getWebAd(){
		
		removeAllViews();
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {

				
				AdvertisingIdClient.Info idInfo = null;
				try {
					idInfo = AdvertisingIdClient.getAdvertisingIdInfo(
							getContext());
				} catch (GooglePlayServicesNotAvailableException e1) {
					e1.printStackTrace();
				} catch (GooglePlayServicesRepairableException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				String advertId = null;
				
				// If any exception above was caught, idInfo is still null and the
				// NullPointerException caught here leaves advertId null.
				try {
					advertId = idInfo.getId();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				
				return advertId;

			}

			@Override
	        protected void onPostExecute(String advertId) {
				Andid =advertId;			
				// The ad is requested once the advertising id is known.
				requestAd();
	        }
		};
		task.execute();
	}


	/**
	 * Clears the shown banner and cancels the pending refresh runnable; tasks already started
	 * still finish and call back.
	 */
	public void releaseAd() {
		removeAllViews();
		refreshAdHandler.removeCallbacks(refreshAdRunnable);
	}

	/**
	 * Zone selects which ad the server returns; the requested banner size is passed to
	 * AdScaleManage to size the layout.
	 */
	public void getAd(int Id, int bannerWidth, int bannerHeight) {

		this.Zone = Id;

	
		scaleManage = new AdScaleManage(getContext());
		scaleManage.setScale(bannerWidth, bannerHeight, 0.7);
		
		getWebAd();

	}

	/**
	 * RefreshTime is given in seconds, so 60 becomes 60000 ms; the refresh is scheduled before the
	 * first request, so the first refresh fires one period after this call.
	 */
	public void getAd(int Id, int bannerWidth, int bannerHeight, int RefreshTime) {
		setRefreshTime(RefreshTime * 1000);
		getAd(Id, bannerWidth, bannerHeight);
	}

	/**
	 * Builds the query suffix that follows z=zone, starting with "&" so it can be appended
	 * directly. adid is 0 when no advertising id was read. The DeviceInfo fields are joined as
	 * returned, and strTcn is placed before osVer in the output.
	 */
	private String getConnParameter(Context context) {

		String adID = "";

		
		if (Andid==null) {
	
			 adID= String.format("adid=%s", "0");

		} else {

			 adID= String.format("adid=%s", Andid);
		}

		
		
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

		return String.format(
				"&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s", adID, lat,
				lng, anID, net, appID, osID, deviceID, ipsID, versionNum,
				deviceBrand, screenWidth, screenHigh, dip, strTcn ,osVer);
	}

	/**
	 * Asynchronous: the listener sends a parsed result to setAd and any error URL to onTrackurl.
	 * For zone 12 the request becomes app.json?z=12 followed by the parameter suffix.
	 */
	private void requestAd() {
		AdManage.webserviceConnect admanage = new AdManage.webserviceConnect(getContext());
		
		
	    admanage.setOnAdManageLoaded(new AdManageListener(){

			@Override
			public void getJsonObj(WebServiceDO.ResultDO rdo) {
				setAd(rdo);				
			}

			@Override
			public void getOnRequestErrorURL(String url) {
				onTrackurl(url);				
			}

		});
		String para = getConnParameter(getContext());
     
		String requestUrl = "https://ad.adserver.example/adserver/app.json?z=" + String.valueOf(Zone) + para;
		
		admanage.execute(requestUrl);

	}

	/**
	 * A null result sends an error ping (p=0, errorType=1) and fails. A result of "0" fails
	 * without a ping. Type 1 preloads the image, type 3 succeeds at once because its markup
	 * arrives inline in bannerImage, type 7 only checks that its URL answers, and any other type
	 * fails.
	 */
	private void setAd(WebServiceDO.ResultDO rdo) {


		if (rdo != null) {
			// Stored before any checks, so even a "don't show" result replaces the previous one.
			this.rdo = rdo;

			if (outputDebugInfo) {
				Log.d(TAG, AdManage.webserviceConnect.jsonValue);
			}
			//判斷是否須顯示廣告
			if (rdo.result.equals("0")) {
				if(mAdViewLinstener!=null){
					mAdViewLinstener.OnAdViewLoadFail();
				}
			} else {
				switch (rdo.item.bannerType) {
				case 1:// 圖檔廣告
					// check is GIF
					if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
						adGifImageUrl = rdo.item.bannerImage;
						// Only the HTTP status is checked here; the GIF bytes are downloaded later
						// in buildTypeGifView.
						mMyTask = new httpStatusCode().execute(adGifImageUrl );

					} else {
						// A malformed address becomes null, which DownloadTask reports as a failed
						// load.
						URL url = stringToURL(rdo.item.bannerImage);
						mMyTask = new DownloadTask().execute(url);
					}
					break;
				case 3:// 第三方廣告代碼廣告
					if(mAdViewLinstener!=null){
						mAdViewLinstener.OnAdViewLoadSuccess();
					}
					break;

				case 7: // 圖檔廣告誘導安裝Zip
					mMyTask = new httpStatusCode().execute(rdo.item.bannerImage );
					break;

				default:
					if(mAdViewLinstener!=null){
						mAdViewLinstener.OnAdViewLoadFail();
					}
					
					break;
				}
			}
            
		} else {
			String errorURL = MessageFormat.format(
					"http://t.adserver.example/e?p={0}&errorType={1}", "0", "1");
			// Type 5 appends app id, SDK version, OS version and a status code to this error URL
			// before sending it.
			setFeebackTrack(5, errorURL);
			if(mAdViewLinstener!=null){
				mAdViewLinstener.OnAdViewLoadFail();
			}

		}
	}

	/**
	 * A null view, as show produces for unknown banner types, adds nothing and sends no tracking.
	 * Otherwise it places the banner at the scaled size, the icon at its bottom-right, and for
	 * type 7 a clickable overlay. It then sends the impression ping (type 1) and the load ping
	 * (type 2).
	 */
	private void setBannerAd(View adBanner) {
		if (adBanner != null) {
			// A refreshed ad takes the place of the one shown before.
			removeAllViews();
			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
					scaleManage.getAdLayoutWidth(),
					scaleManage.getAdLayoutHeight());
			addView(adBanner, rllp);

			View vFactoryIcon = getFactoryIcon(rdo.item, adBanner);
			if (vFactoryIcon != null) {
				LayoutParams rllpIcon = scaleManage.setClickIcon(0.06);

				// Every builder sets id 1 on its banner, so these rules align the icon with the
				// banner's right and bottom edges.
				rllpIcon.addRule(RelativeLayout.ALIGN_RIGHT, adBanner.getId());
				rllpIcon.addRule(RelativeLayout.ALIGN_BOTTOM, adBanner.getId());

				addView(vFactoryIcon, rllpIcon);

			}

			// The overlay has no image but is added after the web view with the same size, so it
			// sits on top and takes the clicks.
			if (rdo.item.bannerType == 7) {
				ImageView iv = (ImageView) buildTypeZipView(rdo.item);
				addView(iv, rllp);
			}

			this.setBackgroundColor(Color.parseColor("#ffffffff"));
			invalidate();
			setFeebackTrack(1, rdo.item.impTarck);
			setFeebackTrack(2, "");
		}
	}

	/**
	 * Needs a loaded rdo; for a non-GIF image it also needs bitmapList from a finished
	 * DownloadTask. The active-view ping is sent one second after the banner is placed.
	 */
	public void show() {

		View vBanner = null;
		if (rdo.item.bannerType == 1) {
			if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
				vBanner = buildTypeGifView(adGifImageUrl);
			} else {
				vBanner = buildTypeImageView(bitmapList.get(0));
			}
		} else if (rdo.item.bannerType == 3 || rdo.item.bannerType == 7) {

			vBanner = buildTypeWebView(rdo.item, this.Width, this.Height);
		}
		setBannerAd(vBanner);
		setActiveViewLog();
	}

	/**
	 * Only hasTrack "1" writes app id, banner code and track URL through AdCheck; null or empty
	 * returns early, and a non-numeric value makes parseInt throw NumberFormatException.
	 */
	private void seedTracking(WebServiceDO.ItemDO Item) {
		if (Item.hasTrack  == null || Item.hasTrack.length() == 0) {
		
			return;
		} else {
			if (Integer.parseInt(Item.hasTrack) == 1) {
				
				AdCheck ac = new AdCheck(getContext());
				ac.writeClipboard(Item.appID ,Item.bannerCode, Item.trackUrl);

			}
		}
	}

	/**
	 * GifDataDownloader fetches the bytes in the background; onPostExecute runs on the UI thread
	 * and hands them to the view to start animating. The frame callback returns each frame
	 * unchanged.
	 */
	private View buildTypeGifView(String gifImageUrl) {
		final GifImageView gifImageView = new GifImageView(getContext());

		gifImageView.setOnFrameAvailable(new GifImageView.OnFrameAvailable() {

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
			protected void onPostExecute(final byte[] gifData) {
				gifImageView.setBytes(gifData);
				gifImageView.startAnimation();
			}
		}.execute(gifImageUrl);

		gifImageView.setId(1);
		gifImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only bannerUrlType "2" opens bannerUrl; any other value still records the click
				// below.
				if (rdo.item.bannerUrlType != null) {
					if (rdo.item.bannerUrlType.equals("2")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(rdo.item.bannerUrl));
						getContext().startActivity(intent);
					}
				}
				seedTracking(rdo.item);
				setFeebackTrack(3, "");
			}
		});

		gifImageView.setScaleType(ImageView.ScaleType.FIT_XY);

		return gifImageView;
	}

	/**
	 * Click handling matches the GIF view: open bannerUrl only for bannerUrlType "2", then record
	 * the click.
	 */
	private View buildTypeImageView(Bitmap bitmap) {
		ImageView iv = new ImageView(getContext());
		iv.setImageBitmap(bitmap);
		iv.setId(1);
		iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (rdo.item.bannerUrlType != null) {
					if (rdo.item.bannerUrlType.equals("2")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(rdo.item.bannerUrl));
						getContext().startActivity(intent);
					}
				}
				seedTracking(rdo.item);
				setFeebackTrack(3, "");
			}
		});
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		return iv;

	}

	/**
	 * Unlike the image views, a click here always opens bannerUrl, whatever bannerUrlType holds.
	 */
	private View buildTypeZipView(final WebServiceDO.ItemDO Item) {
		ImageView iv = new ImageView(getContext());
		iv.setId(1);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(Item.bannerUrl));
				getContext().startActivity(intent);
				seedTracking(Item);

				setFeebackTrack(3, "");

			}
		});

		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		return iv;

	}

	/**
	 * Types other than 7 load bannerImage as inline HTML with no base URL; type 7 treats it as an
	 * address.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private View buildTypeWebView(final WebServiceDO.ItemDO Item, int width, int height) {
		WebView wv = new WebView(getContext());
		wv.setBackgroundColor(Color.TRANSPARENT);
		wv.setVerticalScrollBarEnabled(false);
		wv.setHorizontalScrollBarEnabled(false);
        wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setDomStorageEnabled(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setLoadWithOverviewMode(true);

		wv.setWebViewClient(new WebViewClient() {

			// Returning true stops the web view from navigating. Type 3 links open through an
			// ACTION_VIEW intent, and type 7 links are dropped because its overlay handles clicks.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (Item.bannerType == 3) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					getContext().startActivity(intent);

				}

				return true;
			}
		});

		if (Item.bannerType != 7) {
			wv.loadDataWithBaseURL(null, Item.bannerImage, "text/html; charset=utf-8", "UTF-8", null);
		} else {
			wv.loadUrl(Item.bannerImage);
		}
		wv.setId(1);
		return wv;
	}

	/**
	 * Returns a view in every case. With iconDisplay "1", an empty icon address uses the bundled
	 * AdImage logo and any other address is downloaded. Otherwise the view has no image but keeps
	 * the listener that opens iconUrl.
	 */
	private View getFactoryIcon(final WebServiceDO.ItemDO Item, View v) {
		ImageView ivFactoryIcon = new ImageView(getContext());

		if (Item.iconDisplay.equals("1")) {

			if (Item.icon.equals("")) {
			
				loadBitmapFromSrc(ivFactoryIcon, AdImage.mfLogo());

			} else {
				downloadAndDisplayImage(Item.icon, ivFactoryIcon);
			}

		}

		ivFactoryIcon.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(Item.iconUrl));
				getContext().startActivity(intent);
			}
		});
		return ivFactoryIcon;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Only the size part of the width spec is kept, whatever its mode.
		ParentWidth = MeasureSpec.getSize(widthMeasureSpec);
	}

	private void loadBitmapFromSrc(ImageView iv, Bitmap imageCode) {
		iv.setImageBitmap(imageCode);
	}

	private void loadActionBitmapFromSrc(ImageView iv, int imageResourse) {

		Resources myResourse = getResources();
		InputStream is = myResourse.openRawResource(imageResourse);
		Bitmap bmp = BitmapFactory.decodeStream(is);
		iv.setImageBitmap(bmp);
	}

	/**
	 * The download runs in the background and the bitmap is set on the UI thread; a failed load
	 * sets null, leaving the view empty.
	 */
	private void downloadAndDisplayImage(final String url,
			final ImageView imageView) {

		AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {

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

	/**
	 * Any exception yields null. Decoding finishes before the return, so the finally block
	 * disconnects only after the stream has been read.
	 */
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
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	/**
	 * Decodes every URL in order; the first IOException discards all bitmaps and returns null.
	 * errorURL carries rdo.item.p with colons turned into commas, so "a:b" is sent as "a,b".
	 */
	private class DownloadTask extends
			AsyncTask<URL, Integer, List<Bitmap>> {

		String errorURL;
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

					connection = (HttpURLConnection) currentURL.openConnection();
					connection.setDoInput(true);
					connection.connect();
					InputStream input = connection.getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(input);
					bitmaps.add(bitmap);

				} catch (IOException e) {
					e.printStackTrace();

					errorURL = MessageFormat.format(
							"http://t.adserver.example/e?p={0}&errorType={1}",
							rdo.item.p.replace(":", ","), "2");

					bitmaps = null;
					if (connection != null) connection.disconnect();
					break;
				} finally {
					if (connection != null) connection.disconnect();
				}

				
			}
			return bitmaps;
			
		}

		@Override
		protected void onPostExecute(List<Bitmap> result)
		{
			// Null means a download failed: send the error ping built in doInBackground and report
			// failure.
			if(result==null){
				setFeebackTrack(5, errorURL); //HTTP Request Fail
				if(mAdViewLinstener!=null){
					mAdViewLinstener.OnAdViewLoadFail();
				}
				
			}else{
				bitmapList = result;
				if(mAdViewLinstener!=null){
					mAdViewLinstener.OnAdViewLoadSuccess();
				}				
			}
		}
	}
	
	
	/**
	 * Sends the given URL through a feebackURL task without waiting for an answer.
	 */
	private void onTrackurl(String url){
		
	
		AdManage.feebackURL feeback = new AdManage.feebackURL();		
		feeback.execute(url);
		
	}
	
	/**
	 * type 1 appends "&d=2" to the given impression URL; 2 and 3 build view and click URLs from p,
	 * the advertising id, fixed gl "0,0", brand, release, network and tcn; 4 builds the
	 * active-view URL with p unchanged; 5 appends app id, SDK version, OS version and
	 * statusCode=200. Any other type sends url as given.
	 */
	private void setFeebackTrack(int type, String url) {
		DeviceInfo deviceInfo = new DeviceInfo();
		String strOSVersion = Build.VERSION.RELEASE;
		String strBrand = Build.BRAND;

		if (type == 1) {// impTrack
			url += "&d=2";

		} else if (type == 2) {// loadAd
			url = MessageFormat
					.format("https://dmp.dmpreceiver.example/dmpreceiver/viewreceiver?DMP_SR=adsdk&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
							rdo.item.p.replace(":", ","), Andid,
							// advertising id
							"0,0", strBrand, strOSVersion,
							deviceInfo.getNetWork(getContext()),
							deviceInfo.getConnectionPara(getContext()).strTcn);
		} else if (type == 3) {// clickAdURL
			url = MessageFormat
					.format("https://dmp.dmpreceiver.example/dmpreceiver/clickreceiver?DMP_SR=adsdk&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
							rdo.item.p.replace(":", ","), Andid, "0,0",
							strBrand, strOSVersion,
							deviceInfo.getNetWork(getContext()),
							deviceInfo.getConnectionPara(getContext()).strTcn);
		} else if (type == 4) {
			// setActiveViewLog
			url = MessageFormat.format(
					"http://ad.adserver.example/adserver/av?p={0}&type=1",
					rdo.item.p);

		} else if (type == 5) {// on error
			url = url + "&"
					+ deviceInfo.getConnectionPara(getContext()).appID
					+ "&sdk="
					+ "1.2.3"
					+ "&"
					+ deviceInfo.getConnectionPara(getContext()).osVer
					+ "&statusCode=200";

		}
		onTrackurl(url);

	}

	public void setOnAdViewLoaded(AdViewLinstener Linstener) {
		mAdViewLinstener = Linstener;
	}

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);

	}

	/**
	 * Returns null instead of throwing, so callers must handle a null URL.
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
	 * Checks only the first URL. doInBackground returns the response code, or -1 when the
	 * connection fails.
	 */
	private class httpStatusCode extends
		AsyncTask<String, Integer, Integer> {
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
		protected void onPostExecute(Integer statusCode) {
			// Only exactly 200 counts as success; 204 or -1 both report failure.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				if(mAdViewLinstener!=null){
					mAdViewLinstener.OnAdViewLoadSuccess();
				}
			}else{
				if(mAdViewLinstener!=null){
					mAdViewLinstener.OnAdViewLoadFail();
				}
			}
		}

	}
	
	/**
	 * The delayed type 4 ping is posted on a separate handler, so releaseAd does not cancel it.
	 */
	private void setActiveViewLog(){
		Handler handler1 = new Handler();
	    Runnable runnable = new Runnable() {
	    	public void run() {
	    		setFeebackTrack(4, "");
	        }
	    };  
	    handler1.postDelayed(runnable, 1000);
	}
	
	

	/**
	 * The runnable requests a new ad and reposts itself, so refreshes repeat every RefreshTime
	 * until removed. requestAd only loads and preloads; the displayed banner changes only when
	 * show is called again. Refreshes reuse the stored advertising id.
	 */
	private void refreshAD() {
		refreshAdRunnable = new Runnable() {
			public void run() {
				requestAd();
				refreshAdHandler.postDelayed(refreshAdRunnable, RefreshTime);
			}
		};

		refreshAdHandler.postDelayed(refreshAdRunnable, RefreshTime);

	}

}
