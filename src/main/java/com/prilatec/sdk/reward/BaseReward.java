/*
 * The rewarded ad a game creates: setAdInfo(zone), setters and listeners, load(), show() and the
 * lifecycle calls. load() reads the advertising id and fetches the zone's ad list on an io thread,
 * as the other formats do, then hands the answer to a new WaterFallReward, which tries the networks
 * in turn. Adapters report to the public load/show/complete/... methods here, which log the event
 * and pass it to the waterfall's bridge listener; the waterfall tells the app's RewardListener.
 */
package com.prilatec.sdk.reward;

import android.app.Activity;

import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.AdOption;
import com.prilatec.sdk.BaseAdLayout;
import com.prilatec.sdk.Common;
import com.prilatec.sdk.ConnectionUtil;
import com.prilatec.sdk.CrossCallListener;
import com.prilatec.sdk.LogUtil;
import com.prilatec.sdk.arpm.ARPMLabel;
import com.prilatec.sdk.arpm.model.ARPMEntry;
import com.prilatec.sdk.defined.ADS;
import com.prilatec.sdk.userinfo.DeviceInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

public class BaseReward extends BaseAdLayout {
    private final Activity mActivity;
    private DeviceInfo info;
    private RewardListener mRewardListener = null;
    private CrossCallListener mCrossCallListener = null;
    /** The waterfall of the latest fetched list; show() and the lifecycle calls go to it. */
    private WaterFallReward mWaterFall;

    /** The request entry (zone, adid, cuid); every parsed entry copies it. */
    protected AdEntry adinfo;
    /** The entry whose network loaded last; the show and reward logs report it. */
    private AdEntry mLoadedEntry;
    protected AdOption adOpt = new AdOption();
    protected ARPMEntry labelInfo;
    /** Installed by WaterFallReward: where adapter events go. */
    BridgeRewardListener mBridgeRewardListener;
    /** The adtype of the network holding a loaded ad, which show() dispatches on; "-1" for none. */
    public String nSuccesCode = "-1";
    /** Name of an ADS.LOADSTATUS value; WaterFallReward sets LOADED and IDLE. */
    String loadStatus = ADS.LOADSTATUS.IDLE.getName();

    public BaseReward(Activity activity) {
        super(activity.getApplicationContext());
        mActivity = activity;
        try {
            info = new DeviceInfo(getContext());
            info.getDeviceInfo();
        } catch (Exception e) {
            LogUtil.write_Log("", "Bidmad BaseReward initUI error : " + e);
        }
    }

    public void setAdInfo(String zoneId) {
        adinfo = new AdEntry(zoneId);
    }

    public void setCUID(String cuid) {
        adinfo.setCuid(cuid);
    }

    public void setChildDirected(boolean childDirected) {
        adOpt.setChildDirected(childDirected);
    }

    public void setMute(boolean mute) {
        adOpt.setMute(mute);
    }

    /** Takes effect from the next load(): each waterfall keeps the listeners set when it starts. */
    public void setRewardListener(RewardListener rewardListener) {
        mRewardListener = rewardListener;
    }

    public RewardListener getRewardListener() {
        return mRewardListener;
    }

    public void setCrossCallListener(CrossCallListener crossCallListener) {
        mCrossCallListener = crossCallListener;
    }

    public CrossCallListener getCrossCallListener() {
        return mCrossCallListener;
    }

    public Activity getCurrentActivity() {
        return mActivity;
    }

    /** IDLE starts a fetch; LOADING does nothing; LOADED only reports the load again. */
    public void load() {
        try {
            adOpt.setDirect(false);
            if (loadStatus.equals(ADS.LOADSTATUS.IDLE.getName())) {
                loadStatus = ADS.LOADSTATUS.LOADING.getName();
                nSuccesCode = "-1";
                fetch();
            } else if (isLoaded()) {
                mBridgeRewardListener.loadAd(mLoadedEntry);
            }
        } catch (Exception e) {
            LogUtil.write_Log("", "Bidmad BaseReward load error : " + e);
        }
    }

    /** On io: the advertising id ("" on failure), then the zone's list, which must say command "ok". */
    private void fetch() {
        final AdEntry request = adinfo;
        Observable.fromCallable(() -> {
            String adid = "";
            try {
                adid = Common.getADID(getContext());
            } catch (Exception e) {
                LogUtil.write_Log("", "ARPMLabel Adid Check Fail : " + e.getMessage());
            }
            request.setAdid(adid);
            ARPMLabel.setAdId(adid);
            String url = ConnectionUtil.makeUrl(request, info.getCountry().toUpperCase());
            JSONObject json = ConnectionUtil.getJSONFromUrl(url);
            LogUtil.write_Log("", "AD_URL : " + url);
            if (json == null || !"ok".equals(json.optString("command"))) {
                throw new Exception("BaseReward no ad list");
            }
            labelInfo = new ARPMLabel().labelInfoParsing(json);
            return json;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(json -> {
                    mWaterFall = new WaterFallReward(this, json);
                    mWaterFall.load();
                }, error -> {
                    LogUtil.write_Log("", "BaseReward fetch error : " + error);
                    loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName(), null);
                });
    }

    public void show() {
        if (mWaterFall != null) {
            mWaterFall.show();
        }
    }

    public boolean isLoaded() {
        return loadStatus.equals(ADS.LOADSTATUS.LOADED.getName());
    }

    public void onPause() {
        if (mWaterFall != null) {
            mWaterFall.onPause();
        }
    }

    public void onResume() {
        if (mWaterFall != null) {
            mWaterFall.onResume();
        }
    }

    /** An adapter (or the cross-call host) has an ad for entry. */
    public void loadAd(AdEntry entry) {
        mLoadedEntry = entry;
        mBridgeRewardListener.loadAd(entry);
    }

    /** The ad is on screen: back to IDLE, so the next load() fetches again, and nothing left to show. */
    public void showAd() {
        loadStatus = ADS.LOADSTATUS.IDLE.getName();
        nSuccesCode = "-1";
        ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_REWARD.getName(), ADS.LOGTYPE.TYPE_SHOW.getName(), mLoadedEntry);
        mBridgeRewardListener.showAd();
    }

    public void loadCompleted() {
        ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_REWARD.getName(), ADS.LOGTYPE.TYPE_COMPLETE.getName(), mLoadedEntry);
        mBridgeRewardListener.loadCompleted();
    }

    public void loadOpened() {
        mBridgeRewardListener.loadOpened();
    }

    public void loadClosed() {
        mBridgeRewardListener.loadClosed();
    }

    public void loadClicked() {
        ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_REWARD.getName(), ADS.LOGTYPE.TYPE_CLICK.getName(), mLoadedEntry);
        mBridgeRewardListener.loadClicked();
    }

    public void loadSkipped() {
        ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_REWARD.getName(), ADS.LOGTYPE.TYPE_SKIP.getName(), mLoadedEntry);
        mBridgeRewardListener.loadSkipped();
    }

    /**
     * Logs the failure; the waterfall then tries its next entry. With no entry there is no list to
     * walk (the fetch or the parse failed), so the round ends here with onFailedAd.
     */
    public void loadFailed(String error, AdEntry entry) {
        ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_REWARD.getName(), error, entry != null ? entry : adinfo);
        if (entry != null) {
            mBridgeRewardListener.loadFailed(error, entry);
            return;
        }
        loadStatus = ADS.LOADSTATUS.IDLE.getName();
        if (mRewardListener != null) {
            mRewardListener.onFailedAd(adinfo.getZoneid());
        }
    }

    /** The cross-call host's result for entry: the TYPE_LOAD name is a load, anything else a failure logged as that type. */
    public void processCallResult(String result, AdEntry entry) {
        if (ADS.LOGTYPE.TYPE_LOAD.getName().equals(result)) {
            loadAd(entry);
        } else {
            loadFailed(result, entry);
        }
    }
}
