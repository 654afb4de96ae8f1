/*
 * Native ad view that fetches a list of ad entries from a server, tries ad networks one entry at a
 * time, and falls back to a house ad when every entry fails. The host calls setAdInfo and
 * setViewForInteraction, then load(), which finds the caller's detail layout views and reads the
 * advertising id on an I/O thread. It then fetches and parses the ad list in NativeAdViewTask. The
 * sorted list goes into adList and is walked by callAdNetwork, with loadSuccess and loadFailed
 * reporting back and nFailCount as the shared index. Results reach the host through
 * NativeListener, and onPause/onResume stop and restart the whole cycle.
 */
package com.prilatec.sdk.nativead;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.AdOption;
import com.prilatec.sdk.AdWeight;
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

public class BaseNativeAd extends FrameLayout {
    /**
     * Fetch task for the ad list; onPause disposes it and sets it to null, and onResume reloads
     * when it is null or was cancelled.
     */
    NativeAdViewTask mNativeAdViewTask;
    private AdidTask mAdidTask;

    /**
     * Network loader objects are rebuilt on each attempt in callAdNetwork and released in onPause.
     */
    private NativeGoogleAdmob AdNetworkAdMob = null;
    private NativeGoogleAdManager AdNetworkAdManager = null;
    private Reflection AdNetworkPangle = null;

    /**
     * Options set by setMute and setChildDirected; of the three loaders, only NativeGoogleAdmob
     * receives them.
     */
    public AdOption adOpt = new AdOption();

    protected String directNo;
    /**
     * Sorted entries from the last successful fetch; null until then, so loadFailed and
     * loadBiddingFailed assume a fetch has completed.
     */
    protected List<AdEntry> adList;
    /**
     * Entry currently being tried; setAdInfo creates it, so setCUID and setObhVersion must be
     * called after setAdInfo.
     */
    protected AdEntry adinfo;

    private Activity mActivity;

    /**
     * Index into adList of the entry being tried, also used as the failure count; reset to 0 on
     * success and after the list is exhausted.
     */
    private int nFailCount = 0;

    private NativeListener NativeListener = null;

    /**
     * Label data parsed from the fetch response and passed to every network loader.
     */
    protected ARPMEntry labelInfo;
    public ARPMLabel mArpmLabel;

    /**
     * Layout resource and view ids given by setViewForInteraction; the views themselves are found
     * only when load() inflates the layout.
     */
    private int mDetailLayoutID;

    private Button mAdCallToAction;

    private ImageView mIconView;
    private TextView mTitleView;
    private TextView mBodyView;
    private ImageView mMainImage;

    /**
     * House ad content; a house ad is shown on failure only when iHouseMainImage is non-zero.
     */
    private String sHouseTitleText;
    private String sHouseBodyText;

    private int iHouseIconImage;
    private int iHouseMainImage;
    private String sHouseButtonText;

    private int mMainImageID;
    private int mTitleID;
    private int mTextID;
    private int mIconID;
    private int mActionID;

    private View mDetailLayout;
    /**
     * Holds the shown ad; it is added to this view and kept invisible until an ad or house ad is
     * shown.
     */
    private CustomNativeAdLayout mContainerLayout;
    /**
     * Supplies the country code used in the request URL.
     */
    private DeviceInfo info;

    public BaseNativeAd(Activity activity) {
        super(activity);
        mActivity = activity;
        initUI();
    }

    public BaseNativeAd(Activity activity, AttributeSet attrs) {
        super(activity, attrs);
        mActivity = activity;
        initUI();
    }

    /**
     * Must be called before load(); the entry it creates is the starting adinfo, and its zone, id,
     * cuid and version are copied into every fetched entry.
     */
    public void setAdInfo(String appKey) {
        adinfo = new AdEntry(appKey);
        directNo = adinfo.getDirectNo();
    }

    public void setMute(boolean isMute) {
        adOpt.setMute(isMute);
    }

    public void setCUID(String cuid) {
        adinfo.setCuid(cuid);
    }

    public void setChildDirected(boolean isChildDirected) {
        adOpt.setChildDirected(isChildDirected);
    }

    public void setObhVersion(String obhVersion) {
        adinfo.setObhversion(obhVersion);
    }

    /**
     * Any exception here is only logged.
     */
    protected void initUI() {
        try {
            // Stays invisible until loadSuccess or loadHouseAd shows it.
            mContainerLayout = new CustomNativeAdLayout(mActivity.getApplicationContext());
            mContainerLayout.setVisibility(View.INVISIBLE);

            info = new DeviceInfo(getContext());
            // Must run before the ad id task, which reads the country from info when building the
            // URL.
            info.getDeviceInfo();

        } catch (Exception e) {
            LogUtil.write_Log("", "Bidmad BaseNativeAd initUI error : " + e.toString());
        }
    }

    /**
     * Only stores ids; nothing is inflated until load(), so this may be called before the views
     * exist.
     */
    public void setViewForInteraction(int detailLayout, int mainImage, int icon, int body, int title, int action) {
        try {
            mDetailLayoutID = detailLayout;
            setMainImageID(mainImage);
            setIconID(icon);
            setTextID(body);
            setTitleID(title);
            setActionID(action);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates a fresh copy of the detail layout on each load and points the view fields at its
     * children.
     */
    private void createDetailView() {
        try {
            // No parent is passed; in this class the copy is attached to mContainerLayout only by
            // loadHouseAd.
            View cloneComponent = LayoutInflater.from(getContext()).inflate(mDetailLayoutID, null);
            mDetailLayout = cloneComponent;
            // findViewById returns null for an id not in the layout; checkRequiredView then
            // rejects a missing icon, body, title or button, but a missing main image is allowed.
            ImageView mainImage = (ImageView) cloneComponent.findViewById(getMainImageID());
            ImageView icon = (ImageView) cloneComponent.findViewById(getIconID());
            TextView body = (TextView) cloneComponent.findViewById(getTextID());
            TextView title = (TextView) cloneComponent.findViewById(getTitleID());
            Button action = (Button) cloneComponent.findViewById(getActionID());

            setMainImage(mainImage);
            setIconImage(icon);
            setBodyText(body);
            setTitleText(title);
            setAdCallToAction(action);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setMainImageID(int mainImageID) {
        mMainImageID = mainImageID;
    }

    private void setTitleID(int titleID) {
        mTitleID = titleID;
    }

    private void setTextID(int textID) {
        mTextID = textID;
    }

    private void setIconID(int iconID) {
        mIconID = iconID;
    }

    private void setActionID(int actionID) {
        mActionID = actionID;
    }

    private int getMainImageID() {
        return mMainImageID;
    }

    private int getTitleID() {
        return mTitleID;
    }

    private int getTextID() {
        return mTextID;
    }

    private int getIconID() {
        return mIconID;
    }

    private int getActionID() {
        return mActionID;
    }

    public View getNativeAdInnerContainer() {
        return mDetailLayout;
    }

    public CustomNativeAdLayout getNativeAdContainer() {
        return mContainerLayout;
    }

    public int getDetailLayoutID() { return mDetailLayoutID; }

    public void setIconImage(ImageView iconImage) { mIconView = iconImage; }

    public ImageView getIconImage() {
        return mIconView;
    }

    public void setTitleText(TextView title) { mTitleView = title; }

    public TextView getTitleText() {
        return mTitleView;
    }

    public void setBodyText(TextView bodyText) {
        mBodyView = bodyText;
    }

    public TextView getBodyText() {
        return mBodyView;
    }

    public void setMainImage(ImageView mainImage) { mMainImage = mainImage; }

    public ImageView getMainImage() {
        return mMainImage;
    }

    public void setAdCallToAction(Button actionButton) { mAdCallToAction = actionButton; }

    public Button getAdCallToAction() {
        return mAdCallToAction;
    }

    public void setHouseTitleText(String tittleText) { sHouseTitleText = tittleText; }

    public String getHouseTitleText() {
        return sHouseTitleText;
    }

    public void setHouseBodyText(String bodyText) { sHouseBodyText = bodyText; }

    public String getHouseBodyText() {
        return sHouseBodyText;
    }

    public void setHouseIconImage(int houseIconImage) { iHouseIconImage = houseIconImage; }

    public int getHouseIconImage() {
        return iHouseIconImage;
    }

    public void setHouseMainImage(int houseMainImage) { iHouseMainImage = houseMainImage; }

    public int getHouseMainImage() {
        return iHouseMainImage;
    }

    public void setHouseAdCallToActionText(String adCallToActionText) { sHouseButtonText = adCallToActionText; }

    public String getHouseAdCallToActionText() {
        return sHouseButtonText;
    }

    /**
     * Fills the current views with the house ad content; called when the fetch fails or every
     * entry in adList failed, and only when iHouseMainImage is non-zero.
     */
    public void loadHouseAd() {
        LogUtil.write_Log("","loadHouseAd : " + getHouseTitleText());

        // Title and body change only when both the view and the house text exist, so unset house
        // text keeps the layout's own text.
        if (getTitleText() != null && getHouseTitleText() != null) {
            getTitleText().setText(getHouseTitleText());
        }

        if (getBodyText() != null && getHouseBodyText() != null) {
            getBodyText().setText(getHouseBodyText());
        }

        if (getIconImage() != null) {
            ImageView iconImage = getIconImage();
            // FIT_XY stretches the resource to the view bounds.
            iconImage.setScaleType(ImageView.ScaleType.FIT_XY);
            iconImage.setImageResource(getHouseIconImage());
        }

        if (getMainImage() != null) {
            ImageView mainImage = getMainImage();
            // With adjustViewBounds off and FIT_XY, the image is stretched to fill the layout's
            // slot instead of the view resizing to the image.
            mainImage.setAdjustViewBounds(false);
            mainImage.setScaleType(ImageView.ScaleType.FIT_XY);
            mainImage.setImageResource(getHouseMainImage());
        }

        LogUtil.write_Log("","getAdCallToAction() : "+getAdCallToAction());

        // Unlike title and body, the button text is set even when no house text was given.
        if (getAdCallToAction() != null) {
            getAdCallToAction().setText(getHouseAdCallToActionText());
            getAdCallToAction().setVisibility(View.VISIBLE);
        }

        // The house ad is shown in the game's detail layout, in the container, like a network's ad;
        // before load() there is no detail layout yet.
        if (mDetailLayout != null) {
            removeNativeAdView();
            mContainerLayout.addView(mDetailLayout);
            addView(mContainerLayout);
            mContainerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a load cycle: views are re-created each time, and nothing is requested unless the
     * four required views were found.
     */
    public void load() {
        createDetailView();

        if (checkRequiredView()) {
             // The id task chains into NativeAdViewTask, so the ad list fetch always follows the
             // advertising id lookup.
             mAdidTask = new AdidTask(this);
             mAdidTask.execute();
        }
    }

    /**
     * Returns false, printing which id was wrong, for the first missing required view; the main
     * image is not checked.
     */
    private boolean checkRequiredView() {
        boolean bResult = true;

        try {
            if (getIconImage() == null)  throw new Exception("You inputted an invalid IconView ID. Please check setViewForInteraction.");
            if (getBodyText() == null)  throw new Exception("You inputted an invalid BodyText ID. Please check setViewForInteraction.");
            if (getTitleText() == null)  throw new Exception("You inputted an invalid TitleText ID. Please check setViewForInteraction.");
            if (getAdCallToAction() == null)  throw new Exception("You inputted an invalid Action Button ID. Please check setViewForInteraction.");

        } catch (Exception e) {
            e.printStackTrace();
            bResult = false;
        }

        return bResult;
    }

    public void setNativeListener(NativeListener listener) {
        NativeListener = listener;
    }

    /**
     * Called when a network's ad has loaded.
     */
    public void loadSuccess() {
        // Resets the index so a later failure cycle starts again from the head.
        nFailCount = 0;
        // addView relies on removeNativeAdView having detached the container earlier in this
        // cycle, since a view may have only one parent.
        addView(mContainerLayout);
        mContainerLayout.setVisibility(View.VISIBLE);

        ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_NATIVE.getName(), ADS.LOGTYPE.TYPE_LOAD.getName(), adinfo);
        // Done after showing so the network's body text can be adjusted in place.
        replaceBodyText();

        if (NativeListener != null) {
            NativeListener.onLoadAd();
        }
    }

    /**
     * Called when a network's ad failed; value is the log type sent with the failure.
     */
    public void loadFailed(String value) {
        // Advancing the index picks the next entry; e.g. with 3 entries and a weighted pick at
        // index 1, the first failure makes it 2 and tries adList.get(2), and the next makes it 3,
        // which ends the list.
        nFailCount++;

        removeNativeAdView();
        ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_NATIVE.getName(), value, adinfo);

        if (nFailCount < adList.size()) { //  다음광고.

            // nFailCount is at least 1 here, so callAdNetwork takes its direct path and sends a
            // request log instead of weighting again.
            adinfo = adList.get(nFailCount);

            callAdNetwork(adinfo.getAdtype());

        } else {
            // All entries failed: log a no-show, then show the house ad as a load or report
            // failure.
            ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_NATIVE.getName(), ADS.LOGTYPE.TYPE_NOSHOW.getName(), adinfo);

            if(iHouseMainImage!=0) {
                loadHouseAd();
                ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_NATIVE.getName(), ADS.LOGTYPE.TYPE_HOUSE.getName(), adinfo);

                if (NativeListener != null) {
                    NativeListener.onLoadAd();
                }
            } else {
                if (NativeListener != null) {
                    NativeListener.onFailedAd();
                }
            }
            // Reset so a later load starts with weighting again.
            nFailCount = 0;
        }
    }

    /**
     * Logs the click against the entry currently shown and notifies the listener.
     */
    public void onClicked(String value) {
        ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_NATIVE.getName(), ADS.LOGTYPE.TYPE_CLICK.getName(), adinfo);

        if (NativeListener != null) {
            NativeListener.onClickAd();
        }
    }

    /**
     * Same fallback as loadFailed, but reads the entry at the current index before advancing it,
     * and sends no logs.
     */
    protected void loadBiddingFailed(String value) {
        removeNativeAdView();

        if (nFailCount < adList.size()) { //  다음광고.
            // When nFailCount is still 0, callAdNetwork weights the list and may replace
            // nFailCount and adinfo before the increment below.
            adinfo = adList.get(nFailCount);

            callAdNetwork(adinfo.getAdtype());
            nFailCount++;

        } else {
            if(iHouseMainImage!=0) {
                loadHouseAd();

                if (NativeListener != null) {
                    NativeListener.onLoadAd();
                }

            } else  {
                if (NativeListener != null) {
                    NativeListener.onFailedAd();
                }
            }

            nFailCount = 0;
        }
    }

    /**
     * Starts one network request for adinfo. On the first attempt of a cycle (nFailCount 0)
     * AdWeight picks the entry and nFailCount becomes that entry's weight order; later attempts
     * use the given ad type directly.
     */
    private void callAdNetwork(String adNetworkName) {
        AdWeight weight = null;
        String _adName = "";

        if (nFailCount < 1) {
            weight = new AdWeight(mActivity, adList, ADS.ADTYPE.TYPE_NATIVE.getName());
            AdEntry weightEntry = weight.applyWeight(adinfo, 0);
            LogUtil.write_Log("AdWeight","getOrder : "+adinfo.getOrder());

            if(weightEntry != null) {
                LogUtil.write_Log("AdWeight","weightEntry getOrder : "+weightEntry.getOrder());
                // Moving the index to the picked entry's weight order makes later failures
                // continue from there in adList.
                nFailCount = weightEntry.getWeightorder();
                adinfo = weightEntry;
                _adName = weightEntry.getAdtype();

            } else {
                // With no weighted entry the index is set to the last entry, so loadFailed's
                // increment reaches adList.size() and goes straight to the no-show branch; e.g.
                // with 4 entries it is set to 3, then 4.
                nFailCount = adList.size() -1;
                  adinfo=adList.get((nFailCount));
                loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName());
                return;
            }

        } else {
            _adName = adNetworkName;
            ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_NATIVE.getName(), ADS.LOGTYPE.TYPE_REQ.getName(), adinfo);
        }

        getAdCallToAction().setVisibility(View.VISIBLE);

        // Only three ad types start a request; these are the same three that NativeAdViewTask and
        // checkAdapter let into the list.
        switch (_adName) {
            // Each case creates a new loader, so an earlier loader for the same type is dropped.
            case "ce56da00-1a18-11e9-9ed2-02c31b446301":
                AdNetworkAdMob = null;

                if (AdNetworkAdMob == null) {
                    AdNetworkAdMob =new NativeGoogleAdmob();
                }

                AdNetworkAdMob.loadNativeAd(this, adinfo, getIconImage(), getMainImage(), getAdCallToAction(), labelInfo, adOpt);
                break;
            case "41350b05-4415-44b2-8e17-b5fe52d1bd6e":
                AdNetworkAdManager = null;

                if (AdNetworkAdManager == null) {
                    AdNetworkAdManager = new NativeGoogleAdManager();
                }

                AdNetworkAdManager.loadNativeAd(this, adinfo, getIconImage(), getMainImage(), getAdCallToAction(), labelInfo);
                break;

            case "640ab9f2-d8b8-11eb-8e02-021baddf8c08":
                AdNetworkPangle = null;

                if (AdNetworkPangle == null) {
                    // The adapter class is found by reflection at run time; if it is absent, the
                    // run reports an error.
                    AdNetworkPangle = new Reflection(ReflectionFactor.ClassName.PANGLE.pop());
                }
                AdNetworkPangle.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail("nativead"));
                // Unlike the other two loaders, this one also gets the container, title and body
                // views.
                Reflection.RunResult run = AdNetworkPangle.run(ReflectionFactor.MethodName.LOAD.pop(), this, adinfo, getNativeAdContainer(), getIconImage(), getTitleText(), getBodyText(), getMainImage(), getAdCallToAction(), labelInfo);

                // A reflection error counts as a network failure and moves on to the next entry.
                if ((run != null) && (run.isError())) {
                    LogUtil.write_Log("", "Reflection callNetwork Error");
                    loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName());
                    return;
                }
                break;
        }
    }

    /**
     * Detaches the container from this view and empties it, so the next addView of either view
     * starts with no parent.
     */
    private void removeNativeAdView() {
        this.removeAllViews();
        mContainerLayout.removeAllViews();
    }

    /**
     * Stops both background tasks and releases the network loaders; clearing mNativeAdViewTask
     * makes the next onResume start a new load.
     */
    public void onPause() {
        if (getContext() != null) {
            if (mAdidTask != null) {
                mAdidTask.backgroundTask.dispose();
            }
            if (mNativeAdViewTask != null) {
                if (!mNativeAdViewTask.backgroundTask.isDisposed()) {
                    mNativeAdViewTask.backgroundTask.dispose();
                }

                mNativeAdViewTask = null;
            }

            if (AdNetworkAdMob != null) {
                AdNetworkAdMob.nativeOnDestroy();
                AdNetworkAdMob = null;
            }

            if (AdNetworkAdManager != null) {
                AdNetworkAdManager.nativeOnDestroy();
                AdNetworkAdManager = null;
            }

            if (AdNetworkPangle != null) {
                AdNetworkPangle = null;
            }
        }
    }

    /**
     * Restarts loading when no fetch task exists, as after onPause, or when the last fetch failed
     * and was cancelled.
     */
    public void onResume() {
        if (getContext() != null) {
            if (mNativeAdViewTask == null) {
                load();
            } else {
                if (mNativeAdViewTask.isCancelled == true) {
                    load();
                }
            }
        }
    }

    /**
     * Reads the advertising id off the main thread, then starts the ad list fetch with it on the
     * main thread.
     */
    private class AdidTask {
        final Object layout;
        Disposable backgroundTask;

        public AdidTask(Object layout) {
            this.layout = layout;
        }

        protected void execute() {
            backgroundTask = Observable.fromCallable(() -> {

                // The id stays empty when the lookup throws, and the fetch still goes ahead.
                String adid = "";
                try {
                    adid = Common.getADID(getContext());

                } catch (Exception e) {
                    LogUtil.write_Log("", "ARPMLabel Adid Check Fail : " + e.getMessage());
                }

                return adid;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(adid -> {
                        adinfo.setAdid(adid);
                        // The request URL is built from adinfo, now holding the id, and the
                        // upper-cased device country.
                        mNativeAdViewTask = new BaseNativeAd.NativeAdViewTask(ConnectionUtil.makeUrl(adinfo, info.getCountry().toUpperCase()),  getContext(), adinfo);
                        mNativeAdViewTask.execute();

                    }, e -> {
                        LogUtil.write_Log("", "AdidLogApiTask subscribe onError : " + e.toString());
                    });
        }
    }

    /**
     * Fetches the ad list on an I/O thread, parses it into entries, and hands the result to the
     * main thread, which starts the first network request or shows the fallback.
     */
    private class NativeAdViewTask {

        Disposable backgroundTask;
        private String _url;
        private Context mContext;
        /**
         * Copied from the starting entry so every fetched entry carries the same zone, id, cuid
         * and version.
         */
        private String _zoneid = "";
        private String _realzoneid = "";
        private String _adid = "";
        private String _cuid = "";
        private String _obhversion = "";
        /**
         * isHouseAd asks cancel() to show the fallback; isCancelled marks a failed fetch and is
         * also read by onResume.
         */
        private boolean isHouseAd = false;
        private boolean isCancelled = false;

        /**
         * JSON keys read from each object under "ads".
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

        public NativeAdViewTask(String link, Context context, AdEntry adEntry) {
            _url = link;
            mContext = context;
            _zoneid = adEntry.getZoneid();
            _adid = adEntry.getAdid();
            _cuid = adEntry.getCuid();
            _obhversion = adEntry.getObhversion();
        }

        protected void execute() {
            backgroundTask = Observable.fromCallable(() -> {

                List<AdEntry> newAdList = new ArrayList<AdEntry>();
                try {
                    JSONObject jsonObj = null;
                    jsonObj = ConnectionUtil.getJSONFromUrl(_url);

                    LogUtil.write_Log("", "AD_URL : "+_url);

                    // A null, non-ok or empty response throws, and the catch below marks the task
                    // cancelled and house-ad.
                    if (jsonObj != null) {
                        if (jsonObj.getString("command").equals("ok") == true) {
                            // Written on the I/O thread into the outer fields that the network
                            // loaders read later.
                            mArpmLabel = new ARPMLabel();
                            labelInfo = mArpmLabel.labelInfoParsing(jsonObj);

                            JSONObject objAds = jsonObj.getJSONObject("ads");
                            // One id shared by every entry from this response.
                            String uuid = UUID.randomUUID().toString();
                            Iterator<String> iter = objAds.keys();
                            // First pass: the area index of the entry whose order is 1 becomes the
                            // real zone id stored on every entry; without such an entry it stays
                            // empty.
                            while (iter.hasNext()) {
                                JSONObject objs = objAds.getJSONObject(iter.next());
                                if (objs.has(AREAIDX)) {
                                    if (objs.has(ORDER)) {
                                        int ord = objs.getInt(ORDER);
                                        if (ord == 1)
                                            _realzoneid = objs.getString(AREAIDX);
                                    }
                                }
                            }
                            Iterator<String> iter1 = objAds.keys();
                            // Second pass: builds an entry for each ad object, with empty or 0
                            // defaults for absent keys.
                            while (iter1.hasNext()) {
                                JSONObject objs = objAds.getJSONObject(iter1.next());
                                String sAdCode = "";
                                if (objs.has(ADCODE)) sAdCode = objs.getString(ADCODE);
                                String sPubid = "";
                                if (objs.has(PUBID)) sPubid = objs.getString(PUBID);
                                if (objs.has(PASSBACK)) objs.getString(PASSBACK);
                                String sAdtype = "";
                                if (objs.has(ADTYPE)) sAdtype = objs.getString(ADTYPE);
                                String sAdvidx = "";
                                if (objs.has(ADVIDX)) sAdvidx = objs.getString(ADVIDX);
                                String sAreaIdx = "";
                                if (objs.has(AREAIDX)) sAreaIdx = objs.getString(AREAIDX);
                                int nWeight = 0;
                                if (objs.has(ADWEIGHT)) nWeight = objs.getInt(ADWEIGHT);
                                int nOrder = 0;
                                if (objs.has(ORDER)) nOrder = objs.getInt(ORDER);
                                String sWidth = "";
                                if (objs.has(WIDTH)) sWidth = objs.getString(WIDTH);
                                String sHeight = "";
                                if (objs.has(HEIGHT)) sHeight = objs.getString(HEIGHT);
                                String sPrice = "";
                                if (objs.has(PRICE)) sPrice = objs.getString(PRICE);

                                AdEntry ad = new AdEntry("");
                                ad.setAdid(_adid);
                                ad.setZoneid(_zoneid);
                                ad.setCuid(_cuid);
                                ad.setUuid(uuid);
                                ad.setWidth(sWidth);
                                ad.setHeight(sHeight);
                                ad.setAdcode(sAdCode);
                                ad.setPubid(sPubid);
                                ad.setAdtype(sAdtype);
                                ad.setAdvidx(sAdvidx);
                                ad.setAreaidx(sAreaIdx);
                                ad.setWeight(nWeight);
                                ad.setOrder(nOrder);
                                ad.setPrice(sPrice);
                                ad.setRealzoneid(_realzoneid);
                                ad.setObhversion(_obhversion);

                                // The third ad type is added only through checkAdapter, and only
                                // when the reflected adapter is present.
                                checkAdapter(mContext, sAdtype, ad, newAdList);

                                // The other two known types are added directly; any other type is
                                // dropped.
                                switch (sAdtype) {
                                    case "ce56da00-1a18-11e9-9ed2-02c31b446301":
                                    case "41350b05-4415-44b2-8e17-b5fe52d1bd6e": {
                                        LogUtil.write_Log("", sAdtype + " add List");
                                        newAdList.add(ad);
                                    }
                                }
                            }

                            // An ok response with no usable entry counts as a failure.
                            if (newAdList.size() < 1) {
                                LogUtil.write_Log("", "adList null");
                                isHouseAd = true;
                                throw new Exception("NativeAdViewTask size 0");
                            }

                        } else {
                            isHouseAd = true;
                            throw new Exception("NativeAdViewTask Not the ok command");
                        }
                    } else {
                        isHouseAd = true;
                        throw new Exception("NativeAdViewTask jsonObj null");
                    }

                } catch (Exception e) {
                    // Every failure inside the try ends here, so isHouseAd and isCancelled are set
                    // together.
                    isHouseAd = true;
                    isCancelled = true;
                }

                // A cancelled fetch returns an empty list, even if some entries were parsed before
                // the error.
                if (isCancelled == true) { newAdList.clear();}

                if (!newAdList.isEmpty()) {
                    // Sorted by AdEntry.CompareFPDesc, then passed through processNewAdList, which
                    // gives the final list.
                    Collections.sort(newAdList, new AdEntry.CompareFPDesc());
                    newAdList = AdEntry.processNewAdList(newAdList);

                    for(AdEntry ad : newAdList) {
                        LogUtil.write_Log("","BaseAdView execute log : "  + ad.toString());
                    }
                }
                return newAdList;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(newAdList -> {
                        // Failed fetch: show the house ad or report failure.
                        if (isCancelled == true) {
                            cancel();
                        } else {
                            try {
                                adList = newAdList;
                                // A new list starts at its head; a pause can end the previous
                                // cycle midway and leave nFailCount elsewhere.
                                nFailCount = 0;
                                // Index 0 is read here; any exception, such as from an empty list,
                                // is only logged.
                                adinfo = adList.get(nFailCount);
                                removeNativeAdView();

                                callAdNetwork(adinfo.getAdtype());

                            } catch (Exception e) {
                                LogUtil.write_Log("", "NativeAdViewTask onPostExecute Error");
                                e.printStackTrace();
                            }
                        }

                        // Disposes this subscription once the result is handled.
                        backgroundTask.dispose();
                    }, e -> {
                        // Errors from the stream itself fall back the same way as a failed fetch.
                        LogUtil.write_Log("", "NativeAdViewTask subscribe onError : " + e.toString());
                        isCancelled = true;
                        isHouseAd = true;
                        cancel();
                    });
        }

        /**
         * Acts only for a house-ad failure: shows the house ad and reports a load when
         * iHouseMainImage is set, otherwise reports failure; exceptions are only printed.
         */
        private void cancel() {
            if (isHouseAd == true) {
                try {
                    LogUtil.write_Log("", "Fail Load AD");

                    if(iHouseMainImage!=0) {
                        LogUtil.write_Log("", "Fail Load AD loadHouseAd");
                        loadHouseAd();
                        ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_NATIVE.getName(), ADS.LOGTYPE.TYPE_HOUSE.getName(), adinfo);
                        LogUtil.write_Log("", "Fail Load AD loadHouseAd Success");
						
                        if (NativeListener != null) {
                            NativeListener.onLoadAd();
                        }

                    } else  {
                        if (NativeListener != null) {
                            NativeListener.onFailedAd();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds the entry to newAdList only when its type is the reflected adapter's type and the
     * adapter answers a version call; otherwise nothing is added.
     */
    private void checkAdapter(Context applicationContext, String sAdtype, AdEntry ad, List<AdEntry> newAdList) {
        try {
            Reflection PanglePluginEntry = new Reflection(ReflectionFactor.ClassName.CONSTANT.pop());
            PanglePluginEntry.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail(null));
            Reflection.RunResult run = PanglePluginEntry.run(ReflectionFactor.MethodName.GETVERSION.pop());

            // A run error means the adapter is absent; the throw skips the add and is only logged.
            if ((run != null) && run.isError()) {
                throw new Exception("Dettach FncAdapter");
            }

            switch (sAdtype) {
                case "640ab9f2-d8b8-11eb-8e02-021baddf8c08":
                    newAdList.add(ad);
                    break;
            }
        } catch (Exception e) {
            LogUtil.write_Log("", "Dettach FncAdapter : [" +e.getMessage() +"]");
        } catch (NoClassDefFoundError ne) {
            LogUtil.write_Log("", "Dettach FncAdapter " + "NoClassDefFoundError!");
        }
    }

    public Activity getCurrentActivity(){
        return mActivity;
    }

    protected void loadClose() { }

    /**
     * For the first ad type only, reads the body view from the container's getAdmobLayout() and
     * blanks it when its trimmed text is exactly "description"; other types leave contentView null
     * and return.
     */
    protected void replaceBodyText() {
        String adNetworkName = this.adinfo.getAdtype();
        TextView contentView = null;
        switch (adNetworkName) {
            case "ce56da00-1a18-11e9-9ed2-02c31b446301":
                contentView = (TextView) mContainerLayout.getAdmobLayout().getBodyView();
                break;
        }
        if (contentView == null)
            return;
        if ("description".equals(contentView.getText().toString().trim())) {
            LogUtil.write_Log("","bodytext : " );
            contentView.setText("");
            return;
        }
    }
}
