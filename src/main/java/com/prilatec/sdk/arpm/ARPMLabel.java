package com.prilatec.sdk.arpm;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.prilatec.sdk.BaseAdLayout;
import com.prilatec.sdk.Common;
import com.prilatec.sdk.LogUtil;
import com.prilatec.sdk.arpm.model.ARPMEntry;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

/** Label-service data of the ad server's answers, with the device's advertising id. */
public class ARPMLabel {
    private static volatile String adId = "";

    public ARPMLabel() {
    }

    /** Reads the optional "label_service" object of an ad-list answer. */
    public ARPMEntry labelInfoParsing(JSONObject json) throws JSONException {
        JSONObject label = json.isNull("label_service") ? new JSONObject() : json.getJSONObject("label_service");
        return new ARPMEntry(label, adId);
    }

    public static void setAdId(String id) {
        adId = id == null ? "" : id;
    }

    public static float dp2pixel(Resources resources, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /** Looks the advertising id up on an io thread and stores it with setAdId ("" on failure). */
    public static class AdidTask {
        private final Context context;

        public AdidTask(BaseAdLayout owner) {
            context = owner.getContext();
        }

        public void execute() {
            Observable.fromCallable(() -> {
                try {
                    return Common.getADID(context);
                } catch (Exception e) {
                    LogUtil.write_Log("", "ARPMLabel Adid Check Fail : " + e.getMessage());
                    return "";
                }
            }).subscribeOn(Schedulers.io()).subscribe(ARPMLabel::setAdId,
                    e -> LogUtil.write_Log("", "ARPMLabel AdidTask error : " + e));
        }
    }
}
