/*
 * Builds ad-watch analytics events as JSON and hands them, through reflection, to an analytics
 * class looked up at run time. SetAdditionalInfo or SetAdditionalInfoJSON stores a shared JSON
 * object, and every later AdLog call attaches it as extraLogBody. AdLog fills in the fixed fields
 * and passes the object to sendAnalyticsLog, which only prints a failed send and does not throw
 * it.
 */
package com.daldavel.hive.adkit;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONObject;

public class HIVEAnalyticsLogPlugin {
    /**
     * Shared by all callers. While it is null, no extraLogBody is added. Either setter replaces it
     * whole and does not merge into it.
     */
    static JSONObject additionalInfo = null;

    public static void SetAdditionalInfoJSON(JSONObject json) {
        additionalInfo = json;
    }

    /**
     * addKeys must not be null, because toString runs before the try. Malformed JSON is caught and
     * printed, and the previous additionalInfo stays in place.
     */
    public static void SetAdditionalInfo(String addKeys) {
        Log.w("adkit", "deserializeableJsonObjectString = " + addKeys.toString());

        try {
            JSONObject json = new JSONObject(addKeys);
            Log.w("adkit", "jsonObject = " + json.toString());
            additionalInfo = json;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void AdLog(String eventType, String adUnitId, String uniqueSessionKey, String adNetwork, String adPlacement, String eventValue, double rewardAmount) {
        JSONObject analyticsLogObject = new JSONObject();
        try {
            analyticsLogObject.put("category", "hive_ad_watch_log");
            analyticsLogObject.put("eventType", eventType);
            analyticsLogObject.put("adUnitId", adUnitId);
            analyticsLogObject.put("adNetwork", adNetwork);
            analyticsLogObject.put("uniqueSessionKey", uniqueSessionKey);
            analyticsLogObject.put("adPlacement", adPlacement);

            // The match is case-sensitive: only exactly "reward" adds rewardType and rewardAmount.
            if (eventType.equals("reward") == true) {
                analyticsLogObject.put("rewardType", eventValue);
                analyticsLogObject.put("rewardAmount", rewardAmount);
            }

            analyticsLogObject.put("adSource", "ADOP");
            if (additionalInfo != null) {
                analyticsLogObject.put("extraLogBody", additionalInfo);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        sendAnalyticsLog(analyticsLogObject);
    }

    public static String CreateUniqueSessionKey() {
        // A random UUID has 36 characters; removing its four hyphens leaves a 32-character hex
        // key.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void sendAnalyticsLog(JSONObject analyticsLogObject) {
        try {
            Class<?> clazzAnalytics = null;
            // Looks up the com.galvivo.v1 class first and falls back to com.galvivo.Analytics.
            try {
                clazzAnalytics = Class.forName("com.galvivo.v1.Analytics");
            } catch (ClassNotFoundException e) {
                clazzAnalytics = Class.forName("com.galvivo.Analytics");
            }
            Method sendAnalyticsLogMethod = clazzAnalytics
                    .getMethod("sendAnalyticsLog", new Class<?>[] { JSONObject.class });

            // If there is no public static INSTANCE field, this stays null, and invoke then
            // succeeds only when sendAnalyticsLog is static.
            Object signletonInstance = null;
            try {
                Field signleton = clazzAnalytics.getField("INSTANCE");
                if (signleton != null)
                    signletonInstance = signleton.get(null);
            } catch (Throwable ignored) {
            }

            sendAnalyticsLogMethod.invoke(signletonInstance, analyticsLogObject);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
