/*
 * Fetches one ad for a zone, downloads its image, shows it in a draggable floating PopupWindow
 * over the host activity, and sends impression, visibility, click and error tracking requests. The
 * call chain runs getAdMaglev, then getWebAd (advertising ID off the main thread), then requestAd
 * (ad JSON), then setAd and imgDownloadTask, which report through AdMaglevListener. After a
 * success callback the caller runs show, which builds the ad view, wraps this layout in the popup,
 * attaches the drag and click handlers and fires the trackers. init must run first because it sets
 * the Activity and display metrics. The parsed response in rdo, the advertising ID in Andid and
 * Zone are shared by every later step.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdMaglevListener;
import com.velvozo.ad.Listener.AdManageListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The AdMaglev is an View that displays ads. This view can be added to a View.
 * 
 * <p>
 * Upon colsing the view, the onCloseToAdMaglev method of AdMaglevListener will
 * be invoked.
 * </p>
 * <p>
 * Upon a failed request, the onFailToAdMaglev method of AdMaglevListener will
 * be invoked.
 * </p>
 * <p>
 * Upon a clicking ad, the onClickToAdMaglev method of AdMaglevListener will be
 * invoked.
 * </p>
 * 
 */
public class AdMaglev extends RelativeLayout {

	private static final String TAG = "AdMaglev";
	/**
	 * Set false by a move with zero distance on either axis and true after a move that
	 * repositioned the popup; ACTION_UP returns it once enough moves were seen.
	 */
	private boolean ckisClick = true;
	/**
	 * Counts ACTION_MOVE events since the last ACTION_UP, which resets it; more than 5 moves make
	 * ACTION_UP return ckisClick instead of false.
	 */
	private int ckisClickCount = 0;
	/**
	 * Zone ID given to getAdMaglev; it goes into the ad request URL, error trackers and every
	 * tracker task.
	 */
	private int Zone;
	/**
	 * Advertising ID from getWebAd, or null when it could not be read; the error-report paths
	 * overwrite a null or empty value with "0", and later requests and trackers use that.
	 */
	private String Andid;
	private Context mContext;
	private Activity mActivity;
	private ImageView imageH;
	private ImageView imageP;

	private AdMaglevListener madMaglevListener;
	/**
	 * Parsed ad response, null until setAd receives a non-null result; show, the trackers and the
	 * error reports all dereference rdo.item.
	 */
	private WebServiceDO.ResultDO rdo;
	/**
	 * Bitmaps decoded by imgDownloadTask for a non-GIF ad; show displays element 0.
	 */
	private List<Bitmap> imgBitmapList;
	private PopupWindow popupWindow;
	/**
	 * Popup position in pixels: reset to 0 when the popup is built and overwritten by each drag
	 * move.
	 */
	private int popupWindowX;
	private int popupWindowY;
	/**
	 * Height in pixels of the system status_bar_height dimen, or 0 if that resource is not found;
	 * it is the popup's initial top offset and the smallest Y a drag can reach.
	 */
	private int statusBarHeight;
	private RelativeLayout rlContent;
	private RelativeLayout mainContentView;
	private ImageView ivCancel;
	/**
	 * Filled in init; its density turns the dp sizes in the layout code into pixels, and its pixel
	 * width and height bound the drag.
	 */
	private DisplayMetrics dism;
	private float windowW;
	private float windowH;
	/**
	 * Touch-down point relative to the view; move events subtract it from raw screen coordinates
	 * so the popup keeps the finger's grab offset, e.g. down at (30,40) and finger at raw
	 * (200,300) put the popup at (170,260).
	 */
	private int dwnX;
	private int dwnY;
	/**
	 * Public debug switch; init resets it to false, so it has to be set after init to enable the
	 * extra logging.
	 */
	public boolean outputDebugInfo;
	/**
	 * Only the exact value "ENG_MODE_CODE" makes setFeebackTrack log each tracker URL at warn
	 * level when outputDebugInfo is off.
	 */
	private String egModeDebugInfo;
	/**
	 * Third-party click tracker URLs for the ad on screen, filled by getThirdPartyClick and sent
	 * on each click.
	 */
	private ArrayList<String> clickTrackUrlArray = new ArrayList<String>();

	public AdMaglev(Context context) {
		super(context);
	}

	public AdMaglev(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Initialize the AdMaglev view.
	 * 
	 * @param context
	 */
	public void init(Context context) {
		// The context must be an Activity: the cast throws ClassCastException otherwise, and the
		// popup is later anchored to this Activity's decor view.
		mContext = context;
		mActivity = (Activity) context;
		
		dism = new DisplayMetrics();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(dism);

		windowH = dism.heightPixels;
		windowW = dism.widthPixels;
		// This runs after metrics are read, so a debug flag set before init is lost.
		outputDebugInfo = false;
		
		// Sends the profiling ping with the value "firsttime" at init, before any ad is loaded.
		postblueKai("firsttime");
	}

	/**
	 * The method that loads ads to the view with a specific zone ID.
	 * 
	 * @param bannerId
	 *            is the zone ID that the view will display.
	 */
	public void getAdMaglev(int bannerId) {
		// Stores the zone and starts the async chain; the outcome arrives only through the
		// listener.
		Zone = bannerId;
		getWebAd();
	}

	/**
	 * The method sets an AdMaglevListener to the view.
	 * 
	 * @param adMaglevListener
	 *            is an AdMaglevListener impletemented by the caller.
	 */
	public void setOnAdMaglevListener(AdMaglevListener adMaglevListener) {
		madMaglevListener = adMaglevListener;
	}

	/**
	 * Builds the query tail appended after z=: "adid=" plus Andid ("0" when null), then the
	 * DeviceInfo connection fields, each inserted as is between '&' separators in the order lat,
	 * lng, net, appID, osID, deviceID, ipsID, versionNum, deviceBrand, screenWidth, screenHigh,
	 * dpi, strTcn, osVer. Only adid gets its key added here.
	 */
	private String getConnParameter(Context context) {

		String adID = null;

		if (Andid == null) {
			adID = String.format("adid=%s", "0");
		} else {
			adID = String.format("adid=%s", Andid);
		}

		DeviceInfo di = new DeviceInfo();
		String lat = di.getConnectionPara(context).lat;
		String lng = di.getConnectionPara(context).lng;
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
		String dip = di.getConnectionPara(context).dpi;
		String osVer = di.getConnectionPara(context).osVer;

		return String.format("&%s&%s&%s&%s&%s&%s&%s&%s&%s"
				+ "&%s&%s&%s&%s&%s&%s", adID, lat, lng, net, appID, osID,
				deviceID, ipsID, versionNum, deviceBrand, screenWidth,
				screenHigh, dip, strTcn, osVer);
	}

	/**
	 * The advertising ID lookup blocks, so it runs in doInBackground. Any of the four caught
	 * exceptions leaves idInfo null, getId then throws NullPointerException, which is caught, and
	 * the task yields null.
	 */
	private void getWebAd() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				AdvertisingIdClient.Info idInfo = null;
				try {
					idInfo = AdvertisingIdClient
							.getAdvertisingIdInfo(mContext);
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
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
				// onPostExecute runs on the main thread, and Andid is set before requestAd so the
				// request carries the ID.
				Andid = advertId;
				requestAd();
			}
		};
		task.execute();
	}

	/**
	 * Sends the ad request through AdManage.webserviceConnect; the listener routes the response
	 * either to setAd or to onFailToAdMaglev.
	 */
	private void requestAd() {
		AdManage.webserviceConnect admanage = new AdManage.webserviceConnect(getContext());
		admanage.setOnAdManageLoaded(new AdManageListener() {

			@Override
			public void getJsonObj(String requestResult) {
				// The literal responses "error" and "error1" mean failure; any other text is
				// parsed as ad JSON.
				if (requestResult.equals("error")
						|| requestResult.equals("error1")) {
					if (madMaglevListener != null) {
						madMaglevListener.onFailToAdMaglev();
					}
				} else {
					setAd(AdManage.parserAd(requestResult));
				}
			}

			@Override
			public void getOnRequestErrorURL(String url) {
				// Request errors send a type-7 tracker, which appends zone, ID, app and SDK
				// details to the URL given, then report failure.
				setFeebackTrack(7, url);

				if (madMaglevListener != null) {
					madMaglevListener.onFailToAdMaglev();
				}
			}
		});
		admanage.setZoneId(String.valueOf(Zone));
		// String.valueOf turns a null Andid into the text "null" here, while the query tail uses
		// adid=0.
		admanage.setAdid(String.valueOf(Andid));
		String para = getConnParameter(getContext());

		String request_url = "https://ad.adhost.example/adserver/app.json?z=" + String.valueOf(Zone)
				+ para;
		if (request_url.length() == 0 || request_url.length() < 1) {
			String errorURL = MessageFormat.format("https://t.adhost.example/e?p={0}&errorType={1}", "0", "1");
			setFeebackTrack(7, errorURL);

			if (madMaglevListener != null) {
				madMaglevListener.onFailToAdMaglev();
			}
		} else {
			admanage.execute(new String[] { request_url });
		}
	}

	/**
	 * Picks the outcome of a parsed response: a null parse sends an errorType=1 tracker and fails;
	 * result "0" fails; banner type 18 starts the image download; any other type logs and fails.
	 */
	private void setAd(WebServiceDO.ResultDO parseResult) {

		if (parseResult != null) {

			rdo = parseResult;

			if (this.outputDebugInfo == true) {
				// Dumps the raw JSON kept in the static jsonValue field of webserviceConnect.
				Log.d(TAG, AdManage.webserviceConnect.jsonValue);
			}

			if (rdo.result.equals("0")) {
				if (madMaglevListener != null) {
					madMaglevListener.onFailToAdMaglev();
				}
			} else {
				switch (rdo.item.bannerType) {
				case 18: {
					// The banner image URL is the task's only input, so the loop downloads at most
					// one image.
					new imgDownloadTask().execute(rdo.item.bannerImage);
					break;
				}
				default: {
					// With debugging off this still logs, but with an empty message.
					Log.d("AdSdk-debug",
							(this.outputDebugInfo == true) ? ("Can't find effective bannertype")
									: (""));
					if (null != madMaglevListener)
						madMaglevListener.onFailToAdMaglev();
					break;
				}
				}
			}
		} else {
			String errorURL = MessageFormat.format("https://t.adhost.example/e?p={0}&errorType={1}", "0", "1");
			setFeebackTrack(7, errorURL);

			if (madMaglevListener != null) {
				madMaglevListener.onFailToAdMaglev();
			}
		}

	}

	/**
	 * Downloads each URL in order and decodes it into a Bitmap. statusCode keeps the last HTTP
	 * response code, and the first exception sends an error report and returns whatever was
	 * decoded so far.
	 */
	private class imgDownloadTask extends
			AsyncTask<String, Integer, List<Bitmap>> {

		/**
		 * Stays -1 unless a download completes; the GIF branch of onPostExecute decides success
		 * only from this value.
		 */
		int statusCode = -1;
		String errorURL;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<Bitmap> doInBackground(String... urls) {
			HttpURLConnection connection = null;
			List<Bitmap> result = new ArrayList<Bitmap>();
			URL currentURL;
			int count = urls.length;
			for (int i = 0; i < count; i++) {

				try {
					// A null or empty URL ends the loop and keeps the bitmaps already decoded.
					if (urls[i] == null || urls[i].length() < 1) {
						errorURL = MessageFormat.format("https://t.adhost.example/e?p={0}&errorType={1}",
								rdo.item.p.replace(":", ","), "2");
						break;
					} else {
						currentURL = new URL(urls[i]);

						connection = (HttpURLConnection) currentURL
								.openConnection();
						connection.setDoInput(true);
						connection.connect();

						InputStream input = connection.getInputStream();

						// BitmapFactory.decodeStream returns null for data it cannot decode, and
						// that null is still added, so the list size counts completed downloads.
						Bitmap bitmap = BitmapFactory.decodeStream(input);
						result.add(bitmap);

						statusCode = connection.getResponseCode();
					}
				} catch (IOException e) {
					errorURL = MessageFormat.format("https://t.adhost.example/e?p={0}&errorType={1}",
							rdo.item.p.replace(":", ","), "2");

					AdManage admanage = new AdManage();

					if (String.valueOf(Zone).length() < 1) {
						Zone = 0;
					}
					// This assignment changes the shared field, so later trackers and requests
					// send "0" as the ID.
					if (Andid == null || Andid.length() < 1) {
						Andid = "0";
					}
					String sdkVer = "3.1.0";
					String deviceModel = DeviceInfo.getDeviceName();
					
					if(deviceModel == null || deviceModel.length() < 0 ) {
						deviceModel = "No Data";
					}
					
					String osVer = android.os.Build.VERSION.RELEASE;
					
					if(osVer == null || osVer.length() < 0 ) {
						osVer = "No Data";
					}
					
					String combination = String.format("ADID=%s\n"
							+ "P=%s\n" + "SDK=%s\n" + "Device=%s\n"
							+ "OS=%s\n" + "<-------------------->\n", Andid,
							rdo.item.p, sdkVer, deviceModel, osVer);

					// Captures the stack trace as text through a PrintWriter over a
					// CharArrayWriter.
					CharArrayWriter cw = new CharArrayWriter();
					PrintWriter w = new PrintWriter(cw);
					e.printStackTrace(w);
					w.close();
					String exceptionText = String.format("%s\n%s", combination,
							cw.toString());

					admanage.sendException(String.valueOf(Zone), Andid,
							exceptionText, "IOException");
					return result;

				} catch (Exception e) {
					errorURL = MessageFormat.format("https://t.adhost.example/e?p={0}&errorType={1}",
							rdo.item.p.replace(":", ","), "2");

					AdManage admanage = new AdManage();

					if (String.valueOf(Zone).length() < 1) {
						Zone = 0;
					}
					if (Andid == null || Andid.length() < 1) {
						Andid = "0";
					}
					String sdkVer = "3.1.0";
					String deviceModel = DeviceInfo.getDeviceName();
					
					if(deviceModel == null || deviceModel.length() < 0 ) {
						deviceModel = "No Data";
					}
					
					String osVer = android.os.Build.VERSION.RELEASE;
					
					if(osVer == null || osVer.length() < 0 ) {
						osVer = "No Data";
					}
					
					String combination = String.format("ADID=%s\n"
							+ "P=%s\n" + "SDK=%s\n" + "Device=%s\n"
							+ "OS=%s\n" + "<-------------------->\n", Andid,
							rdo.item.p, sdkVer, deviceModel, osVer);

					CharArrayWriter cw = new CharArrayWriter();
					PrintWriter w = new PrintWriter(cw);
					e.printStackTrace(w);
					w.close();
					String exceptionText = String.format("%s\n%s", combination,
							cw.toString());

					admanage.sendException(String.valueOf(Zone), Andid,
							exceptionText, "Exception");
					return result;
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}

			}
			return result;
		}

		/**
		 * Runs on the main thread. A non-GIF ad succeeds when the list is non-empty; a GIF ad
		 * succeeds only when the last response code was 200, because show downloads the GIF bytes
		 * again itself.
		 */
		@Override
		protected void onPostExecute(List<Bitmap> result) {

			// The same lowercase ".gif" test appears in show, so both places choose the same
			// branch for a URL.
			if (!rdo.item.bannerImage.toLowerCase().contains(".gif")) {

				if (result == null || result.size() < 1) {
					Log.e(TAG, "result = " + result + "\nresult.size = "
							+ result.size() + "\n");

					if (null != madMaglevListener) {
						madMaglevListener.onFailToAdMaglev();
					}
				} else {
					// Kept for show, which must run after this success callback.
					imgBitmapList = result;

					if (null != madMaglevListener) {
						madMaglevListener.onSuccessToAdMaglev();
					}
				}

			} else {

				if (statusCode == HttpURLConnection.HTTP_OK) {
					if(madMaglevListener != null){		
						madMaglevListener.onSuccessToAdMaglev();
					}
				} else {
					if(madMaglevListener != null){		
						madMaglevListener.onFailToAdMaglev();
					}
				}
			}
		}
	}

	/**
	 * The method that displays ads on the AdMaglev view.
	 */
	public void show() {

		// Needs rdo from a successful load and, for a non-GIF ad, a non-empty imgBitmapList; any
		// banner type other than 18 only logs and shows nothing.
		View admaglev = null;

		if (rdo.item.bannerType == 18) {

			if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {

				String adGifImageUrl = rdo.item.bannerImage;
				admaglev = buildTypeGifView(adGifImageUrl);

			} else {

				admaglev = buildTypeImageView(imgBitmapList.get(0));

			}

			setAdMaglev(admaglev);
		} else {
			Log.e("AdSdk-debug", "BannerType is fail NB!");
		}
	}

	/**
	 * Id 2 is the anchor the close button aligns to in setClose, and it differs from the hand
	 * image's id 1.
	 */
	private View buildTypeImageView(Bitmap bitmap) {
		ImageView iv = new ImageView(getContext());
		iv.setImageBitmap(bitmap);
		iv.setId(2);
		return iv;
	}

	/**
	 * Returns the view at once, still empty; the bytes download asynchronously, and the animation
	 * starts in onPostExecute when they arrive.
	 */
	private View buildTypeGifView(String gifImageUrl) {

		final GifImageView gifImageView = new GifImageView(getContext());
		gifImageView.swtow = true;
		GifDataDownloader gifDownloader = new GifDataDownloader() {
			@Override
			protected void onPostExecute(byte[] result) {
				gifImageView.setBytes(result);
				gifImageView.startAnimation();
			}
		};

		gifDownloader.execute(gifImageUrl);

		gifImageView.setId(2);
		gifImageView
				.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);

		return gifImageView;

	}

	/**
	 * Opens the ad URL with ACTION_VIEW; FLAG_ACTIVITY_NEW_TASK lets startActivity run from any
	 * Context. Types 4 and 5, the stored third-party click URLs and onClickToAdMaglev follow only
	 * if startActivity returns; otherwise an exception report is sent and no click is reported.
	 */
	private void onClickAd(String url) {

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);

			setFeebackTrack(4, "");
			setFeebackTrack(5, "");
			setThirdPatryClickTrackUrl();
			if (madMaglevListener != null) {
				madMaglevListener.onClickToAdMaglev();
			}
		} catch (ActivityNotFoundException e) {

			AdManage admanage = new AdManage();

			if (String.valueOf(Zone).length() < 1) {
				Zone = 0;
			}
			if (Andid == null || Andid.length() < 1) {
				Andid = "0";
			}

			String sdkVer = "3.1.0";
			String deviceModel = DeviceInfo.getDeviceName();

			if (deviceModel == null || deviceModel.length() < 0) {
				deviceModel = "No Data";
			}

			String osVer = android.os.Build.VERSION.RELEASE;

			if (osVer == null || osVer.length() < 0) {
				osVer = "No Data";
			}

			String combination = String.format("ADID=%s\n" + "P=%s\n"
					+ "SDK=%s\n" + "Device=%s\n" + "OS=%s\n"
					+ "<-------------------->\n", Andid, rdo.item.p, sdkVer,
					deviceModel, osVer);

			CharArrayWriter cw = new CharArrayWriter();
			PrintWriter w = new PrintWriter(cw);
			e.printStackTrace(w);
			w.close();
			String exceptionText = String.format("%s\n%s", combination,
					cw.toString());

			admanage.sendException(String.valueOf(Zone), Andid, exceptionText,
					"ActivityNotFoundException");

		} catch (Exception e) {

			AdManage admanage = new AdManage();

			if (String.valueOf(Zone).length() < 1) {
				Zone = 0;
			}
			if (Andid == null || Andid.length() < 1) {
				Andid = "0";
			}

			String sdkVer = "3.1.0";
			String deviceModel = DeviceInfo.getDeviceName();

			if (deviceModel == null || deviceModel.length() < 0) {
				deviceModel = "No Data";
			}

			String osVer = android.os.Build.VERSION.RELEASE;

			if (osVer == null || osVer.length() < 0) {
				osVer = "No Data";
			}

			String combination = String.format("ADID=%s\n" + "P=%s\n"
					+ "SDK=%s\n" + "Device=%s\n" + "OS=%s\n"
					+ "<-------------------->\n", Andid, rdo.item.p, sdkVer,
					deviceModel, osVer);

			CharArrayWriter cw = new CharArrayWriter();
			PrintWriter w = new PrintWriter(cw);
			e.printStackTrace(w);
			w.close();
			String exceptionText = String.format("%s\n%s", combination,
					cw.toString());

			admanage.sendException(String.valueOf(Zone), Andid, exceptionText,
					"Exception");
		}

	}

	/**
	 * Builds the hand image with id 1 from AdImage.up and passes it with the ad view to the popup
	 * builder.
	 */
	private void setAdMaglev(View adMaglev) {
		imageH = new ImageView(getContext());
		imageH.setId(1);
		imageH.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
		imageH.setImageBitmap(AdImage.up());
		combinationAdViewtoPopContent(adMaglev, imageH);
	}

	/**
	 * Sizes with density, e.g. 2.0: content 200x300 px, ad 200x200 px at the top, and hand 100x100
	 * px at x = 200/2 - 100/2 = 50 and y = 200, centred just under the ad.
	 */
	private void combinationAdViewtoPopContent(View imgP, ImageView imgH) {

		rlContent = new RelativeLayout(getContext());
		// 100,150
		RelativeLayout.LayoutParams rllprlContent = new RelativeLayout.LayoutParams(
				(int) (100f * dism.density), (int) (150f * dism.density));
		rlContent.setLayoutParams(rllprlContent);
		// 100,100
		RelativeLayout.LayoutParams rllpP = new RelativeLayout.LayoutParams(
				(int) (100 * dism.density), (int) (100 * dism.density));
		
		rlContent.addView(imgP, rllpP);
		// 50,50
		RelativeLayout.LayoutParams rllpH = new RelativeLayout.LayoutParams(
				(int) (50 * dism.density), (int) (50 * dism.density));
		rlContent.addView(imgH, rllpH);
		imgH.setX((100 * dism.density) / 2 - (50 * dism.density) / 2);
		imgH.setY(100 * dism.density);
		setHandUpDown(imgH);
		setClose(rlContent, imgP);
		rlContent.bringToFront();

		addView(rlContent);

		bringToFront();
		// Drag state starts from the top-left corner for each popup.
		popupWindowX = 0;
		popupWindowY = 0;

		// The popup wraps this view, so the whole AdMaglev floats above the activity rather than
		// inside its layout: it leaves the layout it was added to, if any.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		// The popup takes this whole layout as its content at its own wrap-content size.
		popupWindow = new PopupWindow(this, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		statusBarHeight = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}
		// Shows the popup at the activity's top-left corner, moved down by the status bar height.
		popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT,
				popupWindowX, statusBarHeight);

		// Drag and click handling cover the whole layout, so a tap anywhere on it, including the
		// hand, can open the ad.
		setAdViewTouch(this, true, imgP);

		// Impression trackers: type 1 appends &d=2 to the ad's impression URL, type 2 sends the
		// DMP impression, type 3 sends the view receiver; third-party trackers, the 1-second
		// visibility ping and the profiling ping for the ad's value follow.
		setFeebackTrack(1, rdo.item.impTarck);
		setFeebackTrack(2, "");
		setFeebackTrack(3, "");
		setThirdPartyTrackUrl();
		setActiveViewLog();
		postblueKai(rdo.item.bluekaiValue);
	}

	private void setHandUpDown(ImageView handUpDown) {
		// Moves the hand 50 px up and back down, 1000 ms each way; repeat count -1 and REVERSE
		// make it bounce for as long as the view exists.
		TranslateAnimation handAnimation = new TranslateAnimation(0, 0, 0, -50);
		handAnimation.setDuration(1000);
		handAnimation.setRepeatCount(-1);
		handAnimation.setRepeatMode(TranslateAnimation.REVERSE);
		handUpDown.setAnimation(handAnimation);
		handAnimation.start();
	}

	/**
	 * The touch listener returns false for down and move events, so the view's own handling still
	 * runs and can end in a click; it returns true on up only to suppress the click after a drag.
	 */
	private void setAdViewTouch(final ViewGroup viewTouch,
			final boolean swOpen, final View imgp) {
		dwnX = 0;
		dwnY = 0;

		viewTouch.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (swOpen) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						dwnX = (int) event.getX();
						dwnY = (int) event.getY();
						break;

					case MotionEvent.ACTION_MOVE:
						ckisClickCount++;
						// Raw screen position minus the touch-down offset gives the popup's new
						// top-left corner.
						int xDistance = (int) (event.getRawX() - dwnX);
						int yDistance = (int) (event.getRawY() - dwnY);

						// A move with no distance on either axis marks the gesture as not a drag
						// and leaves the popup where it is.
						if (xDistance == 0 || yDistance == 0) {
							ckisClick = false;

							break;
						}
						popupWindowX = xDistance;
						popupWindowY = yDistance;
						// Clamps X: negative values become 0, and values of at least windowW
						// become windowW minus the view width, e.g. 1100 with width 1080 and a 200
						// px view gives 880.
						if (popupWindowX <= 0) {
							popupWindowX = 0;
						} else if (popupWindowX >= windowW) {
							popupWindowX = (int) (windowW - getWidth());
						}

						// Clamps Y the same way, with the status bar height as the lower bound.
						if (popupWindowY <= statusBarHeight) {
							popupWindowY = statusBarHeight;
						} else if (popupWindowY >= windowH) {
							popupWindowY = (int) (windowH - getHeight());
						}

						popupWindow.update(popupWindowX, popupWindowY,
								WindowManager.LayoutParams.MATCH_PARENT,
								WindowManager.LayoutParams.MATCH_PARENT);

						ckisClick = true;
						break;

					case MotionEvent.ACTION_UP:

						// After more than 5 moves, returning true consumes the up event, so the
						// click listener does not fire; a tap with 3 jitter moves returns false
						// and the click goes through.
						if (ckisClickCount > 5) {
							ckisClickCount = 0;
							return ckisClick;
						}

						ckisClickCount = 0;
						return false;

					default:
						return true;
					}
				}

				// With swOpen false no event is handled here.
				return false;
			}
		});

		viewTouch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only banner URL type "2" opens a link, and the literal text "null" in bannerUrl
				// counts as no link.
				if (rdo.item.bannerUrlType != null) {
					if (rdo.item.bannerUrlType.equals("2")) {
						if (!rdo.item.bannerUrl.equals("null")) {
							String url = rdo.item.bannerUrl;
							onClickAd(url);

						}
					}
				}
			}
		});
	}

	// 廣告是否可見
	private void setActiveViewLog() {
		// Runs only if the popup is showing; the Handler posts to the current thread's looper and
		// sends the type-6 visibility ping 1000 ms later.
		if (popupWindow != null && popupWindow.isShowing()) {
			Handler h = new Handler();
			Runnable r = new Runnable() {

				@Override
				public void run() {
					setFeebackTrack(6, "");
				}
			};
			h.postDelayed(r, 1000);
		}
	}

	/**
	 * Adds a close button sized at 12% of the 100x150 dp content, e.g. 24x36 px at density 2,
	 * pinned to the top-right corner of the ad view through its id.
	 */
	private void setClose(RelativeLayout bkview, View imageP) {
		RelativeLayout.LayoutParams rllpCancel = new RelativeLayout.LayoutParams(
				(int) (100f * dism.density * 0.12),
				(int) (150f * dism.density * 0.12));
		rllpCancel.addRule(RelativeLayout.ALIGN_RIGHT, imageP.getId());
		rllpCancel.addRule(RelativeLayout.ALIGN_TOP, imageP.getId());
		ivCancel = new ImageView(getContext());
		ivCancel.setImageBitmap(AdImage.dialogClose());
		bkview.addView(ivCancel, rllpCancel);
		ivCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the children and dismisses the popup before telling the listener the ad
				// was closed.
				removeAllViews();
				popupWindow.dismiss();
				if (madMaglevListener != null) {
					madMaglevListener.onCloseToAdMaglev();
				}
			}
		});
	}

	/**
	 * Turns a tracker type into a URL and sends it: 1 impression, 2 and 4 DMP impression and click
	 * through velvozoDMP_URL, 3 and 5 DMP view and click receivers, 6 visibility, and 7 error with
	 * device details appended.
	 */
	private void setFeebackTrack(int type, String url) {
		DeviceInfo deviceInfo = new DeviceInfo();
		String strOSVersion = android.os.Build.VERSION.RELEASE;
		String strBrand = android.os.Build.BRAND;

		if (type == 1) {
			url = url + "&d=2";
		} else if (type == 2) {
			velvozoDMP_URL(1);
		} else if (type == 3) {
			url = MessageFormat.format("https://dmp.dmphost.example/dmpreceiver/viewreceiver?DMP_SR=adsdk&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
					rdo.item.p.replace(":", ","), Andid, "0,0", strBrand, strOSVersion,
					deviceInfo.getNetWork(getContext()),
					deviceInfo.getConnectionPara(getContext()).strTcn);
		} else if (type == 4) {
			velvozoDMP_URL(2);
		} else if (type == 5) {
			url = MessageFormat.format("https://dmp.dmphost.example/dmpreceiver/clickreceiver?DMP_SR=adsdk&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
					rdo.item.p.replace(":", ","), Andid, "0,0", strBrand, strOSVersion,
					deviceInfo.getNetWork(getContext()),
					deviceInfo.getConnectionPara(getContext()).strTcn);
		} else if (type == 6) {
			url = MessageFormat
					.format("https://ad.adhost.example/adserver/av?p={0}&type=1", rdo.item.p);
		} else if (type == 7) {

			url = url + "&z=" + Zone + "&anid=" + Andid + "&"
					+ deviceInfo.getConnectionPara(getContext()).appID + "&sdk="
					+ "3.1.0" + "&"
					+ deviceInfo.getConnectionPara(getContext()).osVer;

		}

		// Types 2 and 4 reach here with the empty URL their callers pass, and onTrackurl drops
		// empty URLs.
		if (type != 2 || type != 4) {
			onTrackurl(url);
		}

		if (this.outputDebugInfo == true) {
			Log.d(TAG, "FeebackTrack_Type(" + type + ")");

		} else if ("ENG_MODE_CODE".equals(egModeDebugInfo)) {
			Log.w("AdSdk_ENGMode", "FeebackTrack_Type(" + type + ")" + url);
		}

	}

	/**
	 * Builds the DMP query. gl is "0,0" when lat or lng is null or shorter than 5 characters;
	 * otherwise it drops the first four characters of each, e.g. a 9-character value keeps its
	 * last 5.
	 */
	private void velvozoDMP_URL(int type) {
		DeviceInfo di = new DeviceInfo();
		String dmpType = "&DMP_TYPE=APP";
		String pInfo = "&p=" + rdo.item.p.replace(":", ",");
		String adid = "&adid=" + Andid;
		String gl = "&gl=";
		String lat = di.getConnectionPara(getContext()).lat;
		String lng = di.getConnectionPara(getContext()).lng;
		if (lat != null && lng != null) {
			if (di.getConnectionPara(getContext()).lat.length() < 5
					|| di.getConnectionPara(getContext()).lng.length() < 5) {
				gl = gl + "0,0";
			} else {
				gl = gl + di.getConnectionPara(getContext()).lat.substring(4)
						+ ","
						+ di.getConnectionPara(getContext()).lng.substring(4);
			}
		} else {
			gl = gl + "0,0";
		}

		String os = "&os=Android";
		String appid = "&" + di.getConnectionPara(getContext()).appID;
		String sdk = "&sdk=3.1.0";
		String brand = "&brand=" + Build.BRAND;
		String release = "&release=" + android.os.Build.VERSION.RELEASE;
		String nt = "&nt=" + di.getNetWork(getContext());
		String tcn = "&" + di.getConnectionPara(getContext()).strTcn;

		String combination = String.format("%s%s%s%s%s%s%s%s%s%s%s", dmpType,
				pInfo, adid, gl, os, appid, sdk, brand, release, nt, tcn);

		// Type 1 selects the impression endpoint; any other value selects the click endpoint.
		if (type == 1) {
			String impUrl = "https://cft.adhost.example/dmp/sdk?track_type=imp" + combination;
			onTrackurl(impUrl);
		} else {
			String clickUrl = "https://cft.adhost.example/dmp/sdk?track_type=click" + combination;
			onTrackurl(clickUrl);
		}
	}

	/**
	 * Builds the extra query appended to matching third-party impression URLs. The device is
	 * identified by Andid with uoo=0, or by the Android ID with uoo=1 when Andid is null.
	 */
	private String nielsenParameter() {
		String c7 = "&c7=osgrp,ANDROID";
		Boolean isTablet = AdManage.isTabletDevice(getContext());
		String c8;
		if (isTablet) {
			c8 = "&c8=devgrp,TAB";
		} else {
			c8 = "&c8=devgrp,PHN";
		}

		String android_id = Settings.Secure.getString(this.getContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		String c9;

		String uoo;
		if (Andid == null) {
			c9 = "&c9=devid," + android_id;
			uoo = "&uoo=1";
		} else {
			c9 = "&c9=devid," + Andid;
			uoo = "&uoo=0";
		}

		String c10 = "&c10=plt,MBL";
		String c12 = "&c12=apv,3.1.0";
		String c14 = "&c14=osver," + android.os.Build.VERSION.RELEASE;

		// r is the current time in whole seconds since the epoch.
		Long tsLong = System.currentTimeMillis() / 1000;
		String ts = tsLong.toString();
		String r = "&r=" + ts;

		return String.format("%s%s%s" + "%s%s%s%s%s", c7, c8, c9,
				c10, c12, c14, uoo, r);
	}

	/**
	 * Each URL gets its own feebackURL task tagged with the current ID and zone; empty URLs are
	 * not sent.
	 */
	private void onTrackurl(String url) {
		AdManage.feebackURL feeback = new AdManage.feebackURL();
		feeback.setAdid(Andid);
		feeback.setZoneId(String.valueOf(Zone));

		if (url.length() == 0 || url.length() < 1) {
			return;
		} else {
			feeback.execute(new String[] { url });
		}
	}

	/**
	 * Runs only when thirdPartyTrack is "1" and a tracker URL exists. It fetches that URL's JSON,
	 * parses it with AdManage.parserThirdParty, sends the impression URLs at once and stores the
	 * click URLs.
	 */
	private void setThirdPartyTrackUrl() {
		// The click trackers kept are the shown ad's alone.
		clickTrackUrlArray.clear();
		AdManage.webserviceConnect admanage = new AdManage.webserviceConnect(getContext());
		final AdManage manage = new AdManage();
		manage.setAdid(Andid);
		manage.setZoneId(String.valueOf(Zone));

		admanage.setOnAdManageLoaded(new AdManageListener() {
			public void getJsonObj(String requestResult) {
				WebServiceDO.thirdPartyItem tpItem = manage.parserThirdParty(requestResult);

				if (tpItem != null) {
					getThirdPartyImp(tpItem);
					getThirdPartyClick(tpItem);
				}
			}

			public void getOnRequestErrorURL(String url) {
			}
		});

		if (rdo.item.thirdPartyTrack.equals("1")) {
			String tUrl = rdo.item.thirdPartyTrackUrl;
			if (tUrl.length() == 0 || tUrl.length() < 1) {
				return;
			} else {
				admanage.execute(new String[] { tUrl });
			}
		} else {
			return;
		}
	}

	/**
	 * URLs containing the searched measurement domain are sent only when the text before it is one
	 * of the two listed prefixes, with nielsenParameter appended; with any other prefix sendTrack
	 * stays empty and is skipped. URLs without that domain are sent unchanged.
	 */
	private void getThirdPartyImp(WebServiceDO.thirdPartyItem parseResult) {
		if (parseResult != null) {

			for (int i = 0; i < parseResult.getImp().size(); i++) {
				if (parseResult.getImp().get(i).length() == 0
						|| parseResult.getImp().get(i).length() < 1) {
					continue;
				} else {
					String url = parseResult.getImp().get(i);
					String sendTrack = "";
					int searchBeginIndex = url.indexOf(".imrworldwide.com");
					if (searchBeginIndex != -1) {
						if (url.substring(0, searchBeginIndex).equals(
								"https://secure-cert")) {
							sendTrack = url + nielsenParameter();
							
						} else if (url.substring(0, searchBeginIndex).equals(
								"https://secure-gl")) {
							sendTrack = url + nielsenParameter();
							
						}
					} else {
						sendTrack = url;
					}

					if (sendTrack.length() == 0 || sendTrack.length() < 1) {
						continue;
					} else {
						onTrackurl(sendTrack);
					}
				}
			}
		}
	}

	/**
	 * Skips empty entries; duplicates are kept, and each one is sent on every click.
	 */
	private void getThirdPartyClick(WebServiceDO.thirdPartyItem parseResult) {
		if (parseResult != null) {

			for (int i = 0; i < parseResult.getClick().size(); i++) {
				if (parseResult.getClick().get(i).length() == 0
						|| parseResult.getClick().get(i).length() < 1) {
					continue;
				} else {
					String url = parseResult.getClick().get(i);

					// Click URLs are kept in clickTrackUrlArray and sent on each later click;
					// setThirdPartyTrackUrl clears it for each ad shown.
					clickTrackUrlArray.add(url);

				}
			}
		}
	}

	/**
	 * Clicks do not clear the list, so each click sends every stored URL again.
	 */
	private void setThirdPatryClickTrackUrl() {
		if (clickTrackUrlArray != null) {
			for (int i = 0; i < clickTrackUrlArray.size(); i++) {

				if (clickTrackUrlArray.get(i).length() == 0
						|| clickTrackUrlArray.get(i).length() < 1) {
					continue;
				} else {
					onTrackurl(clickTrackUrlArray.get(i));
				}

			}
		}
	}

	/**
	 * The lowercased copy is used only for the checks: "appid" is replaced by the package name,
	 * and any other value is sent in its original case. bappver is the osVer fragment without its
	 * first six characters, or "0" when that fragment is empty.
	 */
	private void postblueKai(String bSiteValue) {
		String bSiteid = "BLUEKAI_SITE_ID";
		AdManage adManage = new AdManage();
		DeviceInfo di = new DeviceInfo();
		Activity bactivity = ((Activity) getContext() == null) ? null
				: (Activity) getContext();
		String bappid = getContext().getPackageName() != "" ? getContext()
				.getPackageName() : "";
		String bsitvalue = bSiteValue.toLowerCase();
		String bappvertemp = di.getConnectionPara(getContext()).osVer;
		String bappver = bappvertemp.length() > 0 ? bappvertemp.substring(6,
				bappvertemp.length()) : "0";

		if ("".equals(bsitvalue) || bsitvalue == null) {
			
			if (this.outputDebugInfo == true) {
				Log.e("Test", "BlueKai value is empty");
			}

		} else {

			if ("appid".equals(bsitvalue)
					&& (!"".equals(bappid) && bappid != null)) {

				bSiteValue = bappid;
				adManage.sendBluekai(bactivity, getContext(), bSiteid,
						bSiteValue, bappver, this.outputDebugInfo);
			} else {
				adManage.sendBluekai(bactivity, getContext(), bSiteid,
						bSiteValue, bappver, this.outputDebugInfo);
			}
		}

	}

	/**
	 * The method releases the ad explicitly.
	 */
	public void releaseAd() {
		// Can be called before show, because the popup is dismissed only if it was created.
		removeAllViews();
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		Log.e("AdMaglev", "RELEASEAD");
	}

	/**
	 * Only the value "ENG_MODE_CODE" changes behaviour, by enabling the warn-level tracker URL
	 * log.
	 */
	public void setEgModeDebugInfo(String EGMCode) {
		this.egModeDebugInfo = EGMCode;
	}

}
