/*
 * Captures device, display, locale and network facts once, in the constructor, and renders them as
 * a dash-joined string or a JSON-style string that payment logs embed.
 */
package com.norbelor.payment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.zaltavik.analysis.utils.AppUtil;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo implements Serializable {

    private static final long serialVersionUID = 6052268655231655894L;

    private String deviceId;
    private String imei;
    private String imsi;
    private String systemOs;
    private String productModel;
    private String phoneModel;
    private String netStatus;
    private String simCountryIso;
    private String resolution;
    private String language;
    private String timezone;

    private DeviceInfo() {

    }

    public DeviceInfo(Context context) {
        deviceId = AppUtil.getDeviceId(context);

        // Any throwable from telephony leaves simCountryIso null; imei and imsi are filled with
        // empty strings, not read from the device.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = "";
            imsi = "";
            simCountryIso = telephonyManager.getSimCountryIso();
        } catch (Throwable e) {
        }

        // Release and SDK level joined by a colon, e.g. 13 and 33 give 13:33.
        systemOs = android.os.Build.VERSION.RELEASE + ":" + android.os.Build.VERSION.SDK_INT;
        productModel = android.os.Build.MODEL;
        phoneModel = android.os.Build.BRAND;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Null when no network is active, otherwise the type name such as WIFI.
            netStatus = activeNetworkInfo == null ? null : activeNetworkInfo.getTypeName();
        } catch (Exception e) {
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width then height in pixels, e.g. 1080x2400.
        resolution = dm.widthPixels + "x" + dm.heightPixels;

        Locale locale = Locale.getDefault();
        language = locale.getLanguage();

        TimeZone timeZone = TimeZone.getDefault();
        // For example, a UTC default gives TimeZone UTC Timezone id UTC.
        timezone = "TimeZone " + timeZone.getDisplayName(false, TimeZone.SHORT) + " Timezone id " + timeZone.getID();
    }

    @Override
    public String toString() {
        // Null fields print as the word null between the dashes.
        return deviceId + "-" + imei + "-" + imsi + "-" + systemOs + "-" + productModel + "-" + phoneModel + "-" + netStatus + "-" + simCountryIso + "-" + resolution + "-" + language + "-" + timezone;
    }

    /**
     * Values are spliced in as plain text after each key, with simCountryIso under local_country;
     * a null field becomes null.
     */
    public String toJson() {
        return "{\"device_id\":" + deviceId + ",\"imei\":" + imei + ",\"imsi\":" + imsi + ",\"system_os\":" + systemOs + ",\"product_model\":"
                + productModel + ",\"phone_model\":" + phoneModel + ",\"net_status\":" + netStatus + ",\"local_country\":" + simCountryIso + ",\"resolution:\"" + resolution
                + ",\"language\":" + language + ",\"timezone\":" + timezone + "}";
    }
}
