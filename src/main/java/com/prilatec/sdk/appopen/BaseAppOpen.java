/*
 * Loads and shows one app-open ad for a zone by walking a server-supplied list of ad entries and
 * falling back to the next entry on each failure. load() starts AdidTask, which fetches the
 * advertising id off the main thread and then runs AppOpenTask to fetch and parse the zone's JSON.
 * executeDataTask instead feeds an already-fetched JSON object through the same parsing. The
 * parsed, sorted list lands in adList, and callAdNetwork hands the current entry to
 * AppOpenGoogleAdMob or the CrossCallListener, whose outcomes come back through loadAd, loadFailed
 * or processCallResult. loadStatus, nFailCount, mAdinfo and adList are shared by all of these, and
 * loadTime gates show() by age.
 */
package com.prilatec.sdk.appopen;

import android.app.Activity;
import android.content.Context;

import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.AdOption;
import com.prilatec.sdk.AdWeight;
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
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class BaseAppOpen {
    /**
     * Public orientation values; setOrientation passes its argument straight to AdOption without
     * checking it against these.
     */
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;

    /**
     * Adapter for the current attempt; callAdNetwork replaces it with a new instance every time it
     * routes to it, and show() calls Show on whichever instance was created last.
     */
    private AppOpenGoogleAdMob AdNetworkGoogleAdMob = null;
    /**
     * Receives entries whose adtype is the cross-call value in callAdNetwork, so it must be set
     * through setCrossCallListener before such an entry can be dispatched.
     */
    private CrossCallListener CrossCallListener = null;

    private AppOpenTask mAppOpenTask;
    /**
     * Fallback list from the last parse, sorted by AdEntry.CompareFPDesc; nFailCount indexes into
     * it.
     */
    protected List<AdEntry> adList;
    /**
     * Label data parsed from the response by ARPMLabel and passed on to
     * AppOpenGoogleAdMob.loadAppOpen.
     */
    protected ARPMEntry labelInfo;
    private Context mContext;
    private Activity mActivity;
    private AppOpenListener mAppOpenListener = null;

    private DeviceInfo info;

    /**
     * Index of the entry being tried in adList, which also serves as the count of failures so far.
     * It is reset to 0 when a fetch starts or the list is exhausted, and overwritten with the
     * weight order when AdWeight picks an entry.
     */
    private int nFailCount = 0;
    /**
     * Reset to "-1" at the start of each fetch; show() only acts when it equals the adtype routed
     * to AppOpenGoogleAdMob.
     */
    protected String nSuccesCode = "-1";
    /**
     * Wall-clock milliseconds of the first loadAd in a cycle; it is 0 until then, which makes
     * isRefreshAD report expired.
     */
    private long loadTime = 0;
    /**
     * Age limit used by isRefreshAD: 3 hours, that is 3 × 3,600,000 = 10,800,000 ms.
     */
    private int adRefreshHour = 3;
    /**
     * Load state name from ADS.LOADSTATUS. It is IDLE, becomes LOADING once load() starts a fetch
     * and LOADED in loadAd, and returns to IDLE after showAd, after list exhaustion in loadFailed,
     * or in cancel.
     */
    private String loadStatus = ADS.LOADSTATUS.IDLE.getName();
    /**
     * While true, show() returns without doing anything.
     */
    protected boolean isShowingAd = false;

    protected ARPMLabel mArpmLabel;
    /**
     * Current entry: the request entry built by setAdInfo until a list is parsed, then the adList
     * element being tried. Its fields are what every send_Log call reports.
     */
    protected AdEntry mAdinfo;
    /**
     * Options forwarded to AppOpenGoogleAdMob; load() clears the direct flag before each use.
     */
    protected AdOption adOpt = new AdOption();

    /**
     * setActivity must run before init, because init builds DeviceInfo from the application
     * context that setActivity stores.
     */
    public BaseAppOpen(Activity mActivity) {
        setActivity(mActivity);
        init();
    }

    /**
     * Replaces mAdinfo with a fresh entry for the zone and drops any cuid or adid set earlier, so
     * call it before setCUID.
     */
    public void setAdInfo(String zoneid) {
        mAdinfo = new AdEntry(zoneid);
    }

    /**
     * Writes onto the current mAdinfo, which is null until setAdInfo has run.
     */
    public void setCUID(String cuid) {
        mAdinfo.setCuid(cuid);
    }

    /**
     * Keeps the activity for AdWeight and getCurrentActivity, and the application context for
     * logging, DeviceInfo and the ADID lookup. A null activity is caught and only logged, leaving
     * mContext unchanged.
     */
    public void setActivity(Activity activity) {
        try {
            mActivity = activity;
            mContext = mActivity.getApplicationContext();
        } catch (Exception e) {
            LogUtil.write_Log("", "setActivity Exception : " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setOrientation(int orientation) {
        adOpt.setOrientation(orientation);
    }

    public void setChildDirected(boolean childDirected) {
        adOpt.setChildDirected(childDirected);
    }

    public void setCrossCallListener(CrossCallListener crossCallListener) {
        CrossCallListener = crossCallListener;
    }

    /**
     * Collects device data once; AdidTask later uppercases the country it yields and puts it into
     * the request URL, so a failure here is only logged.
     */
    protected void init() {
        try {
            info = new DeviceInfo(mContext);
            info.getDeviceInfo();
        } catch (Exception e) {
            LogUtil.write_Log("", "BaseAppOpen initUI error : " + e.toString());
        }
    }

    /**
     * Starts a fetch from IDLE, or from LOADED once the ad has expired. Otherwise from LOADED it
     * re-runs loadAd, which only repeats onLoadAd without a new log or timestamp; while LOADING
     * the call has no effect.
     */
    public void load() {
        try {
            adOpt.setDirect(false);

            if (loadStatus.equals(ADS.LOADSTATUS.IDLE.getName()) || (isLoaded() && isRefreshAD())) {
                loadStatus = ADS.LOADSTATUS.LOADING.getName();
                // The ADID lookup runs first because its result is put into mAdinfo before the
                // request URL is built.
                new AdidTask(this).execute();
            } else {
                if (isLoaded()) {
                    loadAd();
                }
            }
        } catch (Exception e) {
            LogUtil.write_Log("", "BaseAppOpen load error : " + e.toString());
        }
    }


    /**
     * Refuses to show while another ad is showing, or when the load is older than adRefreshHour,
     * which it reports through onExpired. Otherwise it dispatches on nSuccesCode, and any value
     * other than the one routed to AppOpenGoogleAdMob shows nothing.
     */
    public void show() {
        if (isShowingAd) {
            LogUtil.write_Log("", "BaseAppOpen already AD Showing ");
            return;
        }

        // Example: 11,000,000 ms after loadTime is past the 10,800,000 ms limit, so onExpired
        // fires and nothing is shown. Before any load, loadTime is 0, so this branch is always
        // taken.
        if (isRefreshAD()) {
            LogUtil.write_Log("", "BaseAppOpen AD Expired");

            if (mAppOpenListener != null) {
                mAppOpenListener.onExpired();
            }
            return;
        }

        switch (nSuccesCode) {
            case "ce56da00-1a18-11e9-9ed2-02c31b446301":
                AdNetworkGoogleAdMob.Show();
                break;
        }
    }

    /**
     * True only in the LOADED state; LOADING counts as not loaded.
     */
    public boolean isLoaded() {
        if (loadStatus.equals(ADS.LOADSTATUS.LOADED.getName())) {
            return true;
        } else {
            return false;
        }
    }

    public void setAppOpenListener(AppOpenListener listener) {
        mAppOpenListener = listener;
    }

    /**
     * Success path for an attempt. The first success in a cycle moves to LOADED, sends the load
     * log and stamps loadTime; a repeat while already LOADED only notifies the listener again.
     */
    protected void loadAd() {
        if (!isLoaded()) {
            loadStatus = ADS.LOADSTATUS.LOADED.getName();

            ConnectionUtil.send_Log(mContext,
                    ADS.ADTYPE.TYPE_APPOPEN.getName(),
                    ADS.LOGTYPE.TYPE_LOAD.getName(), mAdinfo);

            loadTime = new Date().getTime();
        }

        if (mAppOpenListener != null) {
            mAppOpenListener.onLoadAd();
        }
    }

    /**
     * Returning to IDLE here lets the next load() start a fresh fetch instead of only
     * re-notifying.
     */
    protected void showAd() {
        loadStatus = ADS.LOADSTATUS.IDLE.getName();

        ConnectionUtil.send_Log(mContext,
                ADS.ADTYPE.TYPE_APPOPEN.getName(),
                ADS.LOGTYPE.TYPE_SHOW.getName(), mAdinfo);

        if (mAppOpenListener != null) {
            mAppOpenListener.onShowAd();
        }
    }

    /**
     * Logs the failure under the given type for the entry that failed, then advances to the next
     * adList entry. Example with three entries: a failure at index 1 moves to index 2 and calls
     * callAdNetwork; a failure at index 2 makes nFailCount 3, which is not below 3, so the cycle
     * ends.
     */
    protected void loadFailed(String type) {
        nFailCount++;
        ConnectionUtil.send_Log(mContext,
                ADS.ADTYPE.TYPE_APPOPEN.getName(),
                type, mAdinfo);

        // adList must already be set here; nFailCount < size keeps the get in range.
        if (nFailCount < adList.size()) {
            mAdinfo = adList.get(nFailCount);
            // With nFailCount now at least 1, callAdNetwork skips weighting and logs a request for
            // this entry.
            callAdNetwork(mAdinfo.getAdtype());
        } else {
            // List exhausted: return to IDLE, send a no-show log for the last entry, notify
            // onFailedAd, and reset the index so the next cycle starts at 0.
            loadStatus = ADS.LOADSTATUS.IDLE.getName();
            ConnectionUtil.send_Log(mContext,
                    ADS.ADTYPE.TYPE_APPOPEN.getName(),
                    ADS.LOGTYPE.TYPE_NOSHOW.getName(), mAdinfo);

            if (mAppOpenListener != null) {
                mAppOpenListener.onFailedAd();
            }
            nFailCount = 0;
        }
    }

    /**
     * Only forwards the close event; it changes no load state.
     */
    protected void loadClose() {
        if (mAppOpenListener != null) {
            mAppOpenListener.onCloseAd();
        }
    }

    /**
     * Returns true once more than numHours hours have passed since loadTime, comparing millisecond
     * timestamps; exactly numHours does not count as expired yet.
     */
    private boolean wasLoadTimeMoreThanNHoursAgo(long numHours) {
        Date now = new Date();
        long dateDiffer = (now.getTime() - loadTime);
        long numMilliSecondsPerHour = 3600000;
        return (dateDiffer > (numMilliSecondsPerHour * numHours));
    }


    /**
     * Uses the fixed adRefreshHour of 3.
     */
    public boolean isRefreshAD() {
        return wasLoadTimeMoreThanNHoursAgo(adRefreshHour);
    }

    /**
     * Dispatches the current attempt. On the first attempt (nFailCount 0), AdWeight may swap in a
     * different entry and move nFailCount to that entry's weight order; later attempts keep
     * mAdinfo and log a request first. When weighting applies, the adType argument is replaced by
     * the weighted entry's type.
     */
    private void callAdNetwork(String adType) {
        int weightFailCount = 1;
        // adweight 정책에 따른 우선순위 변경
        if (nFailCount < weightFailCount) {
            AdWeight HBW = new AdWeight(mActivity, adList, ADS.ADTYPE.TYPE_APPOPEN.getName());

            // applyWeight receives the current entry and 0, and its result decides which entry is
            // tried first.
            AdEntry weightEntry = HBW.applyWeight(this.mAdinfo, 0);
            LogUtil.write_Log("AdWeight", "getOrder : " + this.mAdinfo.getOrder());

            // No weighted entry: jump to the last index so that the loadFailed call below
            // increments past the end and ends the cycle at once. Example: with 4 entries,
            // nFailCount becomes 3, loadFailed raises it to 4, and onFailedAd fires.
            if (weightEntry == null) {
                nFailCount = adList.size() - 1;
                this.mAdinfo = adList.get(nFailCount);
                loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName()); // fail
                return;
            }

            LogUtil.write_Log("AdWeight", "weightEntry getOrder : " + weightEntry.getOrder());
            // Later failures continue from this index, so entries before the weighted one are not
            // tried in this cycle. Example: weight order 1 in a 3-entry list makes the next
            // failure try index 2 and skips index 0.
            nFailCount = weightEntry.getWeightorder();
            this.mAdinfo = weightEntry;
            adType = weightEntry.getAdtype();

        } else { // After weight filter, start with send_Log TYPE_REQ call.
            ConnectionUtil.send_Log(mContext,
                    ADS.ADTYPE.TYPE_APPOPEN.getName(),
                    ADS.LOGTYPE.TYPE_REQ.getName(), mAdinfo);
        }

        // A new AppOpenGoogleAdMob is made for each attempt and given this instance to report
        // back. The cross-call type goes to CrossCallListener, and any other type counts as a
        // failure and moves on to the next entry.
        switch (adType) {
            case "ce56da00-1a18-11e9-9ed2-02c31b446301":
                AdNetworkGoogleAdMob = new AppOpenGoogleAdMob();
                AdNetworkGoogleAdMob.loadAppOpen(this, mAdinfo, adOpt, labelInfo);
                break;
            case "e2678be7-2fbf-11ec-8e02-021baddf8c08":
                CrossCallListener.onCalled(mAdinfo);
                break;
            default:
                loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName()); //fail
                break;
        }
    }


    /**
     * Entry point for an already-fetched response. It copies zone, adid, cuid and obhversion from
     * adEntry into a fresh mAdinfo and parses jsonObject through executeByData. loadStatus stays
     * as it is, and nFailCount is reset, so the subscriber starts at the head of the new list.
     */
    public void executeDataTask(AdEntry adEntry, JSONObject jsonObject) {
        setAdInfo(adEntry.getZoneid());
        mAdinfo.setAdid(adEntry.getAdid());
        mAdinfo.setCuid(adEntry.getCuid());
        mAdinfo.setObhversion(adEntry.getObhversion());
        nFailCount = 0;
        new AppOpenTask(mAdinfo, jsonObject).executeByData();
    }

    /**
     * Maps an external result string to an outcome: the TYPE_LOAD name means success, and any
     * other string fails the attempt and also becomes its log type.
     */
    public void processCallResult(String adfail, AdEntry info) {
        if (ADS.LOGTYPE.TYPE_LOAD.getName().equals(adfail)) {
            loadAd();
        } else {
            loadFailed(adfail);
        }
    }

    public Activity getCurrentActivity() {
        return mActivity;
    }


    /**
     * Fetches the ADID on the io scheduler, then on the main thread stores it in mAdinfo and
     * starts a URL-based AppOpenTask.
     */
    private class AdidTask {
        Disposable backgroundTask;
        final Object owner;

        public AdidTask(Object owner) {
            this.owner = owner;
        }

        protected void execute() {
            backgroundTask = Observable.fromCallable(() -> {
                        String adid = "";

                        try {
                            // Any failure leaves adid as the empty string, and the load still
                            // proceeds.
                            adid = Common.getADID(mContext);
                        } catch (Exception e) {
                            LogUtil.write_Log("", "Appopen Adid Check Fail : " + e.getMessage());
                        }
                        return adid;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        mAdinfo.setAdid(result);
                        // Resetting the index and nSuccesCode here starts the new cycle from the
                        // top of the list.
                        nFailCount = 0;
                        nSuccesCode = "-1";
                        // The URL is built from mAdinfo, which now carries the ADID, and from the
                        // uppercased device country.
                        mAppOpenTask = new AppOpenTask(ConnectionUtil.makeUrl(mAdinfo, info.getCountry().toUpperCase()), mAdinfo);
                        mAppOpenTask.execute();
                    }, throwable -> {
                        LogUtil.write_Log("", "AdidLogApiTask subscribe onError : " + throwable.toString());
                        loadStatus = ADS.LOADSTATUS.IDLE.getName();
                        if (mAppOpenListener != null) {
                            mAppOpenListener.onFailedAd();
                        }
                    });
        }
    }


    /**
     * Turns a zone response into a sorted list of AdEntry attempts and hands the first one to
     * callAdNetwork. execute fetches the JSON from _url, while executeByData uses the JSON given
     * to the constructor.
     */
    private class AppOpenTask {

        private Context _mContext;
        private JSONObject _jsonObj;
        private String _url;
        private String _zoneid = "";
        private String _realzoneid = "";
        private String _adid = "";
        private String _cuid = "";
        private String _obareaidx = "";
        private String _obhversion = "";

        Disposable backgroundTask;
        private boolean isCancelled = false;

        /**
         * Data constructor used by executeDataTask; it also takes obhversion so that executeByData
         * can stamp it on every entry.
         */
        public AppOpenTask(AdEntry info, JSONObject jsonObj) {
            _mContext = mContext;
            _jsonObj = jsonObj;
            _zoneid = info.getZoneid();
            _adid = info.getAdid();
            _cuid = info.getCuid();
            _obhversion = info.getObhversion();
        }

        /**
         * URL constructor used by AdidTask; _jsonObj stays null until execute fills it.
         */
        public AppOpenTask(String url, AdEntry info) {
            _mContext = mContext;
            _url = url;
            _zoneid = info.getZoneid();
            _adid = info.getAdid();
            _cuid = info.getCuid();
        }


        /**
         * JSON keys read from each element of the response's ads object; a missing key defaults to
         * an empty string or 0.
         */
        final static String ADUNITID = "ad_unit_id";
        final static String ADVIDX = "advidx";
        final static String AREAIDX = "areaidx";
        final static String ADTYPE = "adtype";
        final static String PUBID = "pubid";
        final static String PASSBACK = "passback";
        final static String ADCODE = "adcode";
        final static String ADWEIGHT = "adweight";
        final static String ORDER = "order";
        final static String WIDTH = "width";
        final static String HEIGHT = "height";
        final static String PRICE = "adv_price";


        /**
         * Runs fetching and parsing on the io scheduler and handles the result on the main thread.
         * Any exception while parsing sets isCancelled and empties the list, so the subscriber
         * takes the cancel path.
         */
        protected void execute() {
            backgroundTask = Observable.fromCallable(() -> {
                        List<AdEntry> ad_List = new ArrayList<AdEntry>();

                        try {
                            _jsonObj = ConnectionUtil.getJSONFromUrl(_url);
                            LogUtil.write_Log("", "AD_URL : " + _url);

                            if (_jsonObj == null) throw new Exception("AppOpenTask jsonObj null");
                            // The response must carry command "ok"; any other value is handled
                            // like a failed fetch.
                            if (!_jsonObj.getString("command").equals("ok"))
                                throw new Exception("AppOpenTask Not the ok command");

                            // mArpmLabel and labelInfo are assigned here on the io thread and read
                            // later by callAdNetwork on the main thread.
                            mArpmLabel = new ARPMLabel();
                            labelInfo = mArpmLabel.labelInfoParsing(_jsonObj);

                            JSONObject adsObj = _jsonObj.getJSONObject("ads");
                            // One id shared by every entry from this response.
                            String uuid = UUID.randomUUID().toString();

                            Iterator keys = adsObj.keys();
                            JSONObject appObj;
                            String key;
                            // First pass: the areaidx of the entry with order 1 becomes
                            // _realzoneid for all entries. If several entries have order 1, the
                            // last one iterated wins; if none does, it stays empty.
                            while (keys.hasNext()) {
                                key = (String) keys.next();
                                appObj = adsObj.getJSONObject(key);
                                if (appObj.has("areaidx") && appObj.has("order")) {
                                    if (appObj.getInt("order") == 1) {
                                        _realzoneid = appObj.getString("areaidx");
                                    }
                                }
                            }

                            Iterator keys2 = adsObj.keys();
                            JSONObject appObj2;
                            String key2;
                            // Second pass builds one AdEntry per ads element, keeping only the
                            // adtype routed to AppOpenGoogleAdMob.
                            while (keys2.hasNext()) {
                                key2 = (String) keys2.next();
                                appObj2 = adsObj.getJSONObject(key2);

                                String adcode = appObj2.has(ADCODE) ? appObj2.getString(ADCODE) : "";
                                String pubid = appObj2.has(PUBID) ? appObj2.getString(PUBID) : "";
                                String passback = appObj2.has(PASSBACK) ? appObj2.getString(PASSBACK) : "";
                                String adtype = appObj2.has(ADTYPE) ? appObj2.getString(ADTYPE) : "";
                                String advidx = appObj2.has(ADVIDX) ? appObj2.getString(ADVIDX) : "";
                                String areaidx = appObj2.has(AREAIDX) ? appObj2.getString(AREAIDX) : "";
                                int adweight = appObj2.has(ADWEIGHT) ? appObj2.getInt(ADWEIGHT) : 0;
                                int order = appObj2.has(ORDER) ? appObj2.getInt(ORDER) : 0;
                                String width = appObj2.has(WIDTH) ? appObj2.getString(WIDTH) : "";
                                String height = appObj2.has(HEIGHT) ? appObj2.getString(HEIGHT) : "";
                                String price = appObj2.has(PRICE) ? appObj2.getString(PRICE) : "";

                                AdEntry adInfo = new AdEntry("");
                                adInfo.setAdid(_adid);
                                adInfo.setZoneid(_zoneid);
                                adInfo.setUuid(uuid);
                                adInfo.setCuid(_cuid);
                                adInfo.setWidth(width);
                                adInfo.setHeight(height);
                                adInfo.setAdcode(adcode);
                                adInfo.setPubid(pubid);
                                adInfo.setAdtype(adtype);
                                adInfo.setAdvidx(advidx);
                                adInfo.setAreaidx(areaidx);
                                adInfo.setWeight(adweight);
                                adInfo.setOrder(order);
                                adInfo.setPrice(price);
                                adInfo.setRealzoneid(_realzoneid);

                                switch (adtype) {
                                    case "ce56da00-1a18-11e9-9ed2-02c31b446301":
                                        ad_List.add(adInfo);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // An empty list after filtering counts as a failure.
                            if (ad_List.size() < 1) {
                                LogUtil.write_Log("", "adList null");
                                throw new Exception("AppOpenTask size 0");
                            }
                        } catch (Exception e) {
                            isCancelled = true;
                        }

                        if (isCancelled) {
                            ad_List.clear();
                        }

                        if (!ad_List.isEmpty()) {
                            // Sorting fixes the fallback order that nFailCount walks through.
                            Collections.sort(ad_List, new AdEntry.CompareFPDesc());

                            for (AdEntry temp : ad_List) {
                                LogUtil.write_Log("", "BaseAppOpen execute log : " + temp.toString());
                            }
                        }

                        return ad_List;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        try {
                            if (isCancelled) {
                                cancel();
                            } else {
                                adList = result;
                                // AdidTask reset nFailCount to 0, so this picks the first sorted
                                // entry.
                                mAdinfo = adList.get(nFailCount);
                                callAdNetwork(mAdinfo.getAdtype());
                            }
                        } catch (Exception e) {
                            LogUtil.write_Log("", "BaseAppopen onPostExecute Error");
                            e.printStackTrace();
                            cancel();
                        }

                        // Each task emits one result, after which its subscription is disposed.
                        backgroundTask.dispose();
                    }, throwable -> {
                        LogUtil.write_Log("", "BaseAppopen subscribe onError : " + throwable.toString());
                        isCancelled = true;
                        cancel();
                    });
        }


        /**
         * Same parsing as execute, but on the supplied JSON, with three differences: the
         * cross-call adtype is kept as well, every entry is marked crossCall and given
         * _obhversion, and the sorted list is passed through AdEntry.processNewAdList.
         */
        protected void executeByData() {
            backgroundTask = Observable.fromCallable(() -> {
                        List<AdEntry> ad_List = new ArrayList<AdEntry>();

                        try {
                            if (_jsonObj == null) throw new Exception("AppOpenTask jsonObj null");
                            if (!_jsonObj.getString("command").equals("ok"))
                                throw new Exception("AppOpenTask Not the ok command");

                            mArpmLabel = new ARPMLabel();
                            labelInfo = mArpmLabel.labelInfoParsing(_jsonObj);

                            JSONObject adsObj = _jsonObj.getJSONObject("ads");
                            String uuid = UUID.randomUUID().toString();

                            Iterator keys = adsObj.keys();
                            JSONObject appObj;
                            String key;

                            while (keys.hasNext()) {
                                key = (String) keys.next();
                                appObj = adsObj.getJSONObject(key);

                                if (appObj.has("areaidx") && appObj.has("order")) {
                                    if (appObj.getInt("order") == 1) {
                                        _realzoneid = appObj.getString("areaidx");
                                    }
                                }

                                // Records the areaidx of a cross-call entry in _obareaidx; if
                                // there are several, the last one iterated wins.
                                if ("e2678be7-2fbf-11ec-8e02-021baddf8c08".equals(appObj.get("adtype"))) {
                                    _obareaidx = appObj.getString("areaidx");
                                }
                            }


                            Iterator keys2 = adsObj.keys();
                            JSONObject appObj2;
                            String key2;
                            while (keys2.hasNext()) {
                                key2 = (String) keys2.next();
                                appObj2 = adsObj.getJSONObject(key2);

                                String adcode = appObj2.has(ADCODE) ? appObj2.getString(ADCODE) : "";
                                String pubid = appObj2.has(PUBID) ? appObj2.getString(PUBID) : "";
                                String passback = appObj2.has(PASSBACK) ? appObj2.getString(PASSBACK) : "";
                                String adtype = appObj2.has(ADTYPE) ? appObj2.getString(ADTYPE) : "";
                                String advidx = appObj2.has(ADVIDX) ? appObj2.getString(ADVIDX) : "";
                                String areaidx = appObj2.has(AREAIDX) ? appObj2.getString(AREAIDX) : "";
                                int adweight = appObj2.has(ADWEIGHT) ? appObj2.getInt(ADWEIGHT) : 0;
                                int order = appObj2.has(ORDER) ? appObj2.getInt(ORDER) : 0;
                                String width = appObj2.has(WIDTH) ? appObj2.getString(WIDTH) : "";
                                String height = appObj2.has(HEIGHT) ? appObj2.getString(HEIGHT) : "";
                                String price = appObj2.has(PRICE) ? appObj2.getString(PRICE) : "";

                                AdEntry adInfo = new AdEntry("");
                                adInfo.setAdid(_adid);
                                adInfo.setZoneid(_zoneid);
                                adInfo.setUuid(uuid);
                                adInfo.setCuid(_cuid);
                                adInfo.setWidth(width);
                                adInfo.setHeight(height);
                                adInfo.setAdcode(adcode);
                                adInfo.setPubid(pubid);
                                adInfo.setAdtype(adtype);
                                adInfo.setAdvidx(advidx);
                                adInfo.setAreaidx(areaidx);
                                adInfo.setWeight(adweight);
                                adInfo.setOrder(order);
                                adInfo.setPrice(price);
                                adInfo.setRealzoneid(_realzoneid);
                                adInfo.setCrossCall(true);
                                adInfo.setObhversion(_obhversion);

                                switch (adtype) {
                                    case "ce56da00-1a18-11e9-9ed2-02c31b446301":
                                        ad_List.add(adInfo);
                                        break;
                                    case "e2678be7-2fbf-11ec-8e02-021baddf8c08":
                                        ad_List.add(adInfo);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            if (ad_List.size() < 1) {
                                LogUtil.write_Log("", "adList null");
                                throw new Exception("AppOpenTask size 0");
                            }
                        } catch (Exception e) {
                            isCancelled = true;
                        }

                        if (isCancelled) {
                            ad_List.clear();
                        }

                        if (!ad_List.isEmpty()) {
                            Collections.sort(ad_List, new AdEntry.CompareFPDesc());

                            // processNewAdList runs after sorting, so it receives the entries in
                            // CompareFPDesc order.
                            ad_List = AdEntry.processNewAdList(ad_List);
                            LogUtil.write_Log("", "BaseInterstitial processNewAdList : " + ad_List.size());

                            for (AdEntry temp : ad_List) {
                                LogUtil.write_Log("", "BaseInterstitial executeByData log : " + temp.toString());
                            }
                        }

                        return ad_List;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        try {
                            if (isCancelled) {
                                cancel();
                            } else {
                                adList = result;
                                // executeDataTask reset nFailCount to 0, so this picks the first
                                // sorted entry.
                                mAdinfo = adList.get(nFailCount);
                                callAdNetwork(mAdinfo.getAdtype());
                            }
                        } catch (Exception e) {
                            LogUtil.write_Log("", "BaseAppopen onPostExecute Error");
                            e.printStackTrace();
                            cancel();
                        }

                        backgroundTask.dispose();
                    }, throwable -> {
                        LogUtil.write_Log("", "BaseAppopen subscribe onError : " + throwable.toString());
                        isCancelled = true;
                        cancel();
                    });
        }


        /**
         * Failure end of a fetch: sends a fail log for the current mAdinfo, returns to IDLE so
         * that load() can start again, and notifies onFailedAd. Exceptions here are only printed.
         */
        private void cancel() {
            try {
                LogUtil.write_Log("", "Fail Load AD");

                ConnectionUtil.send_Log(_mContext,
                        ADS.ADTYPE.TYPE_APPOPEN.getName(),
                        ADS.LOGTYPE.TYPE_FAIL.getName(), mAdinfo);

                loadStatus = ADS.LOADSTATUS.IDLE.getName();
                if (mAppOpenListener != null) {
                    mAppOpenListener.onFailedAd();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
