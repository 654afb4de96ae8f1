/*
 * Writes SDK messages to Android's debug log.
 */
package com.prilatec.sdk;

import android.util.Log;

public class LogUtil {
    public static void write_Log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
