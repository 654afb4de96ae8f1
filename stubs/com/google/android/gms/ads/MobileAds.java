/* Stand-in for Google Mobile Ads' MobileAds: keeps the request configuration and the muted setting an app gives it. */
package com.google.android.gms.ads;

public class MobileAds {
    private static RequestConfiguration requestConfiguration;
    private static boolean appMuted;

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }

    /** The muted setting kept, for a caller to read back. */
    public static boolean isAppMuted() {
        return appMuted;
    }
}
