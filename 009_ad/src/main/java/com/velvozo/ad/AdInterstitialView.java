/*
 * Fetches one full-screen interstitial ad and shows it in a Dialog, reporting each step to an
 * AdInterstitialListener and to tracking endpoints. getFullScreenAd stores the zone, getWebAd
 * reads the advertising id off the UI thread, and requestAd sends the zone and device parameters
 * to AdManage.webserviceConnect. Its callback, setAd, keeps the parsed result in rdo and starts
 * DownloadTask or httpStatusCode, which report success or failure. After onSuccessToFullAd the
 * caller invokes show(), which builds views from rdo, bitmapList and the GIF address and opens the
 * dialog. Tracking goes through setFeebackTrack, feebackVideo and onTrackurl, and the video
 * milestone counters and running flag are shared with a polling thread.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.velvozo.ad.GifView.GifDataDownloader;
import com.velvozo.ad.GifView.GifImageView;
import com.velvozo.ad.Listener.AdInterstitialListener;
import com.velvozo.ad.Listener.AdManageListener;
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

import org.apache.http.message.BasicNameValuePair;

/**
 * The shown code clears this layout's children on each load and adds none itself; the ad is drawn
 * inside a Dialog that setFullBannerAd or setFullVideoAd builds at show time.
 */
public class AdInterstitialView extends RelativeLayout {
    private List<BasicNameValuePair> lstParams = new ArrayList<BasicNameValuePair>();

    private static final String TAG = "CFNativeAd";

    private VideoView ivVideo;
    private AdInterstitialListener mAdInterstitialListener;
    private String zone;
    private String adGifImageUrl;
    /**
     * Zone id from getFullScreenAd. It is sent as the z parameter of the ad request and embedded
     * in the id of every video progress track.
     */
    private int Zone;
    private Dialog customDialog;
    private WebView wvDialog;
    private int Width = LayoutParams.WRAP_CONTENT, Height = LayoutParams.WRAP_CONTENT;
    /**
     * Advertising id set once the background lookup ends. It is "0" when the lookup failed and
     * null before it finishes; getConnParameter sends "0" in that case.
     */
    private String Andid;
    /**
     * Set true when the video is prepared and read by the polling thread as its loop condition.
     * The completion listener, the close button and pauseAd clear it, which ends the loop.
     */
    boolean running = false;
    /**
     * startNum, firstNum, midNum, thirdNum and activeViewNum are incremented on every poll that
     * falls in their range. A track is sent only when a counter first reaches 1, so each of these
     * milestones is reported once per instance.
     */
    private int startNum = 0;
    private int firstNum = 0;
    private int midNum = 0;
    private int thirdNum = 0;
    private int activeViewNum = 0;
    /**
     * Last non-null parsed response. show, the click handlers and the tracking types 2, 3 and 4
     * read it, so they need setAd to have run first.
     */
    private WebServiceDO.ResultDO rdo;
    public boolean outputDebugInfo;
    /**
     * Bitmaps set by DownloadTask in the order their URLs were given: index 0 is the banner, and
     * for type 6 index 1 is the left button and index 2 the right button.
     */
    private List<Bitmap> bitmapList;
    private AsyncTask mMyTask;

    public AdInterstitialView(Context context) {
        super(context);
    }

    public AdInterstitialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * getFullScreenAd 取得全螢幕廣告
     *
     * @param Id Zone Id
     */
    public void getFullScreenAd(int Id) {
        removeAllViews();
        Zone = Id;
        Width = LayoutParams.WRAP_CONTENT;
        Height = LayoutParams.WRAP_CONTENT;
        //---- 取AD ID----
        getWebAd();
    }

    private void getWebAd() {
        removeAllViews();
        // The advertising id is fetched in doInBackground because the Play services lookup blocks
        // on I/O. onPostExecute then continues on the UI thread, so requestAd always sees Andid
        // already set.
        final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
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
                // If any of the three caught exceptions left idInfo null, getId throws the
                // NullPointerException caught below, and the id stays "0".
                String advertId = "0";
                try {
                    advertId = idInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                return advertId;
            }

            protected void onPostExecute(String advertId) {
                Andid = advertId;
                //---- 取AD JSON, once the advertising id is known----
                requestAd();
            }
        };
        task.execute();
    }

    /**
     * Returns a query tail that starts with "&" and joins sixteen pieces with "&". Only adid
     * receives its key here; the DeviceInfo strings are inserted exactly as returned. The format
     * arguments put strTcn before osVer, so reordering the reads must keep the argument list in
     * step.
     */
    private String getConnParameter(Context context) {
        String adID = "";
        if (Andid == null) {
            adID = String.format("adid=%s", "0");
        } else {
            adID = String.format("adid=%s", Andid);
        }
        // Each value comes from its own getConnectionPara call on one DeviceInfo instance.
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
        return String.format("&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s", adID, lat, lng, anID, net, appID, osID, deviceID, ipsID, versionNum, deviceBrand, screenWidth, screenHigh, dip, strTcn, osVer);
    }

    /**
     * requestAd 從網路上抓取廣告內容
     */
    private void requestAd() {
        // The loader reports in two ways: a parsed result goes to setAd, and an error address it
        // supplies is sent as-is through onTrackurl.
        final AdManage.webserviceConnect admanage = new AdManage.webserviceConnect(getContext());
        admanage.setOnAdManageLoaded(new AdManageListener() {
            @Override
            public void getJsonObj(WebServiceDO.ResultDO parseResult) {
                setAd(parseResult);
            }

            @Override
            public void getOnRequestErrorURL(String url) {
                onTrackurl(url);
            }
        });

        String para = getConnParameter(getContext());
        // The zone is appended as z, and para supplies its own leading "&" for the remaining
        // parameters.
        String requestUrl = "https://ad.adnetwork.example/adserver/app.json?z=" + String.valueOf(Zone) + para;
        admanage.execute(requestUrl);
    }

    /**
     * setAd 顯示廣告
     *
     * @param parseResult json物件
     */
    private void setAd(WebServiceDO.ResultDO parseResult) {
        // A null parse result sends an error track through type 5, which appends app, OS and
        // status fields to errorURL, and then reports failure.
        if (parseResult != null) {
            rdo = parseResult;
            if (outputDebugInfo) {
                Log.d(TAG, AdManage.webserviceConnect.jsonValue);
            }

            // A result of "0" means no ad is served, so the listener gets onFailToFullAd. rdo is
            // still replaced by this response.
            if (rdo.result.equals("0")) {
                if (mAdInterstitialListener != null) {
                    mAdInterstitialListener.onFailToFullAd();
                }
            } else {
                URL url1;
                // Only banner types 5 and 6 start a download; any other type reports failure and
                // returns.
                switch (rdo.item.bannerType) {
                    case 5:
                        // When bannerType is 5 and mediaType is not "Image", nothing is started
                        // and no listener callback fires.
                        if (rdo.item.mediaType.equals("Image")) {
                            // A GIF is matched by ".gif" anywhere in the lower-cased address. Here
                            // the address is only checked for an HTTP 200 reply; the GIF bytes are
                            // fetched later by buildTypeGifView when show runs.
                            if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                                adGifImageUrl = rdo.item.bannerImage;
                                mMyTask = new httpStatusCode().execute(adGifImageUrl);

                                break;
                            } else {
                                // stringToURL returns null for a malformed address, and
                                // DownloadTask turns that null into a failure.
                                url1 = stringToURL(rdo.item.bannerImage);
                                mMyTask = new DownloadTask().execute(url1);
                            }
                        }
                        break;
                    case 6:
                        // Both branches download the banner, left and right images. For a GIF
                        // banner, index 0 of the result is not used, because show builds a GIF
                        // view from adGifImageUrl instead.
                        if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                            adGifImageUrl = rdo.item.bannerImage;
                            url1 = stringToURL(rdo.item.bannerImage);
                            URL url2 = stringToURL(rdo.item.leftImage);
                            URL url3 = stringToURL(rdo.item.rightImage);
                            mMyTask = new DownloadTask().execute(url1, url2, url3);
                            break;
                        } else {
                            url1 = stringToURL(rdo.item.bannerImage);
                            URL url2 = stringToURL(rdo.item.leftImage);
                            URL url3 = stringToURL(rdo.item.rightImage);
                            mMyTask = new DownloadTask().execute(url1, url2, url3);
                        }
                        break;
                    default:
                        if (mAdInterstitialListener != null) {
                            mAdInterstitialListener.onFailToFullAd();
                        }
                        return;

                }
            }
        } else {
            // This failure happens before any item exists, so the error address carries fixed
            // values in place of the request info.
            String errorURL = MessageFormat.format("http://t.adnetwork.example/e?p={0}&errorType={1}", "0","1");
            setFeebackTrack(5, errorURL);
            if (mAdInterstitialListener != null) {
                mAdInterstitialListener.onFailToFullAd();
            }
        }
    }

    /**
     * setFullBannerAd 設定dialog內容
     *
     * @param adBanner banner圖或gifview
     */
    private void setFullBannerAd(final View adBanner) {
        // Returns without showing anything unless the ad is type 5.
        if (rdo.item.bannerType == 5) {
            int bannerLayoutWidth = 0;
            int bannerLayoutHeight = 0;
            double bannerTimes = 0.8;//廣告佔螢幕之比例

            Activity activity = (Activity) getContext();
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // The banner takes 80% of the shorter screen side and keeps a 320:480 width-to-height
            // ratio. In landscape 1920x1080 the height is 864 and the width is 864*320/480 = 576.
            // In portrait 1080x1920 the width is 864 and the height is 1296. On a square display
            // neither branch runs, so both sizes stay 0.
            if (metrics.widthPixels > metrics.heightPixels) {//寬>高

                bannerLayoutWidth = ((int) (metrics.heightPixels * bannerTimes) * 320) / 480;//比例修正
                bannerLayoutHeight = (int) (metrics.heightPixels * bannerTimes);

            } else if (metrics.widthPixels < metrics.heightPixels) {//寬<高

                bannerLayoutWidth = (int) (metrics.widthPixels * bannerTimes);
                bannerLayoutHeight = ((int) (metrics.widthPixels * bannerTimes) * 480) / 320;//比例修正
            }

            // The banner is centered in rlDialog; the icon and close button align to it by its id.
            final RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(bannerLayoutWidth, bannerLayoutHeight);
            rllp.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);

            final RelativeLayout rlDialog = new RelativeLayout(getContext());
            rlDialog.setBackgroundColor(Color.parseColor("#9f000000"));
            rlDialog.addView(adBanner, rllp);

            // getFactoryIcon returns a view in every case. When icon display is off, that view is
            // an ImageView with no image.
            final View vFactoryIcon = getFactoryIcon(rdo.item, adBanner);

            if (vFactoryIcon != null) {
                // The icon is a square 6% of the banner width (51 px for an 864 px banner), pinned
                // to the banner's bottom-right corner. Builder views use id 1 for the banner,
                // which these rules refer to.
                final RelativeLayout.LayoutParams rllpIcon = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.06), (int) (bannerLayoutWidth * 0.06));
                rllpIcon.addRule(RelativeLayout.ALIGN_RIGHT, adBanner.getId());
                rllpIcon.addRule(RelativeLayout.ALIGN_BOTTOM, adBanner.getId());
                rlDialog.addView(vFactoryIcon, rllpIcon);
            }

            // The close button is a square 12% of the banner width (103 px for 864), pinned to the
            // banner's top-left corner.
            RelativeLayout.LayoutParams rllpCancel = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.12), (int) (bannerLayoutWidth * 0.12));
            rllpCancel.addRule(RelativeLayout.ALIGN_LEFT, adBanner.getId());
            rllpCancel.addRule(RelativeLayout.ALIGN_TOP, adBanner.getId());

            ImageView ivCancel = new ImageView(getContext());
            loadBitmapFromSrc(ivCancel, AdImage.dialogClose());
            rlDialog.addView(ivCancel, rllpCancel);

            // The second argument is the theme resource id passed to the Dialog constructor. A
            // default ColorDrawable is transparent, so the only fill seen is rlDialog's own
            // background.
            customDialog = new Dialog(getContext(), 16973840);
            Window window = customDialog.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new ColorDrawable());

            // Notifies the listener, dismisses the dialog, and then detaches rlDialog from its
            // parent view.
            ivCancel.setOnClickListener(new OnClickListener() {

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
            customDialog.show();

            // Type 1 sends the impression address with "&d=2" added; type 2 builds a view report
            // from rdo and ignores the empty string passed in.
            setFeebackTrack(1, rdo.item.impTarck);
            setFeebackTrack(2, "");
        }
    }

    private void setFullVideoAd(final View adBanner, View leftBtnImg, View rightBtnImg) {
        // Returns without showing anything unless the ad is type 6. Sizing follows the same 80%
        // and 320:480 rule as the banner variant.
        if (rdo.item.bannerType == 6) {
            int bannerLayoutWidth = 0;
            int bannerLayoutHeight = 0;
            double bannerTimes = 0.8;//廣告佔螢幕之比例

            Activity activity = (Activity) getContext();
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            if (metrics.widthPixels > metrics.heightPixels) {//寬>高

                bannerLayoutWidth = ((int) (metrics.heightPixels * bannerTimes) * 320) / 480;//比例修正
                bannerLayoutHeight = (int) (metrics.heightPixels * bannerTimes);

            } else if (metrics.widthPixels < metrics.heightPixels) {//寬<高

                bannerLayoutWidth = (int) (metrics.widthPixels * bannerTimes);
                bannerLayoutHeight = ((int) (metrics.widthPixels * bannerTimes) * 480) / 320;//比例修正
            }

            final View vLeft = leftBtnImg;
            final View vRight = rightBtnImg;

            final RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(bannerLayoutWidth, bannerLayoutHeight);//Banner圖
            rllp.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);

            final RelativeLayout rlDialog = new RelativeLayout(getContext());
            rlDialog.setBackgroundColor(Color.parseColor("#9f000000"));
            rlDialog.addView(adBanner, rllp);

            // The video spans the banner width and 40% of its height, placed by margins measured
            // from the full display. In portrait 1080x1920 with a 1296 px banner, vtop = 1920 -
            // (312 + 777) = 831, which is 519 px below the banner top, about 40% down. The side
            // margins are (1080 - 864) / 2 = 108.
            ivVideo = new VideoView(getContext());
            RelativeLayout.LayoutParams rllpVideo = new RelativeLayout.LayoutParams(bannerLayoutWidth, (int) (bannerLayoutHeight * 0.4));
            int vtop = metrics.heightPixels - (((metrics.heightPixels - bannerLayoutHeight) / 2) + (int) (bannerLayoutHeight * 0.60));
            int vleft = (metrics.widthPixels - bannerLayoutWidth) / 2;
            int vright = (metrics.widthPixels - bannerLayoutWidth) / 2;
            int vbottom = 0;
            rllpVideo.setMargins(vleft, vtop, vright, vbottom);
            rlDialog.addView(ivVideo, rllpVideo);

            Uri video = Uri.parse(rdo.item.videoUrl);
            ivVideo.setVideoURI(video);

            // Any touch on the video calls pauseAd, which dismisses the whole dialog. Returning
            // true consumes the event.
            ivVideo.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    pauseAd();
                    return true;
                }
            });

            // p is split on ":" and its fourth field is used as the request id. A p with fewer
            // than four fields throws ArrayIndexOutOfBoundsException here.
            final String Track = rdo.item.vTrack;
            String p = rdo.item.p;
            String[] parts = p.split(":");
            final String requestID = parts[3];

            // Once prepared, a worker thread polls every 500 ms and passes whole seconds to
            // sendTrack. The do-while sends at least one report, and the loop stops when running
            // is cleared or the position reaches the duration.
            ivVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    running = true;
                    final int duration = ivVideo.getDuration();//取得影音庫中時間
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            do {
                                sendTrack(duration / 1000, ivVideo.getCurrentPosition() / 1000, getVideoFullAdVtrack(Track, requestID, String.valueOf(duration / 1000)));
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {

                                    e.printStackTrace();
                                }
                            } while (running && ivVideo.getCurrentPosition() < duration);
                        }
                    }).start();
                }
            });

            // Completion stops polling and sends event 5 on the raw vTrack, separate from the
            // derived progress address that sendTrack uses.
            ivVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    running = false;
                    feebackVideo(Track, 5);
                }
            });

            ivVideo.start();

            // The start event goes to the raw vTrack when playback is requested; sendTrack also
            // sends its own start event to the derived address.
            feebackVideo(rdo.item.vTrack, 1);

            final View vFactoryIcon = getFactoryIcon(rdo.item, adBanner);

            if (vFactoryIcon != null) {
                RelativeLayout.LayoutParams rllpIcon = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.06), (int) (bannerLayoutWidth * 0.06));
                rllpIcon.addRule(RelativeLayout.ALIGN_RIGHT, adBanner.getId());
                rllpIcon.addRule(RelativeLayout.ALIGN_BOTTOM, adBanner.getId());
                rlDialog.addView(vFactoryIcon, rllpIcon);
            }

            // Each button is 40% of the banner width and 12% of its height, with its top 80% down
            // the banner. In the 1080x1920 example the left margin is 1080 - (108 + 803) = 169,
            // which is 61 px into the banner. The right button uses 0.46, giving 575, which is 467
            // px into the banner.
            if (vLeft != null) {
                RelativeLayout.LayoutParams rllpLeft = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.4), (int) (bannerLayoutHeight * 0.12));
                int vLtop = metrics.heightPixels - (((metrics.heightPixels - bannerLayoutHeight) / 2) + (int) (bannerLayoutHeight * 0.20));
                int vLleft;
                vLleft = metrics.widthPixels - (((metrics.widthPixels - bannerLayoutWidth) / 2) + (int) (bannerLayoutWidth * 0.93));
                int vLright = 0;
                int vLbottom = 0;
                rllpLeft.setMargins(vLleft, vLtop, vLright, vLbottom);

                rlDialog.addView(vLeft, rllpLeft);
            }

            if (vRight != null) {
                RelativeLayout.LayoutParams rllpRight = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.4), (int) (bannerLayoutHeight * 0.12));
                int RLtop = metrics.heightPixels - (((metrics.heightPixels - bannerLayoutHeight) / 2) + (int) (bannerLayoutHeight * 0.20));
                int RLleft;
                RLleft = metrics.widthPixels - (((metrics.widthPixels - bannerLayoutWidth) / 2) + (int) (bannerLayoutWidth * 0.46));
                int RLright = 0;
                int RLbottom = 0;
                rllpRight.setMargins(RLleft, RLtop, RLright, RLbottom);
                rlDialog.addView(vRight, rllpRight);
            }

            RelativeLayout.LayoutParams rllpCancel = new RelativeLayout.LayoutParams((int) (bannerLayoutWidth * 0.12), (int) (bannerLayoutWidth * 0.12));
            rllpCancel.addRule(RelativeLayout.ALIGN_LEFT, adBanner.getId());
            rllpCancel.addRule(RelativeLayout.ALIGN_TOP, adBanner.getId());

            ImageView ivCancel = new ImageView(getContext());
            loadBitmapFromSrc(ivCancel, AdImage.dialogClose());
            rlDialog.addView(ivCancel, rllpCancel);

            customDialog = new Dialog(getContext(), 16973840);
            Window window = customDialog.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new ColorDrawable());

            // Clears running so the polling thread stops, then notifies the listener and dismisses
            // the dialog.
            ivCancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    running = false;
                    if (mAdInterstitialListener != null) {
                        mAdInterstitialListener.onCloseFullAd();
                    }
                    customDialog.dismiss();
                }
            });

            customDialog.setContentView(rlDialog);
            customDialog.show();

            // The impression and view reports are sent once the dialog is showing, as in the
            // banner variant.
            setFeebackTrack(1, rdo.item.impTarck);
            setFeebackTrack(2, "");

        }
    }

    /**
     * show 設定自定義dialog
     */
    public void show() {
        // Reads rdo and bitmapList, so call it only after onSuccessToFullAd. For a type 5 GIF only
        // adGifImageUrl is used, since bitmapList is not filled on that path. Type 5 schedules its
        // active-view report here, while type 6 gets it from sendTrack at second 2.
        if (rdo.item.bannerType == 5) {
            View vBanner = null;
            if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                vBanner = buildTypeGifView(adGifImageUrl);
            } else {
                vBanner = buildTypeImageView(bitmapList.get(0));
            }
            setFullBannerAd(vBanner);
            setActiveViewLog();

        } else if (rdo.item.bannerType == 6) {
            View vBanner = null;
            View vLeft = null;
            View vRight = null;
            // Both branches take the left and right bitmaps from indexes 1 and 2, so bitmapList
            // must hold three entries for type 6.
            if (rdo.item.bannerImage.toLowerCase().contains(".gif")) {
                vBanner = buildTypeGifView(adGifImageUrl);
                vLeft = buildLeftImageView(bitmapList.get(1));
                vRight = buildRightImageView(bitmapList.get(2));
            } else {
                vBanner = buildTypeImageView(bitmapList.get(0));
                vLeft = buildLeftImageView(bitmapList.get(1));
                vRight = buildRightImageView(bitmapList.get(2));
            }
            setFullVideoAd(vBanner, vLeft, vRight);
        }
    }

    /**
     * buildTypeGifView 建立banner GifView
     *
     * @param gifImageUrl banner GIF 圖網址
     * @return 返回自定義view到setAdDialog
     */
    private View buildTypeGifView(String gifImageUrl) {
        // Frames pass through unchanged, and the stop callback does nothing.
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

        // The GIF bytes arrive asynchronously, and the animation starts only then, so the dialog
        // can already be showing with an empty banner.
        new GifDataDownloader() {
            @Override
            protected void onPostExecute(final byte[] bytes) {
                gifImageView.setBytes(bytes);
                gifImageView.startAnimation();
            }
        }.execute(gifImageUrl);

        // Id 1 is the anchor used by the icon and close button alignment rules.
        gifImageView.setId(1);
        gifImageView.setOnClickListener(new OnClickListener() {
            public void onClick(android.view.View view) {
                // Only bannerUrlType "2" opens bannerUrl in an ACTION_VIEW activity, but click
                // tracking is sent on every tap. This GIF handler does not call onClickToFullAd.
                if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rdo.item.bannerUrl));
                    getContext().startActivity(intent);
                }
                setFeebackTrack(3, "");
            }
        });

        gifImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return gifImageView;
    }

    /**
     * buildTypeImageView 建立 Banner and Still Image View
     *
     * @param bitmap ad image
     * @return 返回自定義view到setAdDialog
     */
    private View buildTypeImageView(Bitmap bitmap) {

        ImageView iv = new ImageView(getContext());
        iv.setImageBitmap(bitmap);
        // Shares id 1 with the GIF view, since only one of them is the banner.
        iv.setId(1);
        iv.setOnClickListener(new OnClickListener() {
            public void onClick(android.view.View view) {
                // A click with bannerUrlType "2" opens bannerUrl and notifies onClickToFullAd. Any
                // other type only sends click tracking.
                if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rdo.item.bannerUrl));
                    getContext().startActivity(intent);
                    if (mAdInterstitialListener != null) {
                        mAdInterstitialListener.onClickToFullAd();
                    }
                }
                setFeebackTrack(3, "");
            }
        });

        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        return iv;
    }

    /**
     * buildLeftImageView 建立 Left Image View
     *
     * @param bitmap ad image
     * @return 返回自定義view到setAdDialog
     */
    private View buildLeftImageView(Bitmap bitmap) {

        ImageView iv = new ImageView(getContext());
        iv.setImageBitmap(bitmap);
        // Id 2 marks the left button. It opens leftUrl, still gated by bannerUrlType.
        iv.setId(2);
        iv.setOnClickListener(new OnClickListener() {
            public void onClick(android.view.View view) {
                if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rdo.item.leftUrl));
                    getContext().startActivity(intent);
                    if (mAdInterstitialListener != null) {
                        mAdInterstitialListener.onClickToFullAd();
                    }
                }
                setFeebackTrack(3, "");
            }
        });

        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        return iv;
    }

    /**
     * buildRightImageView 建立 Right Image View
     *
     * @param bitmap ad image
     * @return 返回自定義view到setAdDialog
     */
    private View buildRightImageView(Bitmap bitmap) {
        ImageView iv = new ImageView(getContext());
        iv.setImageBitmap(bitmap);
        // Id 3 marks the right button. It opens rightUrl under the same bannerUrlType rule.
        iv.setId(3);

        iv.setOnClickListener(new OnClickListener() {
            public void onClick(android.view.View view) {
                if (rdo.item.bannerUrlType != null && rdo.item.bannerUrlType.equals("2")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rdo.item.rightUrl));
                    getContext().startActivity(intent);
                    if (mAdInterstitialListener != null) {
                        mAdInterstitialListener.onClickToFullAd();
                    }
                }
                setFeebackTrack(3, "");
            }
        });

        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        return iv;
    }

    /**
     * getFactoryIcon 建立 廠牌icon
     *
     * @param Item 廠牌icon
     * @return 返回自定義view到setAdDialog
     */
    private View getFactoryIcon(final WebServiceDO.ItemDO Item, View v) {
        // With iconDisplay "1", an empty icon address shows the built-in logo, and any other
        // address is downloaded asynchronously into the view.
        ImageView ivFactoryIcon = new ImageView(getContext());

        if (Item.iconDisplay.equals("1")) {
            if (Item.icon.equals("")) {
                loadBitmapFromSrc(ivFactoryIcon, AdImage.mfLogo());
            } else {
                downloadAndDisplayImage(Item.icon, ivFactoryIcon);
            }
        }

        ivFactoryIcon.setOnClickListener(new OnClickListener() {
            public void onClick(android.view.View arg0) {
                // The icon is only shown, and only opens its address, with icon display on.
                if (!Item.iconDisplay.equals("1")) return;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Item.iconUrl));
                getContext().startActivity(intent);
            }
        });

        return ivFactoryIcon;
    }

    /**
     * Each tracking address gets its own AdManage.feebackURL task.
     */
    private void onTrackurl(final String url) {
        final AdManage.feebackURL feeback = new AdManage.feebackURL();
        feeback.execute(url);
    }

    /**
     * The event number is appended directly to the address. A track ending in "&track=" with Id 3
     * becomes "...&track=3".
     */
    private void feebackVideo(final String vTrack, final int Id) {
        String videoURL = vTrack + String.valueOf(Id);
        onTrackurl(videoURL);
    }

    /**
     * type selects the report: 1 adds "&d=2" to the given address, 2 and 3 build view and click
     * reports, 4 builds the active-view address, and 5 appends app, OS, SDK and status fields. Any
     * other type sends url unchanged. Types 2 to 4 ignore url and need rdo set. The colons in p
     * become commas, so "a:b:c:d" is sent as "a,b,c,d".
     */
    private void setFeebackTrack(final int type, String url) {
        DeviceInfo deviceInfo = new DeviceInfo();
        String strOSVersion = Build.VERSION.RELEASE;
        String strBrand = Build.BRAND;

        if (type == 1) {
            url += "&d=2";
        } else if (type == 2) {
            url = MessageFormat.format("https://dmp.datapartner.example/dmpreceiver/viewreceiver?DMP_SR=advendor&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}"
                    , rdo.item.p.replace(":", ","), Andid, "0,0", strBrand, strOSVersion, deviceInfo.getNetWork(getContext()), deviceInfo.getConnectionPara(getContext()).strTcn);

        } else if (type == 3) {
            url = MessageFormat.format("https://dmp.datapartner.example/dmpreceiver/clickreceiver?DMP_SR=advendor&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&tcn={6}"
                    , rdo.item.p.replace(":", ","), Andid, "0,0", strBrand, strOSVersion, deviceInfo.getNetWork(getContext()), deviceInfo.getConnectionPara(getContext()).strTcn);

        } else if (type == 4) {
            // Unlike the other reports, this one sends p with its colons intact.
            url = MessageFormat.format("http://ad.adnetwork.example/adserver/av?p={0}&type=1", rdo.item.p);
        } else if (type == 5) {
            url = url + "&" + deviceInfo.getConnectionPara(getContext()).appID +
                    "&sdk=" + "1.2.3" +
                    "&" + deviceInfo.getConnectionPara(getContext()).osVer +
                    "&statusCode=200";
        }
        onTrackurl(url);
    }

    /**
     * The bitmap is loaded off the UI thread and set in onPostExecute. A failed load passes null,
     * which leaves the view without an image.
     */
    private void downloadAndDisplayImage(final String url, final ImageView imageView) {
        final AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
            protected void onPreExecute() {
            }

            protected Bitmap doInBackground(String... params) {
                return loadImage(url);
            }

            protected void onPostExecute(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
            }
        };
        task.execute();
    }

    /**
     * Any exception during connect or decode is printed and yields null.
     */
    private static Bitmap loadImage(final String url) {
        Bitmap bitmap = null;
        try {
            URL imgurl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imgurl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Downloads the given URLs in order into one list. The first IOException, including a null
     * URL, discards everything and records an errorType 2 address. A body that BitmapFactory
     * cannot decode adds a null entry and does not fail the task.
     */
    private class DownloadTask extends AsyncTask<URL, Integer, List<Bitmap>> {
        String errorURL;

        protected void onPreExecute() {
        }

        @Override
        protected List<Bitmap> doInBackground(URL... params) {
            int count = params.length;
            HttpURLConnection connection = null;
            List<Bitmap> bitmaps = new ArrayList<Bitmap>();
            for (int i = 0; i < count; i++) {
                URL currentURL = params[i];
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
                    errorURL = MessageFormat.format("http://t.adnetwork.example/e?p={0}&errorType={1}", rdo.item.p.replace(":", ","),"2");
                    // Setting the list to null tells onPostExecute to report failure. The finally
                    // block still runs after this break.
                    bitmaps = null;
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

            // Runs on the UI thread. Failure sends the error track and onFailToFullAd; success
            // publishes bitmapList before onSuccessToFullAd, so show can read it.
            if (result == null) {
                setFeebackTrack(5, errorURL);
                if (mAdInterstitialListener != null) {
                    mAdInterstitialListener.onFailToFullAd();
                }
            } else {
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
     * setOnAdInterstitialListener 設定監聽器處理全螢幕廣告狀態
     *
     * @param Linstener 自定義監聽器
     */
    public void setOnAdInterstitialListener(AdInterstitialListener Linstener) {
        mAdInterstitialListener = Linstener;
    }

    /**
     * pauseAd 方法說明：全螢幕廣告暫停
     */
    public void pauseAd() {
        // Acts only while the dialog is showing. It dismisses without calling onCloseFullAd,
        // unlike the close buttons.
        if (customDialog != null && customDialog.isShowing()) {
            // A dismissed video dialog stops its polling thread.
            running = false;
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

    /**
     * getVideoFullAdVtrack 取得VideoFullAd vtrack
     *
     * @param duration 影音時間
     */
    private String getVideoFullAdVtrack(final String vTrack, final String p, final String duration) {
        // Keeps the first 35 characters of vTrack and throws StringIndexOutOfBoundsException if
        // vTrack is shorter. With request id "R7", Zone 12 and duration "30", the prefix gets
        // "id=R7-12&duration=30&track=" appended, and feebackVideo then adds the event number.
        String vUrl = vTrack.substring(0, 35);
        return vUrl + "id=" + p + "-" + Zone + "&duration=" + duration + "&track=";
    }

    private void sendTrack(final int duration, final int second, final String trackUrl) {
        // Both values are whole seconds. At duration 40 and second 10 the rate is 25.0, which
        // sends event 2 once. A video under one second gives duration 0: at second 0 the rate is
        // NaN, which casts to 0 and sends the start event; a later second gives Infinity, which
        // matches no branch.
        float progressRate = (float) second / (float) duration * 100.0f;

        // Polling every 500 ms usually sees second 2 twice, so the counter limits the active-view
        // report to one.
        if (second == 2) {
            ++activeViewNum;
            if (activeViewNum == 1) {
                setFeebackTrack(4, "");
            }
        }

        // Rates from 1 to 24 send nothing. A rate of exactly 100 has no once-only counter, so
        // every poll that sees it sends event 5.
        if ((int) progressRate == 0) {
            ++startNum;
            if (startNum == 1) {
                feebackVideo(trackUrl, 1);
            }
        } else if ((int) progressRate >= 25 && (int) progressRate < 50) {
            ++firstNum;
            if (firstNum == 1) {
                feebackVideo(trackUrl, 2);
            }
        } else if ((int) progressRate >= 50 && (int) progressRate < 75) {
            ++midNum;
            if (midNum == 1) {
                feebackVideo(trackUrl, 3);
            }
        } else if ((int) progressRate >= 75 && (int) progressRate < 100) {
            ++thirdNum;
            if (thirdNum == 1) {
                feebackVideo(trackUrl, 4);
            }
        } else if ((int) progressRate == 100) {
            feebackVideo(trackUrl, 5);
        }
    }

    /**
     * Returns null for a malformed address and leaves the caller to treat null as failure.
     */
    protected URL stringToURL(String urlString) {
        URL url;
        try {
            url = new URL(urlString);
            return url;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only checks that the GIF address answers; the body is never read. The result is -1 when the
     * connection fails, and onPostExecute reports anything other than 200 as failure.
     */
    private class httpStatusCode extends AsyncTask<String, Integer, Integer> {
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... params) {
            HttpURLConnection connection = null;
            int statusCode = -1;

            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                statusCode = connection.getResponseCode();

            } catch (IOException e) {
                e.printStackTrace();
                if (mAdInterstitialListener != null) {
                    mAdInterstitialListener.onFailToFullAd();
                }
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
     * The Handler binds to the calling thread's looper, here the UI thread from show, and sends
     * the type 4 active-view report after a 1000 ms delay.
     */
    private void setActiveViewLog() {
        Handler handler1 = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                setFeebackTrack(4, "");
            }
        };
        handler1.postDelayed(runnable, 1000);
    }
}
