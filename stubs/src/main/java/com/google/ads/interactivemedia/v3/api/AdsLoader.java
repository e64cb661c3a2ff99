/*
 * Stand-in for the IMA SDK (an ad SDK, not served): only the members that PreRollAdView calls.
 * It fetches nothing: the ads loader reads the VAST text it is handed and reports an ads manager,
 * or an ad error; the manager reports its ad events as it is started and as its ad ends.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.AsyncTask;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AdsLoader {

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    /**
     * Reads the request's VAST in the background, like the real loader, and reports on the main
     * thread: an ads manager for the first linear ad that has a media file, else an ad error.
     */
    public void requestAds(final AdsRequest request) {
        // Only the text set with setAdsResponse is read. Unlike IMA's loader, it never fetches an
        // ad tag URL.
        new AsyncTask<Void, Void, AdsManager>() {
            @Override
            protected AdsManager doInBackground(Void... voids) {
                return parse(request);
            }

            @Override
            protected void onPostExecute(AdsManager manager) {
                if (manager != null) {
                    for (AdsLoadedListener listener : loadedListeners) {
                        listener.onAdsManagerLoaded(new AdsManagerLoadedEvent(manager));
                    }
                } else {
                    // Malformed XML gets this same code here too. IMA reports such errors with
                    // codes of their own.
                    AdErrorEvent event = new AdErrorEvent(new AdError(1009, "The VAST response has no ad to play."));
                    for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                        listener.onAdError(event);
                    }
                }
            }
        }.execute();
    }

    private static AdsManager parse(AdsRequest request) {
        String vast = request.getAdsResponse();
        if (vast == null || vast.trim().isEmpty()) {
            return null;
        }
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(vast));
            String tag = "";
            String mediaFile = null;
            long durationMillis = 0;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && !parser.getText().trim().isEmpty()) {
                    // The first MediaFile is taken whatever its type or bitrate, whereas IMA
                    // chooses among the media files.
                    if (tag.equals("MediaFile") && mediaFile == null) {
                        mediaFile = parser.getText().trim();
                    } else if (tag.equals("Duration") && durationMillis == 0) {
                        String[] hms = parser.getText().trim().split(":");
                        durationMillis = (long) ((Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60
                                + Double.parseDouble(hms[2])) * 1000);
                    }
                }
            }
            if (mediaFile == null) {
                return null;
            }
            return new AdsManager(request.getAdDisplayContainer(), mediaFile, durationMillis);
        } catch (Exception e) {
            return null;
        }
    }
}
