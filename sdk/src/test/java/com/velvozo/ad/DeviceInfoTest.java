/*
 * Checks the parameters that DeviceInfo builds for ad requests and feedback. It sets brand,
 * carrier name, connectivity and a GPS fix through Robolectric shadows, then reads the DeviceDo or
 * DeviceFeedback that is returned. Each field holds a ready key=value string; the feedback fields
 * also come without their key. Robolectric resets shadow state between tests, so the settings of
 * one test do not carry into the next.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets a brand and carrier name that map to known codes, plus a GPS fix that the lat and lng
     * fields must echo.
     */
    private void onCarrierWithFix() {
        ShadowBuild.setBrand("samsung");
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("中華電信");
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.5);
        fix.setLongitude(121.25);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void getConnectionParaGivesTheAdRequestParameters() {
        onCarrierWithFix();
        DeviceInfo.DeviceDo d = new DeviceInfo().getConnectionPara(context);
        assertEquals("lat=25.5", d.lat);
        assertEquals("lng=121.25", d.lng);
        assertEquals("appid=" + context.getPackageName(), d.appID);
        assertEquals("o=6", d.osID);
        assertEquals("d=2", d.deviceID);
        assertEquals("v=" + WebServiceDO.VERSION, d.versionNum);
        // samsung gives dn=3, and the carrier name set above gives tcn=CHT.
        assertEquals("dn=3", d.deviceBrand);
        // 320x470 at 160 dpi is Robolectric's default screen.
        assertEquals("w=320", d.screenWidth);
        assertEquals("h=470", d.screenHigh);
        assertEquals("dip=160", d.dpi);
        assertEquals("tcn=CHT", d.strTcn);
        assertEquals("osVer=" + Build.VERSION.RELEASE, d.osVer);
        // With the default shadow connectivity the code is n=3. With only wifi connected, below,
        // it is n=2.
        assertEquals("n=3", d.net);
    }

    @Test
    public void getConnectionParaTellsWifiAloneAndAnUnknownBrandAndCarrier() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile is disconnected and wifi connected, so only wifi counts.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowBuild.setBrand("acme");
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Other");
        DeviceInfo.DeviceDo d = new DeviceInfo().getConnectionPara(context);
        assertEquals("n=2", d.net);
        // An unknown brand and an unknown carrier each fall back to 0.
        assertEquals("dn=0", d.deviceBrand);
        assertEquals("tcn=0", d.strTcn);

        // With no mobile network entry and wifi active, the result stays n=2 and isNetWork is
        // TRUE.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // no mobile radio
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        d = new DeviceInfo().getConnectionPara(context);
        assertEquals("n=2", d.net);
        assertEquals(Boolean.TRUE, d.isNetWork);
    }

    @Test
    public void getFeedbackParameterGivesEachValueWithAndWithoutItsKey() {
        onCarrierWithFix();
        DeviceInfo.DeviceFeedback f = new DeviceInfo().getFeedbackParameter(context);
        assertEquals("lat=25.5", f.strLatNoKey);
        assertEquals("tcn=CHT", f.strTcn);
        assertEquals("CHT", f.strTcnNoKey);
        assertEquals("brand=samsung", f.strBrand);
        assertEquals("samsung", f.strBrandNoKey);
        assertEquals("osVer=" + Build.VERSION.RELEASE, f.strOsVer);
        assertEquals(context.getPackageName(), f.strAppidNoKey);
        // The keyed network field is the keyless value with nt= prepended, and that keyless value
        // equals getNetWork's.
        assertEquals("nt=" + f.strNetWorkNoKey, f.strNetWork);
        assertEquals(new DeviceInfo().getNetWork(context), f.strNetWorkNoKey);
    }
}
