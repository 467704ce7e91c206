/*
 * Reads the network type, carrier name and Android ID for error reports. Each read goes through a
 * system service or setting inside a catch-all, so a missing service or permission yields ""
 * instead of an exception.
 */
package com.nortetec.play.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.nortetec.play.Util;

/**
 * Device facts for error reports. Every getter gives "" when the fact cannot be read.
 */
public class DeviceInfo {

    /**
     * Type name of the active network, e.g. "WIFI" or "MOBILE"; read through the SDK's
     * Application.
     */
    public static String getNetworkName() {
        try {
            // Uses Util.sApplication instead of a Context argument; before SWRuntime.init sets it,
            // the call throws and "" is returned.
            ConnectivityManager cm = (ConnectivityManager) Util.sApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network also gives "".
            return info == null ? "" : info.getTypeName();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCarrierName(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String name = tm.getNetworkOperatorName();
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceId(Context context) {
        try {
            // Reads ANDROID_ID from the secure settings; a null value maps to "".
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }
}
