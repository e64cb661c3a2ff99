/*
 * Process-wide static holders for device info and the advertising id string.
 */
package com.velvozo.ad;

/**
 * 提供存取 追蹤 相關資料的資料結構
 */
public class TrackerInfo {
    public static DeviceInfo.DeviceDo dDeviceDo = null;
    public static String advertisingStr = "";

}
