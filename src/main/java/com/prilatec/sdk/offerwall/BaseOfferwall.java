/*
 * Drives an offerwall ad. On construction and on each load it reads the advertising ID off the
 * main thread and requests a JSON ad list from the server. It keeps only the entries whose adtype
 * it handles and whose adapter classes are present, then either initializes the network SDK
 * through reflection or asks the adapter to load. The public callbacks such as loadAd, showAd,
 * loadFailed, and the init and currency methods forward results to the three listener interfaces.
 * The steps share loadStatus (IDLE, LOADING, LOADED), adList with nFailCount as the index of the
 * entry being tried, and the static isSDKInit flag; an ad is requested only once isSDKInit is
 * true, and until then a server reply leads to SDK initialization instead.
 */
package com.prilatec.sdk.offerwall;

import android.app.Activity;
import android.content.Context;

import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.AdOption;
import com.prilatec.sdk.BaseAdLayout;
import com.prilatec.sdk.Common;
import com.prilatec.sdk.ConnectionUtil;
import com.prilatec.sdk.LogUtil;
import com.prilatec.sdk.Reflection;
import com.prilatec.sdk.ReflectionFactor;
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
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class BaseOfferwall extends BaseAdLayout {


    /**
     * Static, so every instance in the process shares it: once any instance gets initSDKSuccess,
     * later instances skip initNetworkSDK and go straight to callAdNetwork after their ad list
     * arrives.
     */
    private static boolean isSDKInit = false;  //SDK init 여부

    /**
    * 로더 생성될때 사용할 네트워크 객체
    * */
    private Reflection AdNetworkTapjoy = null;

    protected ARPMLabel mArpmLabel;
    /**
     * Parsed from the server reply on the background thread in OfferwallTask and passed along to
     * the adapter's LOAD call.
     */
    protected ARPMEntry labelInfo;

    protected AdOption adOpt = new AdOption();

    private OfferwallAdListener offerwallAdListener = null;
    private OfferwallCurrencyListener offerwallCurrencyListener = null;
    private OfferwallInitListener offerwallInitListener = null;
    /**
     * Index into adList of the entry currently being tried; AdidTask resets it to 0 before each
     * request, and loadFailed resets it once the list is exhausted.
     */
    private int nFailCount = 0;
    /**
     * show() compares it against the handled adtype value; AdidTask sets it back to "-1" before
     * every request.
     */
    public String nSuccesCode = "-1";
    /**
     * load() moves it from IDLE to LOADING and loadAd() moves it to LOADED. It goes back to IDLE
     * in showAd(), after the last fallback fails, in cancel() and in initSDKFail().
     */
    private String loadStatus = ADS.LOADSTATUS.IDLE.getName();
    /**
     * pendingLoad: a server reply started SDK initialization while load() was waiting (LOADING).
     * repliesAwaited: AdidTask runs of this layout whose server reply has not landed yet.
     */
    private boolean pendingLoad = false;
    private int repliesAwaited = 0;
    /**
     * Kept because the superclass only receives the application context; getCurrentActivity hands
     * it out.
     */
    private Activity mActivity;
    private DeviceInfo info;


    /**
     * Starts as an entry holding just the zone id, and setCUID and setObhVersion write into it.
     * OfferwallTask copies those values into every parsed entry, so they reach the ad entries only
     * if they are set before a request starts. After a reply it is replaced by the adList entry
     * being tried.
     */
    protected AdEntry adinfo;

    protected List<AdEntry> adList;
    private OfferwallTask mOfferwallTask;


    protected String directNo;


    /**
     * Construction alone starts the whole request chain: initUI launches the label ADID task, and
     * initOfferwallSDK launches AdidTask, whose server reply triggers SDK initialization while
     * isSDKInit is false.
     */
    public BaseOfferwall(Activity context, String zoneid, OfferwallInitListener listener) {
        super(context.getApplicationContext());
        this.mActivity = context;

        this.adinfo = new AdEntry(zoneid);
        this.offerwallInitListener = listener;

        initUI();
        initOfferwallSDK();
    }

    public void setCUID(String cuid) {
        this.adinfo.setCuid(cuid);
    }


    /**
     * Runs the same AdidTask as load() but leaves loadStatus untouched. This run ends in
     * initNetworkSDK, or in callAdNetwork when another instance has already set isSDKInit.
     */
    private void initOfferwallSDK() {
        new AdidTask(this).execute();
    }

    public boolean isSDKInit() {
        return this.isSDKInit;
    }


    public void setChildDirected(boolean tagForChildDirected) {
        this.adOpt.setChildDirected(tagForChildDirected);
    }

    public void setObhVersion(String ver) {
        adinfo.setObhversion(ver);
    }


    /**
     * Device info is collected here because AdidTask later reads its country to build the request
     * URL; any exception is only logged.
     */
    protected void initUI() {
        try {

            info = new DeviceInfo(getContext());
            info.getDeviceInfo();
            new ARPMLabel.AdidTask(this).execute();
        } catch (Exception e) {
            LogUtil.write_Log("", "Bidmad BaseInterstitial initUI error : " + e.toString());
        }
    }

    /**
     * Only an IDLE layout starts a new request. While LOADING the call does nothing, and when
     * already LOADED it fires onLoadAd again through loadAd, without a new request or load log.
     */
    public void load() {
        try {
            adOpt.setDirect(false);
            if (loadStatus.equals(ADS.LOADSTATUS.IDLE.getName())) {
                loadStatus = ADS.LOADSTATUS.LOADING.getName();
                new AdidTask(this).execute();
            } else if (this.isLoaded()) {
                loadAd();
            }
        } catch (Exception e) {
            LogUtil.write_Log("", "Bidmad BaseInterstitial load error : " + e.toString());
        }
    }

    /**
     * Acts only when nSuccesCode equals the one handled adtype value, in which case the reflected
     * adapter's SHOW method runs; any other value does nothing.
     */
    public void show() {
        switch (nSuccesCode) {
            case "6c470ac8-6069-11eb-8e02-021baddf8c08": {
                AdNetworkTapjoy.run(ReflectionFactor.MethodName.SHOW.pop());
                break;
            }
        }
    }


    public boolean isLoaded() {
        if (loadStatus.equals(ADS.LOADSTATUS.LOADED.getName())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both currency calls pass this layout to the reflected adapter. The onGetCurrencyBalance and
     * onSpendCurrency methods below only forward to offerwallCurrencyListener, and drop the result
     * when that listener is null.
     */
    public void getCurrencyBalance() {
        AdNetworkTapjoy.run("getCurrency", this);
    }

    public void spendCurrency(int Amount) {
        AdNetworkTapjoy.run("spendCurrency", this, Amount);
    }


    public void setOfferwallAdListener(OfferwallAdListener _advListener) {
        offerwallAdListener = _advListener;
    }

    public void setOfferwallCurrencyListener(OfferwallCurrencyListener _advListener) {
        offerwallCurrencyListener = _advListener;
    }


    /**
     * The load log is sent only on the first transition to LOADED, while the listener is told on
     * every call.
     */
    public void loadAd() {
        if (!isLoaded()) {
            loadStatus = ADS.LOADSTATUS.LOADED.getName();
            ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_OFFERWALL.getName(), ADS.LOGTYPE.TYPE_LOAD.getName(), adinfo);
        }
        if (offerwallAdListener != null) {
            offerwallAdListener.onLoadAd();
        }
    }


    /**
     * invoke shown event
     * show and send event log
     */
    public void showAd() {
        // Returning to IDLE here lets the next load() start a fresh server request.
        loadStatus = ADS.LOADSTATUS.IDLE.getName();
        ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_OFFERWALL.getName(), ADS.LOGTYPE.TYPE_SHOW.getName(), adinfo);
        if (offerwallAdListener != null) {
            offerwallAdListener.onShowAd();
        }
    }

    /**
     * invoke failed event
     * failed and send event log
     */
    public void loadFailed(String logtype) {
        // Walks down the ordered list. With three entries, the first failure sets nFailCount to 1
        // and tries adList.get(1). The third failure makes it 3, which is not below the size, so
        // the layout returns to IDLE, a no-show log is sent, onFailedAd fires and the counter goes
        // back to 0.
        nFailCount++;
        removeAllViews();
        ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_OFFERWALL.getName(), logtype, adinfo);
        if (nFailCount < adList.size()) {
            adinfo = adList.get(nFailCount);
            callAdNetwork(adinfo.getAdtype());
        } else {
            loadStatus = ADS.LOADSTATUS.IDLE.getName();
            ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_OFFERWALL.getName(), ADS.LOGTYPE.TYPE_NOSHOW.getName(), adinfo);
            if (offerwallAdListener != null) {
                offerwallAdListener.onFailedAd();
            }
            nFailCount = 0;
        }
    }

    /**
     * invoke close event
     */
    public void loadClose() {
        if (offerwallAdListener != null) {
            LogUtil.write_Log("", "Bidmad offerwallAdListener : close");
            offerwallAdListener.onCloseAd();
        }
    }

    public void onGetCurrencyBalanceSuccess(String _CurrencyName,int _Balance){
        if (offerwallCurrencyListener != null) {
            LogUtil.write_Log("", "Bidmad onGetCurrencyBalanceSuccess");
            offerwallCurrencyListener.onGetCurrencyBalanceSuccess(_CurrencyName,_Balance);
        }
    }

    public void onGetCurrencyBalanceFail(String message){
        if (offerwallCurrencyListener != null) {
            LogUtil.write_Log("", "Bidmad onGetCurrencyBalanceFail");
            offerwallCurrencyListener.onGetCurrencyBalanceFail(message);
        }
    }

    public void onSpendCurrencySuccess(String _CurrencyName,int _SpendAmount){
        if (offerwallCurrencyListener != null) {
            LogUtil.write_Log("", "Bidmad onSpendCurrencySuccess");
            offerwallCurrencyListener.onSpendCurrencySuccess(_CurrencyName, _SpendAmount);
        }
    }

    public void onSpendCurrencyFail(String message){
        if (offerwallCurrencyListener != null) {
            LogUtil.write_Log("", "Bidmad onSpendCurrencyFail");
            offerwallCurrencyListener.onSpendCurrencyFail(message);
        }
    }


    private void callAdNetwork(String type) {
        // A request log goes out for every entry tried, including fallbacks chosen by loadFailed.
        ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_OFFERWALL.getName(), ADS.LOGTYPE.TYPE_REQ.getName(), adinfo);
        Reflection.RunResult result = null;
        // Any adtype other than the handled value leaves result null, so nothing further happens
        // for it.
        switch (type) {
            case "6c470ac8-6069-11eb-8e02-021baddf8c08": {
                if (AdNetworkTapjoy == null) {
                    AdNetworkTapjoy = new Reflection(ReflectionFactor.ClassName.TAPJOY.pop());
                    AdNetworkTapjoy.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail("offerwall"));
                }
                result = AdNetworkTapjoy.run(ReflectionFactor.MethodName.LOAD.pop(), this, this.adinfo, this.adOpt, this.labelInfo);
                break;
            }
        }

        // A reflection error counts as a failure of this entry, and loadFailed moves on to the
        // next one.
        if (result != null && result.isError()) {
            this.loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName());
        }
    }

    public Activity getCurrentActivity() {
        return this.mActivity;
    }



    /**
     * Builds the reflection the same way callAdNetwork does, so whichever runs first creates the
     * shared instance; the adapter's initSDK receives this layout and the current entry.
     */
    protected void initNetworkSDK() {
        // Tapjoy SDK Init
        if (AdNetworkTapjoy == null) {
            AdNetworkTapjoy = new Reflection(ReflectionFactor.ClassName.TAPJOY.pop());
            AdNetworkTapjoy.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail("offerwall"));
        }
        AdNetworkTapjoy.run("initSDK", this, adinfo);
    }

    public void initSDKSuccess() {
        // Setting the shared flag makes later server replies, for this and other instances,
        // request an ad instead of initializing. A load() that a reply found waiting for the SDK
        // is carried out now.
        isSDKInit = true;
        if (offerwallInitListener != null) {
            offerwallInitListener.onInitSuccess();
        }
        // A reply still on its way requests the ad itself, now that isSDKInit is set.
        if (pendingLoad && repliesAwaited == 0) callAdNetwork(adinfo.getAdtype());
        pendingLoad = false;
    }

    /**
     * Leaves isSDKInit false, so the next server reply attempts initialization again; a load()
     * made before this goes back to IDLE.
     */
    public void initSDKFail(String _Message) {
        loadStatus = ADS.LOADSTATUS.IDLE.getName();
        pendingLoad = false;
        if (offerwallInitListener != null) {
            offerwallInitListener.onInitFail(_Message);
        }
    }



    private class AdidTask {

        final Object layout;
        Disposable backgroundTask;

        public AdidTask(Object layout) {
            this.layout = layout;
        }

        protected void execute() {
            // The ADID lookup runs on an io scheduler and the result is handled on the main
            // thread. A failed lookup is logged and yields an empty string, so the request still
            // goes out; errors in the subscriber are only logged.
            repliesAwaited++;
            backgroundTask = Observable.fromCallable(() -> {
                String adid = "";
                try {
                    adid = Common.getADID(getContext());
                } catch (Exception e) {
                    LogUtil.write_Log("", "ARPMLabel Adid Check Fail : " + e.getMessage());
                }
                return adid;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    result -> {
                        adinfo.setAdid(result);
                        // Resetting the fail index and nSuccesCode makes each request start from
                        // the top of the new list.
                        nFailCount = 0;
                        nSuccesCode = "-1";
                        // The URL is built from adinfo, with the ADID just set, and the
                        // upper-cased device country, so the DeviceInfo from initUI has to exist
                        // by now.
                        mOfferwallTask = new OfferwallTask(ConnectionUtil.makeUrl(adinfo, info.getCountry().toUpperCase()), adinfo);
                        mOfferwallTask.execute();
                        backgroundTask.dispose();
                    }, error -> {
                        repliesAwaited--;
                        LogUtil.write_Log("", "AdidLogApiTask subscribe onError : " + error.toString());
                    });
        }
    }


    private class OfferwallTask {

        private final static String PASSBACK = "passback";
        private final static String AREAIDX = "areaidx";
        private final static String PUBID = "pubid";
        private final static String ADCODE = "adcode";
        private final static String PRICE = "adv_price";
        private final static String ADTYPE = "adtype";
        private final static String ADVIDX = "advidx";
        private final static String ORDER = "order";
        private final static String ADWEIGHT = "adweight";
        private final static String ADUNITID = "ad_unit_id";
        private final static String WIDTH = "width";
        private final static String HEIGHT = "height";
        private Context mContext;
        private String _zoneid = "";
        private String _realzoneid = "";
        private String _adid = "";
        private String _cuid = "";
        private String _obhversion = "";
        Disposable backgroundTask;
        private String _url;
        private boolean isHouseAd = false;
        private boolean isCancelled = false;

        /**
         * Takes a snapshot of zone id, ADID, cuid and obh version, so later changes to adinfo do
         * not reach the entries parsed by this run.
         */
        public OfferwallTask(String url, AdEntry adinfo) {
            mContext = getContext();
            _url = url;
            _zoneid = adinfo.getZoneid();
            _adid = adinfo.getAdid();
            _cuid = adinfo.getCuid();
            _obhversion = adinfo.getObhversion();
        }

        protected void execute() {
            // Fetching and parsing run on an io thread; the resulting list is delivered to the
            // main thread below.
            backgroundTask = Observable.fromCallable(() -> {
                List<AdEntry> arrAdData = new ArrayList<AdEntry>();
                try {
                    JSONObject jsonObj = ConnectionUtil.getJSONFromUrl(_url);
                    LogUtil.write_Log("", "AD_URL : " + _url);
                    // A null reply marks the run as a failure; the exception is caught below.
                    if (jsonObj == null) {
                        isHouseAd = true;
                        throw new Exception("OfferwallTask jsonObj null");
                    }
                    // Any reply whose command is not "ok" is treated as a failure, like a null
                    // reply.
                    if (jsonObj.getString("command").equals("ok")) {

                        mArpmLabel = new ARPMLabel();
                        labelInfo = mArpmLabel.labelInfoParsing(jsonObj);

                        JSONObject json_ads = jsonObj.getJSONObject("ads");
                        String _uuid = UUID.randomUUID().toString();

                        // First pass: the areaidx of the entry with order 1 becomes the real zone
                        // id stamped on every entry. If several entries have order 1, the last one
                        // iterated wins, and if none does, it stays empty.
                        Iterator<String> keys = json_ads.keys();
                        while (keys.hasNext()) {
                            JSONObject json_ad = json_ads.getJSONObject(keys.next());
                            if (json_ad.has(AREAIDX) && (json_ad.has(ORDER) && json_ad.getInt(ORDER) == 1)) {
                                _realzoneid = json_ad.getString(AREAIDX);
                            }
                        }


                        // Second pass builds one AdEntry per ad. Missing fields stay as empty
                        // strings, or 0 for order.
                        for (Iterator<String> iter = json_ads.keys(); iter.hasNext(); ) {
                            JSONObject json_ad = json_ads.getJSONObject(iter.next());

                            String adcode = "";
                            String pubid = "";
                            String passback = "";
                            String adtype = "";
                            String advidx = "";
                            String areaidx = "";
                            String adweight = "";
                            int order = 0;
                            String width = "";
                            String height = "";
                            String price = "";

                            if (json_ad.has(ADCODE)) {
                                adcode = json_ad.getString(ADCODE);
                            }
                            if (json_ad.has(PUBID)) {
                                pubid = json_ad.getString(PUBID);
                            }
                            if (json_ad.has(PASSBACK)) {
                                passback = json_ad.getString(PASSBACK);
                            }
                            if (json_ad.has(ADTYPE)) {
                                adtype = json_ad.getString(ADTYPE);
                            }
                            if (json_ad.has(ADVIDX)) {
                                advidx = json_ad.getString(ADVIDX);
                            }
                            if (json_ad.has(AREAIDX)) {
                                areaidx = json_ad.getString(AREAIDX);
                            }
                            if (json_ad.has(ADWEIGHT)) {
                                adweight = json_ad.getString(ADWEIGHT);
                            }
                            if (json_ad.has(ORDER)) {
                                order = json_ad.getInt(ORDER);
                            }
                            if (json_ad.has(WIDTH)) {
                                width = json_ad.getString(WIDTH);
                            }
                            if (json_ad.has(HEIGHT)) {
                                height = json_ad.getString(HEIGHT);
                            }
                            if (json_ad.has(PRICE)) {
                                price = json_ad.getString(PRICE);
                            }
                            AdEntry adEntry = new AdEntry("");
                            adEntry.setAdid(_adid);
                            adEntry.setZoneid(_zoneid);
                            adEntry.setUuid(_uuid);
                            adEntry.setCuid(_cuid);
                            adEntry.setWidth(width);
                            adEntry.setHeight(height);
                            adEntry.setAdcode(adcode);
                            adEntry.setPubid(pubid);
                            adEntry.setAdtype(adtype);
                            adEntry.setAdvidx(advidx);
                            adEntry.setAreaidx(areaidx);
                            adEntry.setOrder(order);
                            adEntry.setPrice(price);
                            adEntry.setRealzoneid(_realzoneid);
                            adEntry.setObhversion(_obhversion);

                            try {
                                // Before an entry is kept, the adapter package's version method is
                                // called. An error result or a NoClassDefFoundError drops only
                                // this entry, and parsing goes on with the next one.
                                Reflection reflect = new Reflection(ReflectionFactor.ClassName.CONSTANT.pop());
                                reflect.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail(null));
                                Reflection.RunResult result = reflect.run(ReflectionFactor.MethodName.GETVERSION.pop());
                                if (result != null && result.isError()) {
                                    throw new Exception("Dettach FcAdapter");
                                }

                                // Only the one handled adtype is added; all other entries are
                                // dropped without a failure log.
                                switch (adtype) {
                                    case "6c470ac8-6069-11eb-8e02-021baddf8c08": {
                                        LogUtil.write_Log("", adtype + " add List");
                                        arrAdData.add(adEntry);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.write_Log("", "Dettach FncAdapter : [" + e.getMessage() + "]");
                            } catch (NoClassDefFoundError er) {
                                LogUtil.write_Log("", "Dettach FncAdapter NoClassDefFoundError!");
                            }
                        }

                        // An empty list after filtering is treated as a failure, the same as a bad
                        // reply.
                        if (arrAdData.size() < 1) {
                            LogUtil.write_Log("", "adList null");
                            isHouseAd = true;
                            throw new Exception("OfferwallTask size 0");
                        }
                    } else {
                        isHouseAd = true;
                        throw new Exception("OfferwallTask Not the ok command");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isHouseAd = true;
                    isCancelled = true;
                }

                if(isCancelled) {
                    arrAdData.clear();
                }
                if(!(arrAdData.isEmpty())) {
                    // The sort with CompareFPDesc and the reshaping by processNewAdList fix the
                    // adList order, and so the fallback order loadFailed follows.
                    Collections.sort(arrAdData, new AdEntry.CompareFPDesc());
                    arrAdData = AdEntry.processNewAdList(arrAdData);
                    for (AdEntry entry : arrAdData) {
                        LogUtil.write_Log("", "BaseOfferwall execute log : " + entry.toString());
                    }
                }
                return arrAdData;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    result -> {
                        repliesAwaited--;
                        try {
                            if (isCancelled) {
                                cancel();
                            } else {
                                adList = result;
                                // nFailCount is still 0 from AdidTask's reset, so the first entry
                                // of the processed list becomes adinfo.
                                adinfo = adList.get(nFailCount);
                                // Without an initialized SDK this reply only triggers
                                // initialization; no ad request is made on this pass.
                                if (!isSDKInit) {
                                    if (loadStatus.equals(ADS.LOADSTATUS.LOADING.getName())) pendingLoad = true;
                                    initNetworkSDK();
                                } else {
                                    removeAllViews();
                                    callAdNetwork(adinfo.getAdtype());
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.write_Log("", "BaseOfferWall onPostExecute Error");
                            e.printStackTrace();
                        }
                        // Disposed after handling, whether or not the handling threw.
                        backgroundTask.dispose();
                    }, error -> {
                        // A stream error takes the same path as a parse failure, with both flags
                        // set before cancel().
                        repliesAwaited--;
                        LogUtil.write_Log("", "BaseOfferWall subscribe onError : " + error.toString());
                        isCancelled = true;
                        isHouseAd = true;
                        cancel();
                    }
            );
        }

        private void cancel() {
            // Every failure path sets isHouseAd, so this check passes for all of them. Before the
            // SDK is initialized, the failure goes to the init listener. After that it counts as a
            // load failure: a fail log is sent, the layout returns to IDLE and onFailedAd fires.
            if (isHouseAd) {
                try {
                    LogUtil.write_Log("", "OfferwallTask onCancelled");
                    if (!isSDKInit) {
                        initSDKFail("Bidmad Server Connect Fail");
                    } else {
                        ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_OFFERWALL.getName(), ADS.LOGTYPE.TYPE_FAIL.getName(), adinfo);
                        loadStatus = ADS.LOADSTATUS.IDLE.getName();
                        if (offerwallAdListener != null) {
                            offerwallAdListener.onFailedAd();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }


}
