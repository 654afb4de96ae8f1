/*
 * Finds the device's country once getDeviceInfo runs: the network's country, else the SIM's, else
 * the default locale's. Until that call, getCountry gives the empty string.
 */
package com.prilatec.sdk.userinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/** Device data that goes with an ad request: the country (network, then SIM, then locale). */
public class DeviceInfo {
    private final Context context;
    private String country = "";

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public void getDeviceInfo() {
        String c = "";
        // With no context or no telephony service, the network and SIM steps are skipped and only
        // the locale is used.
        TelephonyManager tm = context != null ? (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) : null;
        if (tm != null) {
            c = tm.getNetworkCountryIso();
            if (c == null || c.isEmpty()) {
                c = tm.getSimCountryIso();
            }
        }
        if (c == null || c.isEmpty()) {
            c = Locale.getDefault().getCountry();
        }
        country = c == null ? "" : c;
    }

    public String getCountry() {
        return country;
    }
}
