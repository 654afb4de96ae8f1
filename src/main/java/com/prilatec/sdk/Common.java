package com.prilatec.sdk;

import android.content.Context;

/** Device-level helpers shared by the ad formats. */
public class Common {
    /**
     * The advertising id from Google Play services' AdvertisingIdClient, "" when the user limits
     * ad tracking. Blocks, so call it off the main thread; throws when Play services are absent
     * (callers then go on with an empty id).
     */
    public static String getADID(Context context) throws Exception {
        Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
        if ((Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info)) {
            return "";
        }
        String id = (String) info.getClass().getMethod("getId").invoke(info);
        return id == null ? "" : id;
    }
}
