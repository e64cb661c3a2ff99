/*
 * Reads the Google Play services advertising id on a new single-thread executor and hands it to an
 * AdvertisingCallback, passing "0" when it can't be read.
 */
package com.velvozo.ad;

import android.content.Context;

import com.velvozo.ad.Listener.AdvertisingCallback;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserInfo {
    public    static void getAdvertisingId(Context c,AdvertisingCallback callback){

        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info idInfo = null;
                // Stays "0" when Play services is missing or fails, or when the lookup throws; if
                // getId() returns null, that null is passed on as is.
                String advertising = "0";
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(c);
                } catch (GooglePlayServicesNotAvailableException  | GooglePlayServicesRepairableException | IOException e) {
                    e.printStackTrace();
                }
                if (idInfo != null) {
                    try {
                        advertising = idInfo.getId();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                // The callback runs on the executor's worker thread, so UI work in it has to be
                // posted to the main thread.
                if (callback != null) {
                    callback.result(advertising);
                }
            }
        });
    }
}
