/*
 * Loads and shows an app-open ad by asking a server which networks serve a zone, then either
 * loading the matching network directly or handing the whole response to the com.prilatec.sdk
 * mediation object. load() moves loadStatus from IDLE to LOADING and runs AdidTask, which reads
 * the advertising ID off the main thread and then starts AppOpenTask to fetch and parse the ad
 * list. AppOpenTask builds an AdEntry from the response and picks callBidmadAd or callOBHAd. The
 * network classes report back through loadAd, showAd, loadFailed and loadClose, which log events,
 * update loadStatus and call the AppOpenListener. setAdInfo must run before load(), and the
 * listener should be set before any result arrives.
 */
package ad.helper.openbidding.appopen;

import ad.helper.openbidding.Constant;
import ad.helper.openbidding.OBHLog;

import android.app.Activity;
import android.content.Context;

import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.AdOption;
import com.prilatec.sdk.AdWeight;
import com.prilatec.sdk.Common;
import com.prilatec.sdk.ConnectionUtil;
import com.prilatec.sdk.CrossCallListener;
import com.prilatec.sdk.appopen.AppOpenListener;
import com.prilatec.sdk.defined.ADS;
import com.prilatec.sdk.userinfo.DeviceInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class BaseAppOpen {

    /**
     * Request options passed to both network paths; load() always clears the direct flag, and
     * callBidmadAd copies orientation and child-directed into the mediation object.
     */
    protected AdOption adOpt;

    private Activity mActivity;
    private Context mContext;
    /**
     * Current ad entry: set by setAdInfo, replaced by the parsed server entry in AppOpenTask and
     * again by each cross call in callOBHAd; every log call reports against whichever entry is
     * current.
     */
    protected AdEntry adinfo;

    protected List<AdEntry> adList;

    /**
     * Holds one of the ADS.LOADSTATUS names IDLE, LOADING or LOADED; it gates load() and
     * isLoaded(), and show, failure and expiry events return it to IDLE.
     */
    private String loadStatus;
    /**
     * Millisecond time of the last successful load; it starts at 0, so before any load
     * isRefreshAD() is true and show() reports the ad as expired.
     */
    private long loadTime;
    /**
     * Age limit in hours after which show() treats a loaded ad as expired.
     */
    private final int adRefreshHour = 3;

    private AppOpenTask mAppOpenTask;

    /**
     * Mediation object created in callBidmadAd; it stays null until AppOpenTask routes to
     * mediation, which is why the default branch of show() checks it first.
     */
    private com.prilatec.sdk.appopen.BaseAppOpen mBidmadAppopen;
    private DeviceInfo info;

    private AppOpenGoogleAdMob AdNetworkGoogleAdMob = null;

    private AppOpenListener mAppOpenListener = null;

    //OBH success Code
    protected String nSuccesCode = "-1";

    /**
     * When true, show() logs and returns without showing anything.
     */
    protected boolean isShowingAd = false;

    /**
     * The Activity is stored and DeviceInfo is read here, so the country used in the request URL
     * is ready when the first load() runs.
     */
    public BaseAppOpen(Activity mActivity) {
        adOpt = new AdOption();
        loadStatus = ADS.LOADSTATUS.IDLE.getName();
        loadTime = 0;
        setActivity(mActivity);
        init();
    }

    public void setAdInfo(String zoneId){
        adinfo = new AdEntry(zoneId);
    }

    /**
     * Writes into the current adinfo, so setAdInfo must have been called first.
     */
    public void setCUID(String cuid) {
        adinfo.setCuid(cuid);
    }

    public void setActivity(Activity mActivity) {
        try {
            this.mActivity = mActivity;
            // The application context serves logging and DeviceInfo, while the Activity itself
            // goes to the mediation object.
            this.mContext = mActivity.getApplicationContext();
        } catch (Exception e) {
            OBHLog.write("AdmobOpenBiddingHeler", "setActivity Exception : " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setOrientation(int orientation) {
        adOpt.setOrientation(orientation);
    }

    public void setChildDirected(boolean isChild) {
        adOpt.setChildDirected(isChild);
    }

    /**
     * Like setCUID, this needs adinfo to be set by setAdInfo beforehand.
     */
    public void setObhVersion(String version) {
        adinfo.setObhversion(version);
    }

    protected void init() {
        try {
            // This DeviceInfo supplies the country that AdidTask upper-cases into the request URL;
            // a failure here is only logged.
            info = new DeviceInfo(mContext);
            info.getDeviceInfo();
        } catch (Exception e) {
            OBHLog.write("AdmobOpenBiddingHeler", "BaseAppOpen initUI error : " + e.toString());
        }
    }

    /**
     * A call while LOADING does nothing; a call while LOADED skips the network and only replays
     * loadAd, which fires onLoadAd again without logging or resetting loadTime, unless the loaded
     * ad has expired, which starts a new request.
     */
    public void load() {

        try {
            adOpt.setDirect(false);
            if (loadStatus.equals(ADS.LOADSTATUS.IDLE.getName()) || (isLoaded() && isRefreshAD())) {
                loadStatus = ADS.LOADSTATUS.LOADING.getName();
                // The ADID lookup runs first because adinfo must carry it before AppOpenTask
                // builds the request URL.
                new AdidTask(this).execute();
            } else {
                if (isLoaded()) {
                    loadAd();
                }
            }
        } catch (Exception e) {
            OBHLog.write("AdmobOpenBiddingHeler", "BaseAppOpen load error : " + e.toString());
        }

    }

    /**
     * Checks run in order: an ad already on screen wins, then expiry, and only then is the ad
     * shown through whichever path loaded it.
     */
    public void show() {
        if (isShowingAd) {
            OBHLog.write("AdmobOpenBiddingHeler", "BaseAppOpen already AD Showing ");
            return;
        }
        if (isRefreshAD()) {
            OBHLog.write("AdmobOpenBiddingHeler", "BaseAppOpen AD Expired");
            mAppOpenListener.onExpired();
            return;
        }

        // Only the two listed type codes show through AppOpenGoogleAdMob; any other value,
        // including the "-1" set before each request, shows through the mediation object if it
        // reports a loaded ad.
        switch (nSuccesCode) {
            case "ce56da00-1a18-11e9-9ed2-02c31b446301":
            case "e2678be7-2fbf-11ec-8e02-021baddf8c08":
                AdNetworkGoogleAdMob.Show();
                break;
            default:
                if (mBidmadAppopen != null && mBidmadAppopen.isLoaded()) {
                    mBidmadAppopen.show();
                }
                break;
        }
    }

    public boolean isLoaded() {
        if (loadStatus.equals(ADS.LOADSTATUS.LOADED.getName()))
            return true;
        else
            return false;
    }

    public void setAppOpenListener(AppOpenListener appOpenListener) {
        this.mAppOpenListener = appOpenListener;
    }

    public AppOpenListener getAppOpenListener() {
        return mAppOpenListener;
    }

    public void setmAppOpenListener(AppOpenListener appOpenListener) {
        this.mAppOpenListener = appOpenListener;
    }

    protected void loadAd() {
        // For a cross call of the second type code, the load goes back to the mediation module
        // through sendCallResult instead of to the listener, and loadTime is not set here.
        if ((adinfo != null ? adinfo.isCrossCall() : false)
                && "e2678be7-2fbf-11ec-8e02-021baddf8c08".equals(adinfo.getAdtype())) {
            loadStatus = ADS.LOADSTATUS.LOADED.getName();
            sendCallResult(ADS.LOGTYPE.TYPE_LOAD.getName(), adinfo);

        } else {
            // The guard makes a repeated call skip the TYPE_LOAD log and keep the original
            // loadTime, so expiry still counts from the first load.
            if (!isLoaded()) {
                loadStatus = ADS.LOADSTATUS.LOADED.getName();
                ConnectionUtil.send_Log(mContext, ADS.ADTYPE.TYPE_APPOPEN.getName(), ADS.LOGTYPE.TYPE_LOAD.getName(), adinfo);
                this.loadTime = (new Date()).getTime();
            }

            if (mAppOpenListener != null) {
                mAppOpenListener.onLoadAd();
            }
        }
    }

    protected void showAd() {
        // Resetting to IDLE means the next load() starts a new server request instead of replaying
        // the ad just shown.
        loadStatus = ADS.LOADSTATUS.IDLE.getName();
        ConnectionUtil.send_Log(mContext, ADS.ADTYPE.TYPE_APPOPEN.getName(), ADS.LOGTYPE.TYPE_SHOW.getName(), adinfo);

        if (mAppOpenListener != null) {
            mAppOpenListener.onShowAd();
        }
    }

    /**
     * For a cross call of the second type code the failure is passed to the mediation module,
     * which decides the next step; otherwise the given log type and a TYPE_NOSHOW log are both
     * sent, status drops to IDLE and onFailedAd fires.
     */
    protected void loadFailed(String logType) {

        if ((adinfo != null ? adinfo.isCrossCall() : false)
                && "e2678be7-2fbf-11ec-8e02-021baddf8c08".equals(adinfo.getAdtype())) {
            sendCallResult(logType, adinfo);
        } else {
            ConnectionUtil.send_Log(mContext, ADS.ADTYPE.TYPE_APPOPEN.getName(), logType, adinfo);
            ConnectionUtil.send_Log(mContext, ADS.ADTYPE.TYPE_APPOPEN.getName(), ADS.LOGTYPE.TYPE_NOSHOW.getName(), adinfo);

            loadStatus = ADS.LOADSTATUS.IDLE.getName();
            if (mAppOpenListener != null) {
                mAppOpenListener.onFailedAd();
            }
        }
    }

    /**
     * On Called to CallBidmadAd
     */
    private void callBidmadAd(final BaseAppOpen baseOBAppOpen, JSONObject jsonObjData) {
        // Builds a mediation object bound to the current Activity and copies the orientation and
        // child-directed options into it.
        mBidmadAppopen = new com.prilatec.sdk.appopen.BaseAppOpen(getCurrentActivity());
        mBidmadAppopen.setOrientation(adOpt.getOrientation());
        mBidmadAppopen.setChildDirected(adOpt.isChildDirected());

        // Each callback mirrors the mediated state into loadStatus and loadTime, so isLoaded() and
        // isRefreshAD() behave the same for mediated ads, then forwards to the outer listener;
        // onCloseAd leaves the status unchanged.
        mBidmadAppopen.setAppOpenListener(new AppOpenListener() {
            @Override
            public void onLoadAd() {
                loadTime = (new Date()).getTime();
                loadStatus = ADS.LOADSTATUS.LOADED.getName();
                // Forwards through getAppOpenListener(), so a listener must be set before the
                // mediated ad reports.
                baseOBAppOpen.getAppOpenListener().onLoadAd();

            }

            @Override
            public void onShowAd() {
                loadStatus = ADS.LOADSTATUS.IDLE.getName();
                baseOBAppOpen.getAppOpenListener().onShowAd();
            }

            @Override
            public void onFailedAd() {
                loadStatus = ADS.LOADSTATUS.IDLE.getName();
                baseOBAppOpen.getAppOpenListener().onFailedAd();
            }

            @Override
            public void onCloseAd() {
                baseOBAppOpen.getAppOpenListener().onCloseAd();
            }

            @Override
            public void onExpired() {
                loadStatus = ADS.LOADSTATUS.IDLE.getName();
                baseOBAppOpen.getAppOpenListener().onExpired();
            }

        });
        // When the mediation module picks a network this class loads itself, it calls back here
        // and callOBHAd adopts that entry and loads it.
        mBidmadAppopen.setCrossCallListener(new CrossCallListener() {
            @Override
            public void onCalled(AdEntry adEntry) {
                callOBHAd(adEntry);
            }
        });

        adinfo.setObhversion(Constant.getSDKVersion());
        // Hands over the full server response so the mediation module sees every listed network,
        // not only the first entry parsed into adinfo.
        mBidmadAppopen.executeDataTask(adinfo, jsonObjData);
    }

    /*********************************************** CallBidmadAd ***********************************************/

    /*********************************************** Close ***********************************************/
    protected void loadClose() {

        if (mAppOpenListener != null) {
            mAppOpenListener.onCloseAd();
        }
    }
    /*********************************************** Close ***********************************************/

    // true once more than numHours have passed since the ad was loaded
    private boolean wasLoadTimeMoreThanNHoursAgo(long numHours) {
        // Example with numHours 3: the limit is 3 × 3,600,000 = 10,800,000 ms, so an ad loaded
        // exactly three hours ago is still valid and one loaded a millisecond earlier is not.
        long dateDifference = new Date().getTime() - loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference > (numMilliSecondsPerHour * numHours));
    }

    public boolean isRefreshAD() {
        // Uses the fixed adRefreshHour of 3; because loadTime starts at 0, this stays true until
        // the first successful load sets it.
        boolean ret = false;
        // the ad is expired once it is older than n hours
        if (wasLoadTimeMoreThanNHoursAgo(adRefreshHour)) {
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Loads the ad from the network matching the ad type
     *
     * @param adType ad type code
     */
    private void callAdNetwork(String adType) {
        // Cross calls skip both the request log and the weight check, since the mediation module
        // has already chosen the network.
        if (!adinfo.isCrossCall()) {
            ConnectionUtil.send_Log(mContext, ADS.ADTYPE.TYPE_APPOPEN.getName(), ADS.LOGTYPE.TYPE_REQ.getName(), adinfo);
            // When AdWeight.isHit rejects the entry's weight, adType is blanked so the switch
            // falls to the default branch and reports a TYPE_FAIL load failure.
            if (!AdWeight.isHit(adinfo.getWeight()))
                adType = "";
        }


        switch (adType) {
            case "ce56da00-1a18-11e9-9ed2-02c31b446301":
            case "e2678be7-2fbf-11ec-8e02-021baddf8c08":
                // Every call replaces any earlier network instance, and show() uses this field for
                // the two listed codes.
                AdNetworkGoogleAdMob = new AppOpenGoogleAdMob();
                AdNetworkGoogleAdMob.loadAppOpen(BaseAppOpen.this, adinfo, adOpt);
                break;
            default:
                loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName());
                break;
        }
    }

    /*********************************************** CallAdNetwork ***********************************************/

    /**
     * On Called to callOBHAd
     */
    public void callOBHAd(AdEntry adinfo) {
        // Replacing the field means later logs and show() use this entry, whether it came from the
        // parsed response or from a cross call.
        this.adinfo = adinfo;
        callAdNetwork(adinfo.getAdtype());
    }

    /**
     * Passes the call result to the Bidmad module
     */
    public void sendCallResult(String gubun, AdEntry adinfo) {
        // Relies on mBidmadAppopen from callBidmadAd; cross calls come from that object, so it
        // exists on that path.
        mBidmadAppopen.processCallResult(gubun, adinfo);
    }

    public Activity getCurrentActivity() {
        return mActivity;
    }

    /*********************************************** callAdIDTask ***********************************************/
    private class AdidTask {

        final Object owner;
        Disposable backgroundTask;

        public AdidTask(Object owner) {
            this.owner = owner;
        }


        protected void execute() {

            // Reads the advertising ID on the io scheduler, where a lookup failure leaves an empty
            // string, then on the main thread stores it in adinfo and starts AppOpenTask.
            backgroundTask = Observable.fromCallable(() -> {
                        String adid = "";
                        try {
                            adid = Common.getADID(mContext);
                        } catch (Exception e) {
                            OBHLog.write("AdmobOpenBiddingHeler", "AppOpen Adid Check Fail : " + e.getMessage());
                        }

                        return adid;
                    }
            )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(adid -> {


                        adinfo.setAdid(adid);
                        // Cleared before each request so show() does not route by a code left from
                        // an earlier load.
                        nSuccesCode = "-1";
                        // The URL is built from adinfo, now carrying the ADID, and the device
                        // country in upper case.
                        mAppOpenTask = new AppOpenTask(ConnectionUtil.makeUrl(adinfo, info.getCountry().toUpperCase()), adinfo);
                        mAppOpenTask.execute();


                        // Releases the subscription once its single result has been handled.
                        backgroundTask.dispose();
                    }, throwable -> {
                        OBHLog.write("AdmobOpenBiddingHeler", "AdidLogApiTask subscribe onError : " + throwable.toString());
                        loadStatus = ADS.LOADSTATUS.IDLE.getName();
                        if (mAppOpenListener != null) mAppOpenListener.onFailedAd();
                    });
        }
    }

    /*********************************************** callAdIDTask ***********************************************/

    /*********************************************** callAdAPITask ***********************************************/
    private class AppOpenTask {

        Disposable backgroundTask;
        /**
         * JSON field names read from each entry under "ads".
         */
        static final String ADCODE = "adcode";
        static final String PUBID = "pubid";
        static final String PASSBACK = "passback";
        static final String ADTYPE = "adtype";
        static final String ADVIDX = "advidx";
        static final String AREAIDX = "areaidx";
        static final String ADWEIGHT = "adweight";
        static final String ORDER = "order";
        static final String WIDTH = "width";
        static final String HEIGHT = "height";
        static final String PRICE = "adv_price";
        static final String ADUNITID = "ad_unit_id";


        private String _url = "";
        /**
         * Taken from the outer class when the task is created; cancel() logs through it.
         */
        private Context _mContext = mContext;
        private String _zoneid = "";
        private String _realzoneid = "";
        private String _adid = "";
        private String _cuid = "";
        private boolean isCancelled = false;

        /**
         * Filled while scanning the response on the io thread and read on the main thread to
         * choose between mediation and a direct load.
         */
        private boolean isIncludedAdmob = false;
        private int dataSize = 0;
        private JSONObject jsonObj;


        public AppOpenTask(String url, AdEntry adEntry) {
            this._url = url;
            this._zoneid = adEntry.getZoneid();
            this._adid = adEntry.getAdid();
            this._cuid = adEntry.getCuid();
        }

        protected void execute() {
            backgroundTask = Observable.fromCallable(() -> {
                AdEntry buinfo = new AdEntry("");
                try {
                    jsonObj = ConnectionUtil.getJSONFromUrl(_url);
                    OBHLog.write("AdmobOpenBiddingHeler", "AD_URL : " + _url);
                    // A null response or a command other than "ok" throws, which marks the task
                    // cancelled.
                    if (jsonObj == null) throw new Exception("AppOpenTask jsonObj null");
                    if (!jsonObj.getString("command").equals("ok"))
                        throw new Exception("AppOpenTask Not the ok command");
                    JSONObject jsonAdBase = jsonObj.getJSONObject("ads");
                    // One random UUID per request, stamped on the built entry.
                    String sUUID = UUID.randomUUID().toString();
                    Iterator<String> keyIter = jsonAdBase.keys();
                    // First pass over all entries: counts them, remembers the areaidx of an entry
                    // whose order is 1 (a later one overwrites an earlier), and notes whether any
                    // entry has one of the two type codes; an entry without adtype makes getString
                    // throw and fails the whole request.
                    while (keyIter.hasNext()) {
                        String key = keyIter.next();
                        JSONObject jsonObject = jsonAdBase.getJSONObject(key);

                        if (jsonObject.has(AREAIDX) && jsonObject.has(ORDER) && jsonObject.getInt(ORDER) == 1) {
                            _realzoneid = jsonObject.getString(AREAIDX);
                        }

                        if (jsonObject.getString(ADTYPE).equals("ce56da00-1a18-11e9-9ed2-02c31b446301")
                                || jsonObject.getString(ADTYPE).equals("e2678be7-2fbf-11ec-8e02-021baddf8c08")) {
                            isIncludedAdmob = true;
                        }

                        dataSize++;

                    }

                    // the first ad entry fills the AdEntry
                    Iterator<String> keyIterAd_o = jsonAdBase.keys();

                    // Second pass reads only the first key; an empty "ads" object throws here, so
                    // an empty list counts as a failed load.
                    if (keyIterAd_o.hasNext()) {

                        String keyAd_o = keyIterAd_o.next();
                        JSONObject jsonObjectInfo = jsonAdBase.getJSONObject(keyAd_o);


                        // Missing fields fall back to an empty string, or 0 for weight and order,
                        // so no entry is rejected here for lacking them.
                        String adcode = jsonObjectInfo.has(ADCODE) ? jsonObjectInfo.getString(ADCODE) : "";
                        String pubid = jsonObjectInfo.has(PUBID) ? jsonObjectInfo.getString(PUBID) : "";
                        String passback = jsonObjectInfo.has(PASSBACK) ? jsonObjectInfo.getString(PASSBACK) : "";
                        String adtype = jsonObjectInfo.has(ADTYPE) ? jsonObjectInfo.getString(ADTYPE) : "";
                        String advidx = jsonObjectInfo.has(ADVIDX) ? jsonObjectInfo.getString(ADVIDX) : "";
                        String areaidx = jsonObjectInfo.has(AREAIDX) ? jsonObjectInfo.getString(AREAIDX) : "";
                        int weight = jsonObjectInfo.has(ADWEIGHT) ? jsonObjectInfo.getInt(ADWEIGHT) : 0;
                        int order = jsonObjectInfo.has(ORDER) ? jsonObjectInfo.getInt(ORDER) : 0;
                        String width = jsonObjectInfo.has(WIDTH) ? jsonObjectInfo.getString(WIDTH) : "";
                        String height = jsonObjectInfo.has(HEIGHT) ? jsonObjectInfo.getString(HEIGHT) : "";
                        String price = jsonObjectInfo.has(PRICE) ? jsonObjectInfo.getString(PRICE) : "";

                        // Identity fields come from the request entry captured in the constructor;
                        // the rest come from the first server entry.
                        buinfo.setAdid(_adid);
                        buinfo.setZoneid(_zoneid);
                        buinfo.setUuid(sUUID);
                        buinfo.setCuid(_cuid);
                        buinfo.setWidth(width);
                        buinfo.setHeight(height);

                        buinfo.setAdcode(adcode);
                        buinfo.setPubid(pubid);
                        buinfo.setAdtype(adtype);
                        buinfo.setAdvidx(advidx);
                        buinfo.setAreaidx(areaidx);
                        buinfo.setWeight(weight);
                        buinfo.setOrder(order);
                        buinfo.setPrice(price);
                        buinfo.setRealzoneid(_realzoneid);
                        buinfo.setPassback(passback);
                        buinfo.setObhversion(Constant.getSDKVersion());


                    } else {
                        throw new Exception("AppOpenTask size 0");
                    }
                } catch (Exception e) {
                    // Any failure above, from the network or the JSON, is swallowed here and only
                    // recorded in isCancelled.
                    isCancelled = true;
                }

                // Returning null makes RxJava 2's fromCallable signal an error rather than an
                // item, so a failed request reaches the error handler below, which calls cancel().
                return isCancelled ? null : buinfo;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(adinfo -> {

                        if (isCancelled) cancel();

                        if (adinfo != null) {
                            try {
                                //set adEntry

                                BaseAppOpen.this.adinfo = adinfo;
                                // The lambda parameter adinfo shadows the outer field, hence the
                                // qualified name; an empty zone id fails the load.
                                if (!BaseAppOpen.this.adinfo.getZoneid().isEmpty()) {

                                    try {
                                        // Routing example: two entries, or one entry of another
                                        // type code, go to callBidmadAd; a single entry with one
                                        // of the two listed codes loads directly through
                                        // callOBHAd.
                                        if (dataSize > 1 || (dataSize == 1 && !isIncludedAdmob)) {
                                            callBidmadAd(BaseAppOpen.this, jsonObj);
                                        } else {
                                            //OBHSDK
                                            callOBHAd(adinfo);
                                        }
                                    } catch (Exception e) {
                                        OBHLog.write("AdmobOpenBiddingHeler", "AdViewTask onPostExecute Error : " + e.toString());
                                        e.printStackTrace();
                                    }
                                } else {
                                    cancel();
                                }
                            } catch (Exception e) {
                                OBHLog.write("AdmobOpenBiddingHeler", "AppOpenTask onPostExecute Error");
                                e.printStackTrace();
                            }

                        }
                        backgroundTask.dispose();
                    }, throwable -> {
                        OBHLog.write("AdmobOpenBiddingHeler", "AppOpenTask subscribe onError : " + throwable.toString());
                        isCancelled = true;
                        cancel();
                    });
        }

        /**
         * Shared failure report: sends a TYPE_FAIL log for the outer adinfo, returns loadStatus to
         * IDLE so load() can start over, and fires onFailedAd.
         */
        protected void cancel() {
            try {
                OBHLog.write("AdmobOpenBiddingHeler", "Fail Load AD");
                ConnectionUtil.send_Log(_mContext, ADS.ADTYPE.TYPE_APPOPEN.getName(), ADS.LOGTYPE.TYPE_FAIL.getName(), adinfo);

                loadStatus = ADS.LOADSTATUS.IDLE.getName();
                if (mAppOpenListener != null) mAppOpenListener.onFailedAd();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /*********************************************** callAdAPITask ***********************************************/

}
