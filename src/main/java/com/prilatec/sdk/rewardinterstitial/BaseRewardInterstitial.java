/*
 * Runs a reward-interstitial ad layout as a waterfall. load() looks up the advertising id off the
 * main thread, builds a request URL, downloads a JSON list of ad entries, keeps the supported
 * adtype codes, sorts them and calls one network at a time. The fields loadStatus (IDLE, LOADING,
 * LOADED, then IDLE again after a show), adList, mAdinfo (the current entry) and nFailCount (its
 * index in adList) are shared by every step, and the network adapters report back through loadAd,
 * showAd, loadFailed and processCallResult. executeDataTask is a second way in that parses JSON
 * the caller already holds instead of downloading it. setAdInfo must run before load, setCUID or
 * executeDataTask, because they all read mAdinfo.
 */
package com.prilatec.sdk.rewardinterstitial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.AdOption;
import com.prilatec.sdk.AdWeight;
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
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class BaseRewardInterstitial extends BaseAdLayout {
    /**
     * Adapter created again for each attempt on the first adtype code in callAdNetwork; show()
     * calls Show() on the one from the latest such attempt.
     */
    private RewardInterstitialGoogleAdMob AdNetworkGoogleAdMob = null;
    /**
     * Called with the current entry when its adtype is the second code; it must be set before a
     * waterfall reaches such an entry, since callAdNetwork calls it directly.
     */
    private CrossCallListener CrossCallListener = null;
    /**
     * Options handed to every adapter call; load() clears the direct flag on each call, so loads
     * through this class always run as a waterfall.
     */
    protected AdOption adOpt = new AdOption();
    private RewardInterstitialListener rewardInterstitialListener = null;
    private RewardInterstitialTask mRewardInterstitialTask;
    protected ARPMLabel mArpmLabel;
    /**
     * Filled by the task from the parsed response and passed to the adapter together with the
     * entry and options.
     */
    protected ARPMEntry labelInfo;
    private DeviceInfo info;
    /**
     * Copied from mAdinfo in setAdInfo; when it is not empty, execute() keeps only first-code
     * entries whose order equals Integer.parseInt(directNo), so it must then be a numeric string
     * or the parse fails and the whole load is reported as failed.
     */
    protected String directNo;

    /**
     * Index into adList of the entry now being tried; loadFailed moves it forward, the weighted
     * first attempt may jump it, and it returns to 0 when the list runs out or a new advertising
     * id arrives.
     */
    private int nFailCount = 0;
    /**
     * show() calls the adapter only while this holds the first adtype code; the value "-1" matches
     * no case, so show() then does nothing, and showAd puts it back to "-1".
     */
    protected String nSuccesCode = "-1";

    /**
     * Current entry of the waterfall; it is replaced at every step, and the logs and cancel()
     * always report on whichever entry is current.
     */
    protected AdEntry mAdinfo;
    /**
     * Sorted list from the most recent task result; the waterfall indexes into it through
     * nFailCount.
     */
    protected List<AdEntry> adList;

    /**
     * Stored as the name string of an ADS.LOADSTATUS value and always compared with equals, never
     * by identity.
     */
    private String loadStatus = ADS.LOADSTATUS.IDLE.getName();
    /**
     * Kept apart from the base layout's context because the base gets the application context,
     * while AdWeight and getCurrentActivity need the Activity itself.
     */
    private Activity mActivity;

    /**
     * The device lookup and label id task in initUI start at once, before setAdInfo or load are
     * called.
     */
    public BaseRewardInterstitial(Activity activity) {
        super(activity.getApplicationContext());
        mActivity = activity;
        initUI();
    }

    /**
     * Builds a new AdEntry each time, so a CUID, adid or other value set on the earlier entry is
     * lost; call setCUID after this, not before.
     */
    public void setAdInfo(String adInfo) {
        this.mAdinfo = new AdEntry(adInfo);
        this.directNo = mAdinfo.getDirectNo();
    }

    /**
     * mAdinfo must already exist from setAdInfo, or this throws a NullPointerException.
     */
    public void setCUID(String cuid) {
        this.mAdinfo.setCuid(cuid);
    }

    public void setChildDirected(boolean childDirected) {
        this.adOpt.setChildDirected(childDirected);
    }

    public void setMute(boolean isMuted) {
        this.adOpt.setMute(isMuted);
    }

    /**
     * Exceptions are only logged, so a failed device lookup does not stop construction; info is
     * read later, when AdidTask builds the request URL from its country.
     */
    protected void initUI() {
        try {
                info = new DeviceInfo(getContext());
                info.getDeviceInfo();
                new ARPMLabel.AdidTask(BaseRewardInterstitial.this).execute();

        } catch (Exception e) {
            LogUtil.write_Log("", "Bidmad BaseRewardInterstitial initUI error : " + e.toString());
        }
    }

    public void load() {
        try {
            adOpt.setDirect(false);
            // Only IDLE starts a new request and moves to LOADING; a call while LOADING does
            // nothing, and a call while LOADED sends onLoadAd again through loadAd without a new
            // request.
            if (this.loadStatus.equals(ADS.LOADSTATUS.IDLE.getName())) {
                this.loadStatus = ADS.LOADSTATUS.LOADING.getName();
                new AdidTask(this).execute();
            } else {
                if (isLoaded()) {
                    loadAd();
                }
            }
        } catch (Exception e) {
            LogUtil.write_Log("", "Bidmad BaseRewardInterstitial load error : " + e.toString());
        }
    }

    /**
     * The first adtype code is the only case handled, so entries loaded by any other path are
     * never shown from here.
     */
    public void show() {
        switch (nSuccesCode) {
            case "ce56da00-1a18-11e9-9ed2-02c31b446301":
                AdNetworkGoogleAdMob.Show();
                break;
            default:
                break;
        }
    }
    
    /**
     * LOADING counts as not loaded; only the LOADED state, which loadAd sets, returns true.
     */
    public boolean isLoaded() {
        if (this.loadStatus.equals(ADS.LOADSTATUS.LOADED.getName()))
            return true;
        else
            return false;
    }

    public void setRewardInterstitialListener(RewardInterstitialListener _rewardInterstitialListener) {
        this.rewardInterstitialListener = _rewardInterstitialListener;
    }

    public void setCrossCallListener(CrossCallListener _crossCallListener) {
        CrossCallListener = _crossCallListener;
    }

    /**
     * Called when a network reports a loaded ad. The guard sends the load log only on the move
     * into LOADED, while the listener hears onLoadAd on every call, including the repeat one from
     * load().
     */
    protected void loadAd() {
        if (!isLoaded()) {
            this.loadStatus = ADS.LOADSTATUS.LOADED.getName();
            ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_REWARDINTERSTITIAL.getName(), ADS.LOGTYPE.TYPE_LOAD.getName(), mAdinfo);
        }

        if (this.rewardInterstitialListener != null) {
            this.rewardInterstitialListener.onLoadAd();
        }
    }

    /**
     * Going back to IDLE lets the next load() fetch a fresh list instead of reporting the old ad
     * again.
     */
    protected void showAd() {
        this.loadStatus = ADS.LOADSTATUS.IDLE.getName();
        nSuccesCode = "-1";
        ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_REWARDINTERSTITIAL.getName(), ADS.LOGTYPE.TYPE_SHOW.getName(), mAdinfo);
        if (this.rewardInterstitialListener != null) {
            this.rewardInterstitialListener.onShowAd();
        }
    }

    /**
     * One waterfall step: it logs failMsg for the entry that failed, then tries the next index.
     * For example, with three entries, a failure at index 0 moves to index 1; a failure at index 2
     * makes nFailCount 3, which is not below 3, so the state goes to IDLE, NOSHOW is logged,
     * onFailedAd fires and the index resets to 0.
     */
    protected void loadFailed(String failMsg) {
        nFailCount++;
        // Clears any views the failed attempt left in this layout before the next network is
        // called.
        removeAllViews();
        ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_REWARDINTERSTITIAL.getName(), failMsg, mAdinfo);
        // Because nFailCount is now at least 1, the callAdNetwork call below skips weighting and
        // sends a request log for the new entry.
        if (nFailCount < adList.size()) {
            mAdinfo = adList.get(nFailCount);
            callAdNetwork(mAdinfo.getAdtype());
        } else {
            this.loadStatus = ADS.LOADSTATUS.IDLE.getName();
            ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_REWARDINTERSTITIAL.getName(), ADS.LOGTYPE.TYPE_NOSHOW.getName(), mAdinfo);
            if (this.rewardInterstitialListener != null) {
                this.rewardInterstitialListener.onFailedAd();
            }

            // Reset after the listener is told, so a later load() starts again from the first
            // entry.
            nFailCount = 0;
        }
    }


    /**
     * Forwards the close event only; loadStatus was already set back to IDLE by showAd.
     */
    protected void loadClose() {
        if (this.rewardInterstitialListener != null) {
            LogUtil.write_Log("", "Bidmad RewardInterstitialListener : close");
            this.rewardInterstitialListener.onCloseAd();
        }
    }

    /**
     * The entry is passed in by the caller, so the completion log names that entry, not
     * necessarily mAdinfo.
     */
    protected void loadCompleted(final AdEntry data) {
        ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_REWARDINTERSTITIAL.getName(), ADS.LOGTYPE.TYPE_COMPLETE.getName(), data);
        if (this.rewardInterstitialListener != null) {
            LogUtil.write_Log("", "Bidmad RewardInterstitialListener : complete");
            this.rewardInterstitialListener.onCompleteAd();
        }
    }

    /**
     * Like loadCompleted, but sends the skip log type and calls onSkipAd.
     */
    protected void loadSkipped(final AdEntry data) {
        ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_REWARDINTERSTITIAL.getName(), ADS.LOGTYPE.TYPE_SKIP.getName(), data);
        if (this.rewardInterstitialListener != null) {
            LogUtil.write_Log("", "Bidmad RewardInterstitialListener : skip");
            this.rewardInterstitialListener.onSkipAd();
        }
    }
    /**
     * Starts the network for the current entry. The adtype argument is used as given except on the
     * first attempt, when the weighted entry's adtype replaces it.
     */
    private void callAdNetwork(String adtype) {
        if (this.nFailCount < 1) {
            // First attempt: pick the entry by weight instead of list order
            AdWeight adWeight = new AdWeight(
                    mActivity, adList, ADS.ADTYPE.TYPE_REWARDINTERSTITIAL.getName());

            // The returned entry's getWeightorder becomes nFailCount below, so a later failure
            // continues in list order from the position after it, not from index 1.
            AdEntry weightEntry = adWeight.applyWeight(mAdinfo, 0);
            LogUtil.write_Log("AdWeight", "getOrder : " + mAdinfo.getOrder());
            if (weightEntry == null) {
                LogUtil.write_Log("AdWeight", "AdWeight All Fail");
                // With no weighted entry the index is put on the last entry, so the loadFailed
                // call below steps past the end and ends the waterfall at once. For example, with
                // three entries nFailCount becomes 2, loadFailed makes it 3 and reports
                // onFailedAd.
                this.nFailCount = adList.size() - 1;
                mAdinfo = adList.get(nFailCount);
                loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName());
                return;
            } else {
                LogUtil.write_Log("AdWeight", "weightEntry getOrder : " + weightEntry.getOrder());
                this.nFailCount = weightEntry.getWeightorder();
                mAdinfo = weightEntry;
                adtype = weightEntry.getAdtype();
            }
        } else {
            // Only later attempts send a request log here; the first attempt goes through AdWeight
            // instead.
            ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_REWARDINTERSTITIAL.getName(), ADS.LOGTYPE.TYPE_REQ.getName(), mAdinfo);
        }
        // First code: a new RewardInterstitialGoogleAdMob is loaded with the entry, options and
        // label info. Second code: the entry is handed to CrossCallListener, whose outcome can
        // come back through processCallResult. Any other code counts as a failure and moves to the
        // next entry, so loadFailed and callAdNetwork call each other until one network is started
        // or the list runs out.
        switch (adtype) {
            case "ce56da00-1a18-11e9-9ed2-02c31b446301":
                AdNetworkGoogleAdMob = new RewardInterstitialGoogleAdMob();
                AdNetworkGoogleAdMob.loadRewardInterstitial(this, mAdinfo, adOpt, labelInfo);
                break;
            case "e2678be7-2fbf-11ec-8e02-021baddf8c08":
                CrossCallListener.onCalled(mAdinfo);
                break;
            default:
                loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName());
                break;
        }
    }

    /**
     * Rebuilds mAdinfo from the given entry's zone id and copies its adid, cuid and obhversion,
     * then parses data in place of a download. It leaves loadStatus as it is and resets
     * nFailCount, so the waterfall begins at the head of the new list.
     */
    public void executeDataTask(AdEntry adEntry, JSONObject data) {
        setAdInfo(adEntry.getZoneid());
        mAdinfo.setAdid(adEntry.getAdid());
        mAdinfo.setCuid(adEntry.getCuid());
        mAdinfo.setObhversion(adEntry.getObhversion());
        nFailCount = 0;
        new RewardInterstitialTask(mAdinfo, data).executeByData();
    }

    /**
     * Looks up the advertising id on an io thread, then starts the URL-based
     * RewardInterstitialTask on the main thread with that id.
     */
    private class AdidTask {
        final Object layout;
        Disposable backgroundTask;
        public AdidTask(Object layout) {
            this.layout = layout;
        }

        @SuppressLint("CheckResult")
        protected void execute() {
            backgroundTask = Observable.fromCallable(new Callable<String>() {
                @Override
                public String call() {
                    // Starts empty so that a failed lookup still goes on to the ad request, with
                    // an empty adid, rather than to the error consumer.
                    String adid = "";
                    try {
                        adid = Common.getADID(getContext());
                    } catch (Exception e) {
                        LogUtil.write_Log("", "ARPMLabel Adid Check Fail : " + e.getMessage());
                    }
                    return adid;
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(final String adid) {

                            // Back on the main thread: set the adid, reset the waterfall index and
                            // show code, build the request URL from the entry and the upper-cased
                            // device country, then start the download.
                            mAdinfo.setAdid(adid);
                            nFailCount = 0;
                            nSuccesCode = "-1";
                            mRewardInterstitialTask = new RewardInterstitialTask(ConnectionUtil.makeUrl(mAdinfo, info.getCountry().toUpperCase()), mAdinfo);
                            LogUtil.write_Log("", "BaseRewardInterstitial AdidTask subscribe adinfo cuid : " + mAdinfo.getCuid());
                            mRewardInterstitialTask.execute();
                            // Disposed after the single value is handled, since fromCallable gives
                            // only one.
                            backgroundTask.dispose();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            LogUtil.write_Log("", "AdidTask api connection subcribe onError :" + throwable.toString());
                            loadStatus = ADS.LOADSTATUS.IDLE.getName();
                            if (rewardInterstitialListener != null) {
                                rewardInterstitialListener.onFailedAd();
                            }
                        }
                    });
        }
    }


    /**
     * Parses a list of ad entries, either downloaded from _url by execute() or taken from _jsonobj
     * by executeByData(), and starts the waterfall on the result. isCancelled empties the result,
     * and isHouseAd decides whether cancel() reports a failure; every catch sets both flags.
     */
    private class RewardInterstitialTask {
        Disposable backgroundTask;
        private boolean isHouseAd = false;
        private boolean isCancelled = false;
        /**
         * Captured from the enclosing layout when the task is built.
         */
        private Context mContext = getContext();

        /**
         * JSON keys read from each row of the response's "ads" object.
         */
        private final static String ADWEIGHT = "adweight";
        private final static String PASSBACK = "passback";
        private final static String ADCODE = "adcode";
        private final static String PUBID = "pubid";
        private final static String ADTYPE = "adtype";
        private final static String ADVIDX = "advidx";
        private final static String AREAIDX = "areaidx";
        private final static String WIDTH = "width";
        private final static String HEIGHT = "height";
        private final static String PRICE = "adv_price";
        private final static String ADUNITID = "ad_unit_id";
        private final static String ORDER = "order";

        /**
         * _realzoneid stays empty unless some row has order 1 and an areaidx.
         */
        private String _url, _zoneid = "", _realzoneid = "";
        private String _adid = "";
        private String _cuid = "";
        private JSONObject _jsonobj;
        private String _obhversion = "";

        /**
         * URL mode, used by AdidTask; _jsonobj stays null and _obhversion empty.
         */
        public RewardInterstitialTask(String url, AdEntry data) {
            this._url = url;
            this._zoneid = data.getZoneid();
            this._adid = data.getAdid();
            this._cuid = data.getCuid();
        }

        /**
         * Data mode, used by executeDataTask; _url stays null.
         */
        public RewardInterstitialTask(AdEntry data, JSONObject obj) {
            this._jsonobj = obj;
            this._zoneid = data.getZoneid();
            this._adid = data.getAdid();
            this._cuid = data.getCuid();
            this._obhversion = data.getObhversion();
        }


        @SuppressLint("CheckResult")
        protected void execute() {
            backgroundTask = Observable.fromCallable(new Callable<List<AdEntry>>() {
                @Override
                public List<AdEntry> call() {
                    List<AdEntry> dataList = new ArrayList<>();
                    try {
                        JSONObject jsonObj = ConnectionUtil.getJSONFromUrl(_url);
                        LogUtil.write_Log("", "AD_URL : " + _url);

                        // A missing response or a command other than "ok" throws, and the catch
                        // below turns that into the failure path.
                        if (jsonObj == null) {
                            isHouseAd = true;
                            throw new Exception("RewardInterstitialTask jsonObj null");
                        }
                        if (!jsonObj.getString("command").equals("ok")) {
                            isHouseAd = true;
                            throw new Exception("RewardInterstitialTask Not the ok command");
                        } else {
                            mArpmLabel = new ARPMLabel();
                            labelInfo = mArpmLabel.labelInfoParsing(jsonObj);
                            JSONObject ads = jsonObj.getJSONObject("ads");
                            String uuid = UUID.randomUUID().toString();
                            JSONObject row;

                            // First pass: the areaidx of the row whose order is 1 becomes the
                            // realzoneid of every entry. If several rows have order 1, the last
                            // one iterated wins.
                            Iterator<String> keys = ads.keys();
                            while (keys.hasNext()) {
                                row = ads.getJSONObject(keys.next());
                                if (row.has(AREAIDX)) {
                                    if (row.has(ORDER)) {
                                        int order = row.getInt(ORDER);
                                        if (order == 1) {
                                            _realzoneid = row.getString(AREAIDX);
                                        }
                                    }
                                }
                            }

                            // Second pass: one AdEntry per row, with missing keys defaulting to ""
                            // or 0. A value getInt cannot read as a number throws and fails the
                            // whole response.
                            keys = ads.keys();
                            while (keys.hasNext()) {
                                row = ads.getJSONObject(keys.next());
                                String adcode = "";
                                String pubid = "";
                                String passback = "";

                                if (row.has(ADCODE)) {
                                    adcode = row.getString(ADCODE);
                                }
                                if (row.has(PUBID)) {
                                    pubid = row.getString(PUBID);
                                }
                                if (row.has(PASSBACK)) {
                                    passback = row.getString(PASSBACK);
                                }
                                String adtype = "";

                                if (row.has(ADTYPE)) {
                                    adtype = row.getString(ADTYPE);
                                }
                                String advidx = "";
                                if (row.has(ADVIDX)) {
                                    advidx = row.getString(ADVIDX);
                                }
                                String areaidx = "";

                                if (row.has(AREAIDX)) {
                                    areaidx = row.getString(AREAIDX);
                                }
                                int weight = 0;

                                if (row.has(ADWEIGHT)) {
                                    weight = row.getInt(ADWEIGHT);
                                }

                                int order = 0;
                                if (row.has(ORDER)) {
                                    order = row.getInt(ORDER);
                                }
                                String width = "";
                                if (row.has(WIDTH)) {
                                    width = row.getString(WIDTH);
                                }

                                String height = "";
                                if (row.has(HEIGHT)) {
                                    height = row.getString(HEIGHT);
                                }

                                String price = "";
                                if (row.has(PRICE)) {
                                    price = row.getString(PRICE);
                                }
                                AdEntry addata = new AdEntry("");
                                addata.setAdid(_adid);
                                addata.setZoneid(_zoneid);
                                // One uuid per response, shared by every entry built from it.
                                addata.setUuid(uuid);
                                addata.setCuid(_cuid);
                                addata.setWidth(width);
                                addata.setHeight(height);
                                addata.setAdcode(adcode);
                                addata.setPubid(pubid);
                                addata.setAdtype(adtype);
                                addata.setAdvidx(advidx);
                                addata.setAreaidx(areaidx);
                                addata.setWeight(weight);
                                addata.setOrder(order);
                                addata.setPrice(price);
                                addata.setRealzoneid(_realzoneid);
                                // Only first-code rows are kept in URL mode. For example, with
                                // directNo "2" only a row whose order is 2 is kept, and with
                                // directNo empty every first-code row is kept.
                                switch (adtype) {
                                    case "ce56da00-1a18-11e9-9ed2-02c31b446301":
                                        // With a direct number set, only the entry of that order is kept
                                        if (!directNo.equals("")) {
                                            if (addata.getOrder() == Integer.parseInt(directNo)) {
                                                dataList.add(addata);
                                            }
                                        } else {
                                            dataList.add(addata);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // An empty list after filtering is treated as a failed request.
                            if (dataList.size() < 1) {
                                LogUtil.write_Log("", "adList null");
                                isHouseAd = true;
                                throw new Exception("RewardInterstitialTask size 0");
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, from the network, the JSON parsing or the checks above,
                        // lands here.
                        isHouseAd = true;
                        isCancelled = true;
                    }

                    // Clearing on cancel makes the subscriber skip the waterfall, whatever was
                    // parsed before the error.
                    if (isCancelled) {
                        dataList.clear();
                    }
                    if (!dataList.isEmpty()) {
                        // Sorted with AdEntry.CompareFPDesc and then replaced by the result of
                        // AdEntry.processNewAdList, so later indexing uses that processed list.
                        Collections.sort(dataList, new AdEntry.CompareFPDesc());
                        dataList = AdEntry.processNewAdList(dataList);
                        for (AdEntry log : dataList) {
                            LogUtil.write_Log("", "BaseRewardInterstitial execute log : " + log.toString());
                        }
                    }
                    return dataList;
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<List<AdEntry>>() {
                        @Override
                        public void accept(final List<AdEntry> dataList) {
                            // cancel() reports the failure, putting the state back to IDLE and
                            // calling onFailedAd; the list is empty in that case, so nothing else
                            // runs.
                            if (isCancelled) {
                                cancel();
                            }

                            if (!dataList.isEmpty()) {
                                try {
                                    adList = dataList;
                                    // Starts at nFailCount, which AdidTask has just set to 0.
                                    mAdinfo = adList.get(nFailCount);
                                    removeAllViews();
                                    callAdNetwork(mAdinfo.getAdtype());

                                } catch (Exception e) {
                                    LogUtil.write_Log("", "RewardInterstitialTask onPostExecute Error");
                                    e.printStackTrace();
                                    isHouseAd = true;
                                    cancel();
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // A stream error is handled like a failed parse: both flags are set
                            // and cancel() reports the failure.
                            LogUtil.write_Log("", "RewardInterstitialTask subcribe onError : " + throwable.toString());
                            isCancelled = true;
                            isHouseAd = true;
                            cancel();
                        }
                    });
        }

        /**
         * Same parsing as execute() on the given JSON. The differences: the two codes are both
         * kept, directNo is not checked, and each entry is marked cross-call and carries the
         * obhversion.
         */
        @SuppressLint("CheckResult")
        protected void executeByData() {
            backgroundTask = Observable.fromCallable(new Callable<List<AdEntry>>() {
                @Override
                public List<AdEntry> call() {
                    List<AdEntry> dataList = new ArrayList<>();
                    try {
                        if (_jsonobj == null) {
                            throw new Exception("RewardInterstitialTask jsonObj null");
                        }
                        if (!_jsonobj.getString("command").equals("ok")) {
                            throw new Exception("RewardInterstitialTask Not the ok command");
                        } else {
                            if (!_jsonobj.isNull("label_service")) {
                                _jsonobj.getJSONObject("label_service");
                            }
                            mArpmLabel = new ARPMLabel();
                            labelInfo = mArpmLabel.labelInfoParsing(_jsonobj);
                            JSONObject ads = _jsonobj.getJSONObject("ads");

                            String uuid = UUID.randomUUID().toString();
                            JSONObject row;

                            Iterator<String> keys = ads.keys();

                            while (keys.hasNext()) {
                                row = ads.getJSONObject(keys.next());
                                if (row.has(AREAIDX)) {
                                    if (row.has(ORDER)) {
                                        int order = row.getInt(ORDER);
                                        if(order == 1){
                                            _realzoneid = row.getString(AREAIDX);
                                        }
                                    }
                                }
                            }

                            keys = ads.keys();
                            while (keys.hasNext()) {
                                row = ads.getJSONObject(keys.next());

                                String adcode = "";
                                String pubid = "";
                                String passback = "";

                                if (row.has(ADCODE)) {
                                    adcode = row.getString(ADCODE);
                                }
                                if (row.has(PUBID)) {
                                    pubid = row.getString(PUBID);
                                }
                                if (row.has(PASSBACK)) {
                                    passback = row.getString(PASSBACK);
                                }
                                String adtype = "";

                                if (row.has(ADTYPE)) {
                                    adtype = row.getString(ADTYPE);
                                }
                                String advidx = "";
                                if (row.has(ADVIDX)) {
                                    advidx = row.getString(ADVIDX);
                                }
                                String areaidx = "";

                                if (row.has(AREAIDX)) {
                                    areaidx = row.getString(AREAIDX);
                                }
                                int weight = 0;

                                if (row.has(ADWEIGHT)) {
                                    weight = row.getInt(ADWEIGHT);
                                }

                                int order = 0;
                                if (row.has(ORDER)) {
                                    order = row.getInt(ORDER);
                                }
                                String width = "";
                                if (row.has(WIDTH)) {
                                    width = row.getString(WIDTH);
                                }

                                String height = "";
                                if (row.has(HEIGHT)) {
                                    height = row.getString(HEIGHT);
                                }

                                String price = "";
                                if (row.has(PRICE)) {
                                    price = row.getString(PRICE);
                                }
                                AdEntry addata = new AdEntry("");
                                addata.setAdid(_adid);
                                addata.setZoneid(_zoneid);
                                addata.setUuid(uuid);
                                addata.setCuid(_cuid);
                                addata.setWidth(width);
                                addata.setHeight(height);
                                addata.setAdcode(adcode);
                                addata.setPubid(pubid);
                                addata.setAdtype(adtype);
                                addata.setAdvidx(advidx);
                                addata.setAreaidx(areaidx);
                                addata.setWeight(weight);
                                addata.setOrder(order);
                                addata.setPrice(price);
                                addata.setRealzoneid(_realzoneid);
                                // Entries from this path are marked cross-call and carry the
                                // caller's obhversion, unlike the URL path.
                                addata.setCrossCall(true);
                                addata.setObhversion(_obhversion);
                                // Both adtype codes are kept here, with no directNo filter, so
                                // callAdNetwork may reach the CrossCallListener branch.
                                switch (adtype) {
                                    case "ce56da00-1a18-11e9-9ed2-02c31b446301":
                                    case "e2678be7-2fbf-11ec-8e02-021baddf8c08":
                                        dataList.add(addata);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // An empty list is failure here too; the catch sets isHouseAd, so
                            // cancel() reports it.
                            if (dataList.size() < 1) {
                                LogUtil.write_Log("", "adList null");
                                throw new Exception("RewardInterstitialTask size 0");
                            }
                        }
                    } catch (Exception e) {
                        isHouseAd = true;
                        isCancelled = true;
                    }

                    if (isCancelled) {
                        dataList.clear();
                    }
                    if (!dataList.isEmpty()) {
                        Collections.sort(dataList, new AdEntry.CompareFPDesc());
                        dataList = AdEntry.processNewAdList(dataList);
                        LogUtil.write_Log("", "RewardInterstitialTask processNewAdList : " + dataList.size());
                        for (AdEntry log : dataList) {
                            LogUtil.write_Log("", "RewardInterstitialTask executeByData log : " + log.toString());
                        }
                    }
                    return dataList;
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<List<AdEntry>>() {
                        @Override
                        public void accept(final List<AdEntry> dataList) {
                            if (isCancelled) {
                                cancel();
                            }

                            if (!dataList.isEmpty()) {
                                try {
                                    adList = dataList;
                                    mAdinfo = adList.get(nFailCount);
                                    removeAllViews();
                                    callAdNetwork(mAdinfo.getAdtype());

                                } catch (Exception e) {
                                    LogUtil.write_Log("", "RewardInterstitialTask onPostExecute Error");
                                    e.printStackTrace();
                                    isHouseAd = true;
                                    cancel();
                                }
                            }
                            // Disposed once the list is handled, since fromCallable gives only one
                            // value.
                            backgroundTask.dispose();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            LogUtil.write_Log("", "RewardInterstitialTask subscribe onError : " + throwable.toString());
                            isCancelled = true;
                            isHouseAd = true;
                            cancel();
                        }
                    });
        }

        /**
         * Does nothing unless isHouseAd is set. Otherwise it logs FAIL for the current mAdinfo,
         * returns to IDLE so that a new load() can start a request, and calls onFailedAd;
         * exceptions are printed, not rethrown.
         */
        protected void cancel() {

            if (isHouseAd) {
                try {
                    LogUtil.write_Log("", "Fail Load AD");
                    ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_REWARDINTERSTITIAL.getName(), ADS.LOGTYPE.TYPE_FAIL.getName(), mAdinfo);

                    loadStatus = ADS.LOADSTATUS.IDLE.getName();
                    if (rewardInterstitialListener != null) {
                        rewardInterstitialListener.onFailedAd();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes a result reported from outside, such as the cross-call path. Only the LOAD log type
     * name counts as success; any other string, null included, is passed to loadFailed as the
     * failure log type and moves the waterfall on.
     */
    public void processCallResult(final String resultMsg, final AdEntry weightEntry) {
        if (ADS.LOGTYPE.TYPE_LOAD.getName().equals(resultMsg)) {
            loadAd();
        } else {
            loadFailed(resultMsg);
        }
    }

    /**
     * Returns the Activity given to the constructor, not the application context the base layout
     * holds.
     */
    public Activity getCurrentActivity() {
        return mActivity;
    }
}
