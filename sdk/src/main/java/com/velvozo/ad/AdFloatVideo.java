/*
 * Loads a full-screen floating video ad into a dialog and sends its tracking and error reports.
 * The order of calls is init, then getAdFloatVideo, then show. getAdFloatVideo fetches the
 * advertising ID in the background, requests the ad for the zone, and keeps the parsed response in
 * rdo. It then preloads the background image: a reachability check for GIF URLs, or a bitmap
 * download for others. Success or failure goes to the listener. show should only follow a success
 * callback, because it reads rdo and bitmapList. It builds a dialog with the video, slides it for
 * four seconds, then adds the background, icon, click area and close button. Impression trackers
 * fire when the dialog opens, and click trackers fire when the ad is tapped.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdFloatVideoListener;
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

public class AdFloatVideo extends RelativeLayout {
	
	private String  fvBkGifImageUrl;
	
	/**
	 * Click tracker URLs for the shown ad. getThirdPartyClick fills this list and
	 * setThirdPatryClickTrackUrl fires each entry when the ad is tapped.
	 */
	private ArrayList<String> clickTrackUrlArray=new ArrayList<String>();
	
	private Activity mActivity;
	/**
	 * Holds whichever preload task setAd started: the GIF status check or the bitmap download.
	 */
	private AsyncTask mMyTask;
	/**
	 * Andid is the advertising ID, or "0" when getWebAd could not read one. egModeDebugInfo turns
	 * on the extra tracking log in setFeebackTrack when it equals "ENG_MODE_CODE".
	 */
	private String Andid, egModeDebugInfo;
	private int Zone;
	/**
	 * Last parsed ad response. show, the click handlers and every tracker read it, so most methods
	 * below need it to be set.
	 */
	private WebServiceDO.ResultDO rdo;
	private View iconView;
	
	/**
	 * Screen size in pixels, filled by init. Every layout size below is a fraction of these
	 * values, so init must run before show.
	 */
	private float windowW, windowH;

	private AdFloatVideoListener madfloatvideolistener;

	private AdVideoView adVideoView;
	private RelativeLayout mainrlay;
	private DisplayMetrics dism;
	private VideoView adTopVideoView;
	private ImageView adMutButton,adImageView;
	/**
	 * Bitmaps decoded by DownloadTask. show uses the first entry when the background is not a GIF.
	 */
	private List<Bitmap> bitmapList;
	private Dialog customDialog;
	
	private static final String TAG = "AdFloatVideo";
  /**
   * When true, the raw ad JSON, the tracking types sent and the empty-value notice in postblueKai
   * are written to the log.
   */
  public boolean outputDebugInfo;
	
	public AdFloatVideo(Context context) {
		super(context);
	}

	public AdFloatVideo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Must be called before requesting or showing an ad. It records the activity and reads the
	 * display metrics that all later sizes derive from.
	 */
	public void init(Activity act) {
		mActivity = act;
		dism = new DisplayMetrics();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dism);
		windowH = dism.heightPixels;
		windowW = dism.widthPixels;
		// Sends the fixed value "firsttime" through postblueKai as soon as the view is set up,
		// before any ad is requested.
		postblueKai("firsttime");
	}

	/**
	 * Stores the zone and starts the chain getWebAd → requestAd → setAd. The listener hears the
	 * outcome asynchronously.
	 */
	public void getAdFloatVideo(int ZoneID) {
		Zone = ZoneID;
		getWebAd();
	}
	
	public void setOnAdFloatViewListener(AdFloatVideoListener listener) {
		madfloatvideolistener = listener;
	}
	/**
	 * <p/>
	 * Fetches the advertising id, then requests the ad.
	 * </p>
	 */
	private void getWebAd() {
		// Clears any views left from an earlier ad before starting a new request.
		removeAllViews();
		
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				// AdvertisingIdClient blocks on I/O, so it is called here in doInBackground rather
				// than on the UI thread.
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
				String advertId = "0";
				// If any lookup above failed, idInfo is still null, and the caught
				// NullPointerException leaves advertId at "0". A null ID is also mapped to "0" on
				// return.
				try {
					advertId = idInfo.getId();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				return advertId != null ? advertId : "0";
			}

			@Override
			protected void onPostExecute(String advertId) {
				// onPostExecute runs on the UI thread. Andid is set here before requestAd, so the
				// query built next carries the fetched ID or "0".
				Andid = advertId;
				requestAd();
			}
		};
		task.execute();
	}

	/**
	 * <p/>
	 * Builds the device query parameters for the ad request
	 * </p>
	 */
	private String getConnParameter(Context context) {
		// Each value is read from a fresh getConnectionPara call. Each one is joined as is, so
		// each must already be a "key=value" pair, as adID is.
		String adID , lat , lng , strTcn , net , appID , osID , deviceID , ipsID , versionNum , deviceBrand ,
				screenWidth , screenHigh , dpi , osVer;
		if (Andid == null)
			adID = String.format("adid=%s", "0");
		else
			adID = String.format("adid=%s", Andid);
		
		DeviceInfo di = new DeviceInfo();
		lat = di.getConnectionPara(context).lat;
		lng = di.getConnectionPara(context).lng;
		strTcn = di.getConnectionPara(context).strTcn;
		net = di.getConnectionPara(context).net;
		appID = di.getConnectionPara(context).appID;
		osID = di.getConnectionPara(context).osID;
    deviceID = di.getConnectionPara(context).deviceID;
    ipsID = di.getConnectionPara(context).ipsID;
    versionNum = di.getConnectionPara(context).versionNum;
    deviceBrand = di.getConnectionPara(context).deviceBrand;
    screenWidth = di.getConnectionPara(context).screenWidth;
    screenHigh = di.getConnectionPara(context).screenHigh;
    dpi = di.getConnectionPara(context).dpi;
    osVer = di.getConnectionPara(context).osVer;
		
		// Fifteen pairs are each preceded by '&', so the result appends straight onto "z=<zone>".
		// For example, zone 12 gives "app.json?z=12&adid=...&...&<osVer>".
		return String.format(
				"&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s",
				adID, lat, lng ,net, appID , osID ,  deviceID ,  ipsID ,
          versionNum  , deviceBrand , screenWidth , screenHigh , dpi , strTcn , osVer);
	}

	private void requestAd() {
		AdManage.webserviceConnect admanage = new AdManage.webserviceConnect(getContext());
		admanage.setOnAdManageLoaded(new AdManageListener() {

			// The server signals failure with the literal strings "error" and "error1". Any other
			// body is parsed into a ResultDO and passed to setAd.
			@Override
			public void getJsonObj(String requestResult) {
				if (requestResult.equals("error") || requestResult.equals("error1")) {
					if (madfloatvideolistener != null) {
						madfloatvideolistener.onFailToAdFloatVideo();
					}
				} else {
					WebServiceDO.ResultDO r = AdManage.parserAd(requestResult);
					setAd(r);
				}

			}

			@Override
			public void getOnRequestErrorURL(String errorurl) {
				// Reports the failed request URL as tracking type 7, which appends zone, ID, app
				// and SDK details, then tells the listener.
				setFeebackTrack(7, errorurl);
				if (madfloatvideolistener != null) {
					madfloatvideolistener.onFailToAdFloatVideo();
				}
			}
		});
		admanage.setZoneId(String.valueOf(Zone));
		admanage.setAdid(String.valueOf(Andid));

		String para = getConnParameter(getContext());
		String url_q = "https://ad.adnetwork.example/adserver/app.json?z="
				+ String.valueOf(Zone) + para;
		
		if(url_q.length()==0||url_q.length()<1){
			String errorURL = MessageFormat
					.format("https://t.adnetwork.example/e?p={0}&errorType={1}",
							"0",
							"1");
			setFeebackTrack(7,errorURL);
			if (madfloatvideolistener != null) {
				madfloatvideolistener.onFailToAdFloatVideo();
			}
		}else{
			// Runs the request. The response comes back through getJsonObj or getOnRequestErrorURL
			// above.
			admanage.execute(url_q);
		}
	}

	/**
		 * if the ad server returned an ad, load the picture and keep it in the List;
		 */  
		private void setAd(WebServiceDO.ResultDO r) {
			if (r != null) {
				rdo = r;
				
				// Logs the static jsonValue kept by AdManage.webserviceConnect, not a copy held by
				// this view.
				if(outputDebugInfo) {
		      Log.d(TAG, AdManage.webserviceConnect.jsonValue);
		    }				
				
				// A result of "0" means the server returned no ad for this zone.
				if (rdo.result.equals("0")) {
					if (madfloatvideolistener != null) {
						madfloatvideolistener.onFailToAdFloatVideo();
					}
				} else {
					// Only banner type 15 with media type "floatvideo" is handled. Other types
					// and other media types fail right away.
					switch (rdo.item.bannerType) {
					case 15:
						if("floatvideo".equals(rdo.item.mediaType)) {
              // The ".gif" test is case-insensitive because of toLowerCase. show repeats the same
              // test, so both paths must stay in step.
              if (rdo.item.fv_imageUrl.toLowerCase().contains(".gif")) {
                fvBkGifImageUrl = rdo.item.fv_imageUrl;
                // GIF backgrounds are not downloaded here. Only their HTTP status is checked, and
                // buildTypeGifView fetches the bytes later.
                mMyTask = new httpStatusCode().execute(fvBkGifImageUrl);
              } else {
      					mMyTask = new DownloadTask().execute(rdo.item.fv_imageUrl);
              }
						} else if (madfloatvideolistener != null) {
							madfloatvideolistener.onFailToAdFloatVideo();
						}
						break;

					default:
						if (madfloatvideolistener != null) {
							madfloatvideolistener.onFailToAdFloatVideo();
						}
						return;
					}
				}
			} else {
				// A null parse result is reported as errorType 1 with p=0, since no ad data exists
				// to identify it.
				String errorURL = MessageFormat
						.format("https://t.adnetwork.example/e?p={0}&errorType={1}",
								"0",
								"1");
				setFeebackTrack(7,errorURL);
				if (madfloatvideolistener != null) {
					madfloatvideolistener.onFailToAdFloatVideo();
				}
			}
		}
		
	/**
	 * Checks that the GIF URL answers. doInBackground returns 0 for an empty URL, -1 after any
	 * exception, or else the HTTP response code.
	 */
	private class httpStatusCode extends AsyncTask<String, Integer , Integer> {
    
    @Override
    protected void onPreExecute(){
    }
    
    @Override
    protected Integer doInBackground(String... params) {
      HttpURLConnection conn = null;
      int code = -1;
      try {
        if(params[0].length()==0||params[0].length()<1)
        return 0;

        URL currentURL = new URL(params[0]);
        conn = (HttpURLConnection) currentURL.openConnection();
        conn.setDoInput(true);
        conn.connect();
        conn.connect();
        code = conn.getResponseCode();
      } catch (IOException e) {
        // Sends an exception report whose header has the ADID, the ad's p value, SDK "3.1.0",
        // device name and OS release, then a divider and the stack trace. The same block is
        // repeated in the catch handlers below.
        AdManage adManage = new AdManage();
        if (String.valueOf(Zone).length() < 1)
          Zone = 0;
        
        if (Andid.length() < 1)
          Andid = "0";
        
        
        String sdkv    = "3.1.0";
        String device  = DeviceInfo.getDeviceName();
        if(device==null||device.length()<0)
          device = "No Data";
        String osVersion = Build.VERSION.RELEASE;
        if (osVersion == null||osVersion.length()<0)
          osVersion = "No Data";
        
        String errorPre = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid,rdo.item.p,sdkv,device,osVersion);
        CharArrayWriter cw = new CharArrayWriter();
        PrintWriter w = new PrintWriter(cw);
        e.printStackTrace(w);
        w.close();
        String postStr = String.format("%s\n%s", errorPre,cw.toString());
        adManage.sendException(String.valueOf(Zone), Andid,postStr,"IOException");
      } catch(Exception e) {
        AdManage adManage = new AdManage();
        if (String.valueOf(Zone).length() < 1)
          Zone = 0;
        
        if (Andid.length() < 1)
          Andid = "0";
        
        
        String sdkv    = "3.1.0";
        String device  = DeviceInfo.getDeviceName();
        if (device == null||device.length()<0)
          device = "No Data";
        String osVersion = Build.VERSION.RELEASE;
        if (osVersion == null||osVersion.length()<0)
          osVersion = "No Data";
        
        String errorPre = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid,rdo.item.p,sdkv,device,osVersion);
        CharArrayWriter cw = new CharArrayWriter();
        PrintWriter w = new PrintWriter(cw);
        e.printStackTrace(w);
        w.close();
        String postStr = String.format("%s\n%s", errorPre,cw.toString());
        adManage.sendException(String.valueOf(Zone), Andid,postStr,"Exception");
      } finally {
        if (conn != null) {
          conn.disconnect();
        }
      }
      return code;
    }
    
    @Override
    protected void onPostExecute(Integer result) {
      // Only HTTP 200 counts as success. A redirect, an error code, 0 or -1 all report failure.
      if (result == HttpURLConnection.HTTP_OK) {
        if (madfloatvideolistener != null) {
          madfloatvideolistener.onSuccessToAdFloatVideo();
        }
      } else {
        if (madfloatvideolistener != null) {
          madfloatvideolistener.onFailToAdFloatVideo();
        }
      }
    }
  }
		
	/**
	 * Downloads and decodes the non-GIF background. It loops over every URL passed, though setAd
	 * passes one. An empty URL ends the loop and returns what was gathered so far.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, List<Bitmap>> {
		
		/**
		 * Set on a failed download to a tracking URL with errorType 2. onPostExecute sends it when
		 * no bitmap came back.
		 */
		String errorURL;
		
		@Override
		protected void onPreExecute(){
			
		}
		
		@Override
		protected List<Bitmap> doInBackground(String... params) {
			int count = params.length;
			List<Bitmap> blist = new ArrayList<Bitmap>();
			HttpURLConnection conn = null;
			for (int i = 0; i < count; i++) {
			try {
					if(params[i].length()==0||params[i].length()<1)
						return blist;
				URL currentURL = new URL(params[i]);
				conn = (HttpURLConnection) currentURL.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream input = conn.getInputStream();
				Bitmap bmap = BitmapFactory.decodeStream(input);
						blist.add(bmap);
			} catch (IOException e) {
				// The ad's p value has ':' replaced by ',' before it goes into the URL, as in the
				// DMP trackers below.
				errorURL = MessageFormat
						.format("https://t.adnetwork.example/e?p={0}&errorType={1}",
								rdo.item.p.replace(":",","),
								"2");
				AdManage adManage = new AdManage();
        if (String.valueOf(Zone).length() < 1)
          Zone = 0;
        
        if (Andid.length() < 1)
          Andid = "0";
        
        
        String sdkv    = "3.1.0";
        String device  = DeviceInfo.getDeviceName();
        if(device==null||device.length()<0)
          device = "No Data";
        String osVersion = Build.VERSION.RELEASE;
        if (osVersion == null||osVersion.length()<0)
          osVersion = "No Data";
        
        String errorPre = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid,rdo.item.p,sdkv,device,osVersion);
        CharArrayWriter cw = new CharArrayWriter();
        PrintWriter w = new PrintWriter(cw);
        e.printStackTrace(w);
        w.close();
        String postStr = String.format("%s\n%s", errorPre,cw.toString());
        adManage.sendException(String.valueOf(Zone), Andid,postStr,"IOException");
			} catch(Exception e) {
				errorURL = MessageFormat
						.format("https://t.adnetwork.example/e?p={0}&errorType={1}",
								rdo.item.p.replace(":",","),
								"2");
        AdManage adManage = new AdManage();
        if (String.valueOf(Zone).length() < 1)
          Zone = 0;
        
        if (Andid.length() < 1)
          Andid = "0";
        
        
        String sdkv    = "3.1.0";
        String device  = DeviceInfo.getDeviceName();
        if (device == null||device.length()<0)
          device = "No Data";
        String osVersion = Build.VERSION.RELEASE;
        if (osVersion == null||osVersion.length()<0)
          osVersion = "No Data";
        
        String errorPre = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid,rdo.item.p,sdkv,device,osVersion);
        CharArrayWriter cw = new CharArrayWriter();
        PrintWriter w = new PrintWriter(cw);
        e.printStackTrace(w);
        w.close();
        String postStr = String.format("%s\n%s", errorPre,cw.toString());
        adManage.sendException(String.valueOf(Zone), Andid,postStr,"Exception");
			} finally {
				if (conn != null) {
					conn.disconnect();
				} 
			}
			}
			return blist;
		}
		 
		@Override
		protected void onPostExecute(List<Bitmap> result) {

			// An empty list means the download failed or the URL was empty. It is reported as type
			// 7 using errorURL.
			if (result.size()==0||result.size()<1) {
				setFeebackTrack(7,errorURL);
				if (madfloatvideolistener != null) {
					madfloatvideolistener.onFailToAdFloatVideo();
				}
			} else {
				bitmapList = result;
				if (madfloatvideolistener != null) {
					madfloatvideolistener.onSuccessToAdFloatVideo();
				}
			}
		}
	}
	
	/**
	 * Rebuilds the background view, choosing the same GIF or bitmap path setAd chose. It opens the
	 * dialog only while the activity is not finishing. getContext() must be an Activity for the
	 * cast to work.
	 */
	public void show() {
		View viewToLoad;
		if (rdo.item.bannerType == 15 && "floatvideo".equals(rdo.item.mediaType)) {
        if (rdo.item.fv_imageUrl.toLowerCase().contains(".gif")) {
          viewToLoad = buildTypeGifView(fvBkGifImageUrl);
        } else {
          viewToLoad = buildTypeImageView(bitmapList.get(0));
        }
        
        if (!((Activity)getContext()).isFinishing()) {
          customDialog = new Dialog(getContext(),
              16973840);
          setAdFloatVideo(viewToLoad);
        }
		} else {
			Log.e("AdNetwork-debug", "BannerType is fail NB!" );
		}
	}
	
	/**
	 * Returns the view at once. The GIF bytes are fetched asynchronously and the animation starts
	 * only when they arrive, so the view is blank until then.
	 */
	private View buildTypeGifView(String gifImageUrl) {		
		final GifImageView gifImageView = new GifImageView(getContext());
		
		new GifDataDownloader() {
			@Override
			protected void onPostExecute(final byte[] bytes) {
				gifImageView.setBytes(bytes);
				gifImageView.startAnimation();
			}
		}.execute(gifImageUrl);
		
		// This id is replaced by 5 in setBottomAdImage before the view joins mainrlay, so it does
		// not clash with the video's id 2 there.
		gifImageView.setId(1);
		gifImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The bottom URL opens only when bannerUrlType is "2" and fv_bottomBtnUrl is not
				// the literal text "null".
				if (rdo.item.bannerUrlType!=null&&rdo.item.bannerUrlType.equals("2")&&!rdo.item.fv_bottomBtnUrl.equals("null")) {
					onClickAd(rdo.item.fv_bottomBtnUrl);
				}
			}
		});
    gifImageView.setScaleType(ImageView.ScaleType.FIT_XY);
	
    return gifImageView;
	}
	
	/**
	 * Wraps the preloaded bitmap in a click-through view. The click rule is the same as for the
	 * GIF view.
	 */
	private View buildTypeImageView(Bitmap adFloatVideoImage) {
		ImageView floatVideoImageView = new ImageView(getContext());
		floatVideoImageView.setImageBitmap(adFloatVideoImage);
		floatVideoImageView.setId(2);
		floatVideoImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (rdo.item.bannerUrlType!=null&&rdo.item.bannerUrlType.equals("2")&&!rdo.item.fv_bottomBtnUrl.equals("null")) {
					onClickAd(rdo.item.fv_bottomBtnUrl);
				}
			}
		});
		floatVideoImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		
		return floatVideoImageView;
	}
	
	/**
	 * Opens the landing page, then sends click tracking: type 4 for the DMP click, type 5 for the
	 * click receiver, then the stored third-party click URLs. FLAG_ACTIVITY_NEW_TASK lets the
	 * start work from a non-activity context.
	 */
	private void onClickAd(String adUrl) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(adUrl));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
			setFeebackTrack(4,"");
			setFeebackTrack(5,"");
			setThirdPatryClickTrackUrl();
			if (madfloatvideolistener != null) {
				madfloatvideolistener.onClickToAdFloatVideo();
				// The dialog is torn down only when a listener is set, because this block sits
				// inside the listener check.
				if(mainrlay!=null){
					((ViewGroup) mainrlay.getParent()).removeView(mainrlay);
					if (customDialog != null && customDialog.isShowing())
						customDialog.dismiss();
				}
			}
		} catch (ActivityNotFoundException e) {
			// Raised when no app can handle the URL. The report uses the same
			// header-plus-stack-trace format as the download tasks.
			AdManage adManage = new AdManage();
      if (String.valueOf(Zone).length() < 1)
        Zone = 0;
      
      if (Andid.length() < 1)
        Andid = "0";
      
      
      String sdkv    = "3.1.0";
      String device  = DeviceInfo.getDeviceName();
      if(device==null||device.length()<0)
        device = "No Data";
      String osVersion = Build.VERSION.RELEASE;
      if(osVersion==null||osVersion.length()<0)
        osVersion = "No Data";
      
      String errorPre = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid,rdo.item.p,sdkv,device,osVersion);
      CharArrayWriter cw = new CharArrayWriter();
      PrintWriter w = new PrintWriter(cw);
      e.printStackTrace(w);
      w.close();
      String postStr = String.format("%s\n%s", errorPre,cw.toString());
      adManage.sendException(String.valueOf(Zone), Andid,postStr,"ActivityNotFoundException");
		} catch (Exception e) {
			AdManage adManage = new AdManage();
      if (String.valueOf(Zone).length() < 1)
        Zone = 0;
      
      if (Andid.length() < 1)
        Andid = "0";
      
      
      String sdkv    = "3.1.0";
      String device  = DeviceInfo.getDeviceName();
      if(device==null||device.length()<0)
        device = "No Data";
      String osVersion = Build.VERSION.RELEASE;
      if(osVersion==null||osVersion.length()<0)
        osVersion = "No Data";
      
      String errorPre = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n", Andid,rdo.item.p,sdkv,device,osVersion);
      CharArrayWriter cw = new CharArrayWriter();
      PrintWriter w = new PrintWriter(cw);
      e.printStackTrace(w);
      w.close();
      String postStr = String.format("%s\n%s", errorPre,cw.toString());
      adManage.sendException(String.valueOf(Zone), Andid,postStr,"Exception");
		}
	}
	
	/**
	 * <p/>
	 * Shows the dialog with the top video; after the animation the bottom
	 * image is added
	 * </p>
	 */
	private void setAdFloatVideo(final View fvBottomview) {
		// mainrlay becomes the dialog's whole content. Every later view, including the video,
		// icon, mute, background and close button, is added to it.
		mainrlay = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams rllpMain = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		customDialog.setContentView(mainrlay, rllpMain);
		customDialog.show();

		String videourl;
		videourl = rdo.item.fv_videoUrl;

		setTopVideoView(videourl);

		// Starts from the Y offset set in setTopVideoView and returns translationY to 0 over 4000
		// ms. Only when this animation ends are the background, icon move and close button added.
		mainrlay.animate().translationY(0).setDuration(4000).withEndAction(new Runnable(){
    
    @Override
    public void run() {
    	setBottomAdImage(fvBottomview);
    	if (madfloatvideolistener != null) {
    		madfloatvideolistener.onFloatVideoEnd();
    	}
    }});

		// Impression tracking fires when the dialog opens, not when the animation ends. Type 1
		// appends "&d=2" to the ad's impTarck URL, type 2 sends the DMP impression, and type 3
		// sends the view receiver URL.
		setFeebackTrack(1,rdo.item.impTarck);
		setFeebackTrack(2,"");
		setFeebackTrack(3,"");
    setThirdPartyTrackUrl();
    postblueKai(rdo.item.bluekaiValue);
	}

	/**
	 * <p/>
	 * Ad_top Create Video View
	 * </p>
	 */
	private void setTopVideoView(String Videourl) {
		Uri uri;
		uri = Uri.parse(Videourl);
		adTopVideoView = new VideoView(getContext());
		// Its id 2 anchors the icon, mute and close button rules, so other children of mainrlay
		// must not reuse it.
		adTopVideoView.setId(2);
		adTopVideoView.setVideoURI(uri);
		adTopVideoView.start();
		adTopVideoView.setFocusable(false);
		adTopVideoView.setFocusableInTouchMode(false);
		adTopVideoView.clearFocus();
		
		adVideoView = new AdVideoView(getContext());
		
    // AdVideoView gets the VideoView and ad data and supplies the mute button used below.
    adVideoView.setPlayVideoURL(adTopVideoView, rdo);
    
		// The video is full width at 16:9. For example, a 1080×1920 screen gives (1080/16)*9 =
		// 607.5, cast to a height of 607.
		RelativeLayout.LayoutParams rllpAdtopvideoview = new RelativeLayout.LayoutParams((int)windowW, (int)((windowW/16)*9));

		mainrlay.addView(adTopVideoView, rllpAdtopvideoview);
		
		// Places the layout so the video's bottom edge meets the screen's bottom. In the example
		// above, setY(1920 - 607) = 1313.
		mainrlay.setY(windowH-(int)((windowW/16)*9));
		
		// The icon is 6% of width and height, so 64×115 on 1080×1920. It is pinned to the video's
		// bottom-right corner.
		RelativeLayout.LayoutParams rllpVicon = new RelativeLayout.LayoutParams((int)(windowW*0.06), (int)(windowH*0.06));
		rllpVicon.addRule(RelativeLayout.ALIGN_RIGHT,adTopVideoView.getId());
		rllpVicon.addRule(RelativeLayout.ALIGN_BOTTOM, adTopVideoView.getId());
		setIconView(1,rllpVicon);

		// The mute button is 10% of width by 7% of height, 108×134 on 1080×1920. It is pinned to
		// the video's top-left corner.
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams((int)(windowW*0.1), (int)(windowH*0.07));
		rllp.addRule(RelativeLayout.ALIGN_LEFT,adTopVideoView.getId());
		rllp.addRule(RelativeLayout.ALIGN_TOP, adTopVideoView.getId());
		adMutButton = adVideoView.setMutButton();
		adMutButton.setLayoutParams(rllp);
		adMutButton.bringToFront();
		mainrlay.addView(adMutButton);
	}

	/**
	 * Mode 1 creates the icon and adds it. Mode 2 removes the existing icon and adds it again with
	 * new layout rules. Any other mode only brings the current icon to the front.
	 */
	private void setIconView(int mode , MarginLayoutParams inlayout) {
		if (mode == 1) {
			iconView = getFactoryIcon(rdo.item);
			mainrlay.addView(iconView,inlayout);
		}else if (mode == 2) {
			mainrlay.removeView(iconView);
			mainrlay.addView(iconView,inlayout);
		}
		iconView.bringToFront();
	}
	
	private View getFactoryIcon(WebServiceDO.ItemDO Item) {
		ImageView ivFactoryIcon = new ImageView(getContext());
		// With iconDisplay "1", an empty icon URL falls back to the built-in AdImage.mfLogo
		// bitmap. Any other iconDisplay value leaves the image empty, though the view is still
		// clickable.
		if (Item.iconDisplay.equals("1")) {
			if (Item.icon.equals("")) {
				ivFactoryIcon.setImageBitmap(AdImage.mfLogo());
			}else {
				downloadAndDisplayImage(Item.icon, ivFactoryIcon);
			}
		}
		ivFactoryIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://www.adnetwork.example"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Unlike the other reports, this one sends only the stack trace, with no ADID,
					// P, SDK, device or OS header.
					AdManage adManage = new AdManage();
          if (String.valueOf(Zone).length() < 1)
            Zone = 0;
          
          if (Andid.length() < 1)
            Andid = "0";
          
          
          CharArrayWriter cw = new CharArrayWriter();
          PrintWriter w = new PrintWriter(cw);
          e.printStackTrace(w);
          w.close();
          String postStr = cw.toString();
          adManage.sendException(String.valueOf(Zone), Andid,postStr,"ActivityNotFoundException");
				} catch (Exception e) {
					AdManage adManage = new AdManage();
          if (String.valueOf(Zone).length() < 1)
            Zone = 0;
          
          if (Andid.length() < 1)
            Andid = "0";
          
          
          CharArrayWriter cw = new CharArrayWriter();
          PrintWriter w = new PrintWriter(cw);
          e.printStackTrace(w);
          w.close();
          String postStr = cw.toString();
          adManage.sendException(String.valueOf(Zone), Andid,postStr,"Exception");
				}
			}
		});
		return ivFactoryIcon;
	}
	/**
	 * Download the factory icon
	 */
	private void downloadAndDisplayImage(final String url,
			final ImageView imageView) {
		// Loads the icon off the UI thread. A null bitmap from loadImage leaves the ImageView as
		// it was.
		AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				return url.length()>0 && url.length()>=1 ? loadImage(url) : null ;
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
	 * Returns null for an empty URL or for any exception while connecting or decoding. It logs
	 * only the stack trace and reports nothing to the server.
	 */
	private static Bitmap loadImage(String url) {
		try {
			if(url.length()==0||url.length()<1) return null;
			URL imgurl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) imgurl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream input = conn.getInputStream();
			return BitmapFactory.decodeStream(input);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Adds a close button 12% of width and height, 129×230 on 1080×1920, at the video's top-right.
	 * It is called only from setBottomAdImage, so the ad cannot be closed until the slide
	 * animation ends.
	 */
	private void setClose() {
		RelativeLayout.LayoutParams rllpClose = new RelativeLayout.LayoutParams(
				(int)(windowW * 0.12), (int)(windowH * 0.12));
		rllpClose.addRule(RelativeLayout.ALIGN_RIGHT, adTopVideoView.getId());
		rllpClose.addRule(RelativeLayout.ALIGN_TOP, adTopVideoView.getId());
		ImageView ivClose = new ImageView(getContext());
		ivClose.setImageBitmap(AdImage.dialogClose());
		mainrlay.addView(ivClose, rllpClose);
		ivClose.bringToFront();
		ivClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((ViewGroup) mainrlay.getParent()).removeView(mainrlay);
				if (customDialog != null && customDialog.isShowing())
					customDialog.dismiss();
				if (madfloatvideolistener != null) {
					madfloatvideolistener.onCloseToAdFloatVideo();
				}

			}
		});
	}

	/**
	 * Lays out the background behind the video. Id 5 makes it the anchor for the icon's new
	 * position at its bottom-right corner.
	 */
	private void setBottomAdImage(View fv_Background) {
		fv_Background.setId(5);
		
		// windowW*(windowH/windowW) gives about the full window height, so the background fills
		// the screen.
		RelativeLayout.LayoutParams rllpAdImage = new RelativeLayout.LayoutParams((int)windowW, (int)(windowW*(windowH/windowW)));
		mainrlay.addView(fv_Background, rllpAdImage);
		// Brings the video back in front of the background that was just added on top of it.
		adTopVideoView.bringToFront();
		
		RelativeLayout.LayoutParams rllVideoclick = new RelativeLayout.LayoutParams((int)windowW, (int)((windowW/16)*9));
		
		// A blank view the same size as the video, laid over it to catch taps. The mute button is
		// brought in front afterward so it stays tappable.
		View clickV = new View(getContext());
		clickV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A tap opens fv_topBtnUrl only when that URL is non-null and bannerUrlType is
				// "2".
				if (rdo.item.fv_topBtnUrl != null && rdo.item.bannerUrlType.equals("2")) {
					onClickAd(rdo.item.fv_topBtnUrl);
				}
			}
		});
		rllVideoclick.setMargins(0, 0, 0, 0);
		mainrlay.addView(clickV, rllVideoclick);
		adMutButton.bringToFront();

		RelativeLayout.LayoutParams rllpIcon = new RelativeLayout.LayoutParams((int)(windowW*0.06), (int)(windowH*0.06));
		rllpIcon.addRule(RelativeLayout.ALIGN_RIGHT,fv_Background.getId());
		rllpIcon.addRule(RelativeLayout.ALIGN_BOTTOM, fv_Background.getId());
		setIconView(2,rllpIcon);
		setClose();
	}
	
	/**
	 * FeebackURL
	 */
	private void onTrackurl(String url) {
		AdManage.feebackURL feeback = new AdManage.feebackURL();
		feeback.setAdid(Andid);
		feeback.setZoneId(String.valueOf(Zone));
		// An empty URL is dropped after the adid and zone are set, so callers can pass "" for
		// tracking types with no URL of their own.
		if (url.length()==0||url.length()<1)
			return;
		feeback.execute(url);
	}
	
	/**
	 * Builds the URL for a tracking type and sends it. Type 1 appends "&d=2". Types 2 and 4 send
	 * DMP impression and click URLs through velvozoDMP_URL. Types 3 and 5 fill the view and click
	 * receiver templates. Type 6 builds the av URL. Type 7 appends zone, ID, app, SDK and OS
	 * details to an error URL.
	 */
	private void setFeebackTrack(int TrackType , String trackURL) {
		DeviceInfo deviceInfo = new DeviceInfo();
		String strOSVersion = Build.VERSION.RELEASE;
		String strBrand = Build.BRAND;
		String trackUrlTemp = trackURL;
		if (TrackType == 1) {
			trackUrlTemp = trackUrlTemp+"&d=2";
		}else if (TrackType == 2) {
			velvozoDMP_URL(1);
		}else if (TrackType == 3) {
			// Coordinates are sent as the fixed "0,0" here, unlike velvozoDMP_URL, which uses the
			// device values when they are long enough.
			trackUrlTemp = MessageFormat
					.format("https://dmp.datapartner.example/dmpreceiver/viewreceiver?DMP_SR=adnetwork&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
							rdo.item.p.replace(":", ","),Andid,"0,0",strBrand,strOSVersion,deviceInfo.getNetWork(getContext()),deviceInfo.getConnectionPara(getContext()).strTcn);
		}else if (TrackType == 4) {
			velvozoDMP_URL(2);
		}else if (TrackType == 5) {
			trackUrlTemp = MessageFormat
					.format("https://dmp.datapartner.example/dmpreceiver/clickreceiver?DMP_SR=adnetwork&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}",
							rdo.item.p.replace(":", ","),Andid,"0,0",strBrand,strOSVersion,deviceInfo.getNetWork(getContext()),deviceInfo.getConnectionPara(getContext()).strTcn);
		}else if (TrackType == 6) {
			trackUrlTemp = MessageFormat
					.format("https://ad.adnetwork.example/adserver/av?p={0}&type=1",rdo.item.p);
		}else if (TrackType == 7) {
			trackUrlTemp = trackURL + "&z=" + Zone + "&anid=" + Andid +"&"+deviceInfo.getConnectionPara(getContext()).appID
					+"&sdk="+"3.1.0" + "&"+deviceInfo.getConnectionPara(getContext()).osVer;
		}

		if (TrackType != 2 || TrackType != 4) {
		  // For types 2 and 4, trackUrlTemp is still the caller's URL, which is "" at every call
		  // site, so onTrackurl drops it.
		  onTrackurl(trackUrlTemp);
		}
		
		if(outputDebugInfo) {
		  Log.d(TAG	,"FeebackTrack_Type(" + TrackType + ")");
		}
		
		if ("ENG_MODE_CODE".equals(egModeDebugInfo)) {
		  Log.w("AdNetwork_ENGMode"	,"FeebackTrack_Type(" + TrackType + ")" + trackUrlTemp);
		}
	}
	
	/**
	 * Sends the DMP pixel: TrackType 1 as track_type=imp, any other value as track_type=click.
	 * Both share the same query string.
	 */
	private void velvozoDMP_URL(int TrackType) {
		String gl, combination;
		DeviceInfo di = new DeviceInfo();
		String dmp_type       =   "&DMP_TYPE=APP";
		String info           =   "&p=" + rdo.item.p.replace(":", ",");
		String adid           =   "&adid=" + Andid;
		String lat, lng;
		gl                    =   "&gl=";		
		lat = di.getConnectionPara(getContext()).lat;
		lng = di.getConnectionPara(getContext()).lng;
		if(lat!=null&&lng!=null){
			// Only values of five or more characters are used, and substring(4) drops their first
			// four characters. For example, a nine-character lat keeps its last five characters.
			// Shorter or null values give "0,0".
			if(di.getConnectionPara(getContext()).lat.length()>=5&&di.getConnectionPara(getContext()).lng.length()>=5)
				gl                += di.getConnectionPara(getContext()).lat.substring(4)+","+di.getConnectionPara(getContext()).lng.substring(4);
			else
				gl                += "0,0";
		}else{
			gl                += "0,0";
		}
		String os             =   "&os=Android";
		String appid          =   "&" + di.getConnectionPara(getContext()).appID;
		String sdk            =   "&sdk="+"3.1.0";
		String brand          =   "&brand="+Build.BRAND;
		String release        =   "&release="+Build.VERSION.RELEASE;
		String nt             =   "&nt="+di.getNetWork(getContext());
		String tcn            =   "&"+di.getConnectionPara(getContext()).strTcn;
		
		combination = String.format("%s%s%s%s%s%s%s%s%s%s%s", dmp_type , info , adid , gl , os , appid ,sdk ,brand
				,release ,nt ,tcn);
		
		if (TrackType == 1) {
			gl = "https://cft.adnetwork.example/dmp/sdk?track_type=imp"+combination;
			onTrackurl(gl);
		}else {
			gl = "https://cft.adnetwork.example/dmp/sdk?track_type=click"+combination;
			onTrackurl(gl);
		}
	}

	
	/**
	 * Posts tracking type 6 after a 1000 ms delay on a Handler tied to the calling thread's
	 * looper.
	 */
	private void setActiveViewLog() {
		Handler handler1 = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public
			void run() {
				setFeebackTrack(6, "");
			}
		};
		handler1.postDelayed(runnable, 1000);
	}

	/**
	 * Builds the extra query appended to qualifying impression URLs in getThirdPartyImp. c8 is TAB
	 * or PHN from isTabletDevice. c9 uses Andid with uoo=0, or the secure ANDROID_ID with uoo=1
	 * when Andid is null. r is the current Unix time in whole seconds, so 12345678 ms gives
	 * r=12345.
	 */
	private String nielsenParameter() {
		String c7 = "&c7=osgrp,ANDROID";
		String c8,c9,c10,c12,c14,uoo,r;
		Boolean isTablet=AdManage.isTabletDevice(getContext());
		if(isTablet){
			 c8 = "&c8=devgrp,TAB";
		}else{
			 c8 = "&c8=devgrp,PHN";
		}
		
		String android_id = Settings.Secure.getString(getContext().getContentResolver(),
              Settings.Secure.ANDROID_ID); 
		String otherID = android_id;
		if(Andid==null){
	    c9 = "&c9=devid," + otherID;
	    uoo = "&uoo=1";
		}else{
			 c9 = "&c9=devid," + Andid;
			 uoo = "&uoo=0";
	  }
		
		c10 = "&c10=plt,MBL";
		c12 = "&c12=apv,"+"3.1.0";
		c14 = "&c14=osver,"+Build.VERSION.RELEASE;
		Long tsLong = System.currentTimeMillis()/1000;
		String ts = tsLong.toString();
		r = "&r="+ts;
		
		return String.format("%s%s%s%s%s%s%s%s", c7 , c8 ,c9 ,c10 ,c12,c14,uoo,r);
	}
	
  /**
   * 第三方追蹤碼
   * */
	private void setThirdPartyTrackUrl() {
		// The click trackers kept are the shown ad's alone.
		clickTrackUrlArray.clear();
		// Fetches the ad's third-party tracking list only when thirdPartyTrack is "1" and its URL
		// is non-empty. Request errors are ignored.
		AdManage.webserviceConnect admanage = new AdManage.webserviceConnect(getContext());
		final AdManage manage=new AdManage();
		manage.setAdid(Andid);
		manage.setZoneId(String.valueOf(Zone));
		admanage.setOnAdManageLoaded(new AdManageListener() {

			@Override
			public void getJsonObj(String requestResult) {
				WebServiceDO.thirdPartyItem tpItem=manage.parserThirdParty(requestResult);
				if(tpItem!=null){
					// Impression URLs are sent as soon as the list arrives. Click URLs are only
					// stored, and fire later from onClickAd.
					getThirdPartyImp(tpItem);
					getThirdPartyClick(tpItem);
				}
			}

			@Override
			public void getOnRequestErrorURL(String errorurl) {
				
			}
		});
		
		if (rdo.item.thirdPartyTrack.equals("1")) {
			String tUrl=rdo.item.thirdPartyTrackUrl;
			if(tUrl.length()==0||tUrl.length()<1)
				return;
			admanage.execute(tUrl);
		}
		
	}
	
	private void getThirdPartyImp(WebServiceDO.thirdPartyItem parseResult) {
		String sendTrack;
		if (parseResult != null) {
			for (int i=0; i<parseResult.getImp().size(); i++) {
				if(parseResult.getImp().get(i).length()==0||parseResult.getImp().get(i).length()<1)
					continue;
				String url = parseResult.getImp().get(i);
				sendTrack="";
			  // URLs that contain the fixed measurement host get nielsenParameter appended, but
			  // only when the text before the host equals one of the two listed prefixes. Any
			  // other prefix leaves sendTrack empty, so the URL is skipped.
			  int searchBeginIndex = url.indexOf(".imrworldwide.com");
		    if (searchBeginIndex != -1) {
		    	if (url.substring(0, searchBeginIndex).equals("https://secure-cert")) {
		    		sendTrack = url+nielsenParameter();
		      }else if( url.substring(0, searchBeginIndex).equals("https://secure-gl")){
		      	sendTrack = url + nielsenParameter();
		      }
		    }else {
		    	sendTrack = url;
		    }
		    if(sendTrack.length()==0||sendTrack.length()<1)
		    	continue;
		    onTrackurl(sendTrack);
		    
		  }
		}
		
	}
	
	private void getThirdPartyClick(WebServiceDO.thirdPartyItem parseResult) {
		if (parseResult != null) {
			for (int i=0; i<parseResult.getClick().size(); i++) {
				if(parseResult.getClick().get(i).length()==0||parseResult.getClick().get(i).length()<1)
					continue;
				String url = parseResult.getClick().get(i);
				clickTrackUrlArray.add(url);
		  }
		}
	}
	
	/**
	 * Fires each stored non-empty click URL through onTrackurl. The list persists until the next
	 * setThirdPartyTrackUrl clears it.
	 */
	private void setThirdPatryClickTrackUrl() {
		if (clickTrackUrlArray != null) {
			for (int i = 0; i < clickTrackUrlArray.size(); i++) {
				if (clickTrackUrlArray.get(i).length()==0||clickTrackUrlArray.get(i).length()<1)continue;
				onTrackurl(clickTrackUrlArray.get(i));
			}
		}
	}
	
  /**
   * BlueKai埋碼
   * */
  private void postblueKai(String bSiteValue) {
      String bSiteid="YOUR_BLUEKAI_SITE_ID";
      AdManage adManage = new AdManage() ;
      DeviceInfo di = new DeviceInfo();
      Activity bactivity = (getContext() instanceof Activity?(Activity)getContext():null);
      String bappid= getContext().getPackageName()!=""?getContext().getPackageName():"";
      // The lowercased copy is used only in the checks below. Unless the value is "appid",
      // sendBluekai receives the original bSiteValue with its case unchanged.
      String bsitvalue=bSiteValue.toLowerCase();
      String bappvertemp = di.getConnectionPara(getContext()).osVer;
      // Takes osVer from its seventh character onward, so a ten-character value gives the last
      // four characters. An empty osVer gives "0".
      String bappver = bappvertemp.length()>0?bappvertemp.substring(6, bappvertemp.length()):"0";

      if(("".equals(bsitvalue) || bsitvalue==null))
      {  
        Boolean bdeBug = outputDebugInfo;
        if(bdeBug){
          Log.e("Test","BlueKai value is empty");
        }
      }
      else
      {	
      	// The value "appid", in any case, is replaced by the app's package name before sending.
      	if("appid".equals(bsitvalue) && !"".equals(bappid) &&  bappid!=null){
      		bSiteValue = bappid;
      		adManage.sendBluekai(bactivity,getContext(),bSiteid,bSiteValue,bappver,outputDebugInfo);
      	}else {
      		adManage.sendBluekai(bactivity,getContext(),bSiteid,bSiteValue,bappver,outputDebugInfo);
  		}
      }
  }
	
	public void setEgModeDebugInfo(String EGMCode) {
	  egModeDebugInfo = EGMCode;
	}

  /**
   * Clears this view's children and dismisses the dialog if it is showing.
   */
  public void releaseAd() {
    removeAllViews();

    if (customDialog != null && customDialog.isShowing())
      customDialog.dismiss();
  }

}
