/*
 * Banner container that fetches an ad list for a zone, tries the entries' network adapters one
 * after another, and falls back to a house image or a failure callback when none loads. load()
 * runs AdidTask on a Timer; AdidTask looks up the advertising id off the main thread and then
 * starts AdViewTask, which downloads and parses the response into adList and hands the first entry
 * to callAdNetwork. Adapters report back through loadSuccess, loadFailed or processCallResult, and
 * loadFailed advances nFailCount through adList until the list runs out. statusAdCall keys each
 * round by a UUID, so callbacks from a finished round are ignored. onPause and onResume tear down
 * and restart the timer, the tasks and the adapters, and setAdInfo must run before load() or any
 * setter that touches mAdinfo.
 */
package com.prilatec.sdk.adview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.AdOption;
import com.prilatec.sdk.AdWeight;
import com.prilatec.sdk.BaseAdLayout;
import com.prilatec.sdk.Common;
import com.prilatec.sdk.ConnectionUtil;
import com.prilatec.sdk.CrossCallListener;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Extends BaseAdLayout, so removeAllViews, addView and getChildCount below act on this banner
 * container itself.
 */
public class BaseAdView extends BaseAdLayout {
    // AD call
    protected AdEntry mAdinfo;
    /**
     * mAdinfo is the current request entry: setAdInfo creates it, then the adList entry being
     * tried replaces it, and AdidTask reads its zone, adid and cuid to build the request URL.
     * adList holds the sorted and processed entries of the last usable response, and nFailCount
     * indexes into it during the waterfall.
     */
    protected List<AdEntry> adList;

    /**
     * Adapters are created lazily on first use in callAdNetwork and reused across rounds; onPause
     * calls their pause or destroy hooks only when they are non-null.
     */
    private AdViewGoogleAdMob AdNetworkGoogleAdMob = null;
    private AdViewGoogleAdManager AdNetworkGoogleAdManager = null;
    /**
     * Reflection wrappers resolve adapter classes by name at run time; checkAdapter drops response
     * entries whose adapter package cannot be reached, so these only see reachable types.
     */
    private Reflection AdNetworkAdop = null;
    private Reflection AdNetworkAdPie = null;
    private Reflection AdNetworkAdfit = null;
    private Reflection AdNetworkPangle = null;
    private Reflection AdNetworkFyber = null;
    private Reflection AdNetworkAdColony = null;
    private Reflection AdNetworkUnityAds = null;
    private Reflection AdNetworkApplovin = null;
    private Reflection AdNetworkInMobi = null;
    private Reflection AdNetworkIronSource = null;
    private Reflection AdNetworkVungle = null;
    /**
     * Receives cross-call entries from callAdNetwork, which calls it without a null check, so it
     * must be set before such entries can arrive through executeDataTask.
     */
    private CrossCallListener CrossCallListener = null;

    /**
     * Both are rebuilt from every parsed response; labelInfo is passed with each adapter load
     * call.
     */
    public ARPMLabel mArpmLabel;
    protected ARPMEntry labelInfo;

    public AdOption adOpt = new AdOption();
    private AdViewListener AdViewListener = null;
    /**
     * Index in adList of the entry being tried. It is 0 at the start of a round, callAdNetwork
     * sets it to the weighted pick's order, and it goes back to 0 on success or when the list is
     * exhausted.
     */
    private int nFailCount = 0;

    // house AD
    private byte[] uHouseImg;
    /**
     * Drawable resource id of the house image, with 0 meaning none; uHouseImg holds encoded bytes
     * instead. When either is set, a failed round shows the house image rather than calling
     * onFailedAd.
     */
    private int bHouseImg;
    /**
     * onPause sets this to null and initUI recreates it on resume; mLoadHouseLayout is the wrapper
     * that loadHouseAd last attached.
     */
    private ImageView mHouseAd;
    private RelativeLayout mLoadHouseLayout;

    /**
     * The ad view and its wrapper from the last setPlaceCenter call, kept so the next call can
     * detach them first.
     */
    private RelativeLayout mLoadLayout;
    private View mLoadView;
    /**
     * Refresh period in milliseconds. It is read only when load() creates the Timer, so a later
     * setInterval takes effect only after the timer is rebuilt.
     */
    private long nIntervalTime = 60 * 1000;

    /**
     * Gate for showing house ads; onPause clears it together with mHouseAd, and onResume restores
     * it.
     */
    private boolean bHouseAd = true;
    /**
     * When true together with a resource id, the house image is shown before any ad loads and
     * loadSuccess removes it.
     */
    private boolean bPreloadHouseBanner;
    /**
     * Set only by the byte-array setter and never cleared; it picks loadHouseAdInUnity over
     * loadHouseAd.
     */
    private boolean isUnity = false;
    /**
     * Set once onPause has run, so onResume rebuilds only after a pause.
     */
    private boolean wasPaused = false;
    /**
     * Read by setPlaceCenter: true gives a full-width wrapper, false a fixed box sized from the
     * entry.
     */
    private boolean isFullBanner = true;

    /**
     * Latest fetch task, kept so onPause can dispose its subscription; mTimer and mTimerTask drive
     * the periodic refresh.
     */
    AdViewTask mAdViewTask;
    private AdidTask mAdidTask;
    Timer mTimer;
    TimerTask mTimerTask;

    private Context mContext;
    private Activity mActivity;
    /**
     * Device data collected in initUI; its country, upper-cased, goes into the request URL.
     */
    private DeviceInfo info;
    /**
     * Zone given to setAdInfo; the timer task restores it into mAdinfo before each fetch, because
     * mAdinfo may have been replaced by a response entry.
     */
    private String originalZoneId;
    /**
     * Maps a round's UUID to true while that round is in flight. All entries of one response share
     * that UUID. loadSuccess and loadFailed return at once when the UUID is absent, so late
     * callbacks from a finished round change nothing.
     */
    private Map<String, Boolean> statusAdCall = new HashMap<String, Boolean>();

    /**
     * Uses the application context for the layout and for mContext, and keeps the Activity only in
     * mActivity.
     */
    public BaseAdView(Activity activity) {
        super(activity.getApplicationContext());
        mActivity = activity;
        mContext = activity.getApplicationContext();

        initUI();
    }

    /**
     * A context that is not an Activity leaves mActivity null, so getCurrentActivity returns null.
     */
    public BaseAdView(Context context) {
        super(context);
        Activity activity = null;
        mContext = context;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }

        mActivity = activity;
        initUI();
    }

    /**
     * Creates a fresh AdEntry and drops any cuid set earlier; it must come before setCUID, load
     * and onceLoad, which all read mAdinfo.
     */
    public void setAdInfo(String zoneid) {
        mAdinfo = new AdEntry(zoneid);
        originalZoneId = zoneid;
    }

    /**
     * Requires setAdInfo first, because mAdinfo is null until then; response entries copy this
     * cuid from mAdinfo.
     */
    public void setCUID(String cuid) {
        mAdinfo.setCuid(cuid);
    }

    public void setChildDirected(boolean isCDirected) {
        adOpt.setChildDirected(isCDirected);
    }

    private void setAge(int age) {
        mAdinfo.setAge(age);
    }

    private void setGender(String gender) {
        mAdinfo.setGender(gender);
    }

    private void setKeyword(String keyword) {
        mAdinfo.setKeyword(keyword);
    }

    public void setFullBanner(boolean bFull) {
        isFullBanner = bFull;
    }

    public void setCrossCallListener(CrossCallListener listener) {
        CrossCallListener = listener;
    }

    protected boolean isFullBanner() {
        return isFullBanner;
    }

    /**
     * Creates a new house ImageView and clears all children. It runs from both constructors and
     * again from onResume after a pause. Errors are only logged, which can leave mHouseAd null.
     */
    protected void initUI() {
        try {

            info = new DeviceInfo(getContext());
            info.getDeviceInfo();
            mHouseAd = new ImageView(getContext());
            removeAllViews();
        } catch (Exception e) {
            LogUtil.write_Log("", "Bidmad BaseAdView initUI error : " + e.toString());
        }
    }

    /**
     * Starts the periodic refresh. The task runs at once (delay 0) and then every nIntervalTime ms
     * on the Timer thread. A second call while the timer exists does nothing, because both objects
     * are created only when null.
     */
    public void load() {
        try {
            if (mTimerTask == null) {
                mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Restores the zone from setAdInfo, because mAdinfo may now be an entry of
                        // the previous response.
                        mAdinfo.setZoneid(originalZoneId);
                        mAdidTask = new AdidTask();
                        mAdidTask.execute();

                    }
                };
            }
            if (mTimer == null) {
                mTimer = new Timer();
                mTimer.scheduleAtFixedRate(mTimerTask, 0, nIntervalTime);
            }
        } catch (Exception e) {
            LogUtil.write_Log("", "Bidmad BaseAdView load error : " + e.toString());
        }
    }

    /**
     * Runs a single fetch round with no timer, so no refresh follows it.
     */
    public void onceLoad() {
        try {
            mAdidTask = new AdidTask();
            mAdidTask.execute();
        } catch (Exception e) {
            LogUtil.write_Log("", "Bidmad BaseAdView onceLoad error : " + e.toString());
        }
    }

    /**
     * Takes seconds and clamps them to 60..120 before converting to milliseconds: 30 gives 60000,
     * 90 gives 90000, 200 gives 120000.
     */
    public void setInterval(int interval) {
        if (interval > 120) {
            nIntervalTime = 120000;
        } else if (interval < 60) {
            nIntervalTime = 60000;
        } else {
            nIntervalTime = interval * 1000;
        }
    }

    private void setHouseAd(boolean status) {
        bHouseAd = status;
    }

    /**
     * Stores a drawable resource id; call it before setHouseImgPreload, which checks this value.
     */
    public void setHouseImg(int resource_id) {
        bHouseImg = resource_id;
    }

    /**
     * With a resource id already set and bBanner true, shows the house image at once; loadSuccess
     * removes it when a real ad loads.
     */
    public void setHouseImgPreload(boolean bBanner) {
        bPreloadHouseBanner = bBanner;
        if (bHouseImg > 0 && bPreloadHouseBanner) {
            loadHouseAd();
        }
    }

    /**
     * Switches house-ad display to the decoded-bytes path; cancel and loadFailed test isUnity
     * before they choose the resource path.
     */
    public void setHouseImg(byte[] bytes) {
        uHouseImg = bytes;
        isUnity = true;
    }

    /**
     * Shows the resource-id house image centered in a full-width wrapper. The entry's width and
     * height are dp strings scaled by the display density: width "320" at density 2.0 gives 640
     * px.
     */
    private void loadHouseAd() {
        // bHouseAd is false after onPause, which also sets mHouseAd to null, so this check keeps
        // the method away from the missing view.
        if (bHouseAd) {
            removeAllViews();
            RelativeLayout mHouseALayout = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams lLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mHouseALayout.setLayoutParams(lLp);
            mHouseALayout.setGravity(Gravity.CENTER);

            // Without a known width the image keeps its earlier layout params; height is parsed
            // only when width is non-empty.
            if (mAdinfo != null && !mAdinfo.getWidth().isEmpty()) {
                int wpixel = (int) (Integer.parseInt(mAdinfo.getWidth()) * getContext().getResources().getDisplayMetrics().density);
                int hpixel = (int) (Integer.parseInt(mAdinfo.getHeight()) * getContext().getResources().getDisplayMetrics().density);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wpixel, hpixel);
                mHouseAd.setLayoutParams(lp);
                mHouseAd.setAdjustViewBounds(true);
                mHouseAd.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            mHouseAd.setImageResource(bHouseImg);

            // Attaches only when the container is empty. removeHouseView first detaches the image
            // and any earlier wrapper, because a view that still has a parent cannot be added
            // again.
            if (getChildCount() == 0) {
                removeHouseView();
                mLoadHouseLayout = mHouseALayout;
                mHouseALayout.addView(mHouseAd);
                addView(mHouseALayout);
            }
        }
    }

    /**
     * Detaches the house ImageView and the last house wrapper from whatever parent holds them;
     * views that are null or already detached are skipped.
     */
    private void removeHouseView() {
        if (mHouseAd != null && mHouseAd.getParent() != null) {
            LogUtil.write_Log("", "mHouseAd remove : ");
            ((ViewGroup) mHouseAd.getParent()).removeView(mHouseAd);
        }

        if (mLoadHouseLayout != null && mLoadHouseLayout.getParent() != null) {
            LogUtil.write_Log("", "banner AD remove Layout : ");
            ((ViewGroup) mLoadHouseLayout.getParent()).removeView(mLoadHouseLayout);
        }
    }

    /**
     * Byte-array house-ad path: decodes uHouseImg, scales it to a fixed 320x50 dp converted with
     * ARPMLabel.dp2pixel, and shows it centered.
     */
    private void loadHouseAdInUnity() {
        if (bHouseAd) {
            if (getResources() != null) {

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // -1 is RelativeLayout.TRUE, so the image is centered in its parent.
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                mHouseAd.setLayoutParams(lp);
                mHouseAd.setAdjustViewBounds(true);

                int wpixel = (int) ARPMLabel.dp2pixel(getResources(), 320);
                int hpixel = (int) ARPMLabel.dp2pixel(getResources(), 50);

                // Undecodable bytes make decodeByteArray return null, and the scaling step then
                // throws.
                Bitmap mBitmap = BitmapFactory.decodeByteArray(uHouseImg, 0, uHouseImg.length);
                Bitmap bMap = Bitmap.createScaledBitmap(mBitmap, wpixel, hpixel, true);

                mHouseAd.setImageBitmap(bMap);

                // Unlike loadHouseAd, this adds the image directly, with no wrapper.
                if (getChildCount() == 0) {
                    removeHouseView();
                    addView(mHouseAd);
                }
            }
        }
    }

    /**
     * Wraps the given ad view in a new RelativeLayout and returns the wrapper. It first detaches
     * the house image and the previous ad view and wrapper, because Android lets a View have only
     * one parent. The mAdinfo parameter hides the field and supplies the fixed size.
     */
    public View setPlaceCenter(View view, AdEntry mAdinfo) {

        if (bHouseAd) {
            removeHouseView();
        }

        if (mLoadView != null && mLoadView.getParent() != null) {
            ViewGroup parent = (ViewGroup) mLoadView.getParent();
            if (parent != null) {
                LogUtil.write_Log("", "banner AD removeView.");
                parent.removeView(mLoadView);
            }
        }

        if (mLoadLayout != null && mLoadLayout.getParent() != null) {
            ViewGroup parent = (ViewGroup) mLoadLayout.getParent();
            if (parent != null) {
                LogUtil.write_Log("", "banner AD remove Layout.");
                parent.removeView(mLoadLayout);
            }
        }

        RelativeLayout mRelative = new RelativeLayout(getContext());

        RelativeLayout.LayoutParams rLp = null;

        // Full banner means full width, content height and centered content. Otherwise the box is
        // fixed from the entry's dp size: 300x250 at density 3.0 becomes 900x750 px, which needs
        // numeric width and height.
        if (isFullBanner()) {
            rLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mRelative.setGravity(Gravity.CENTER);
        } else {
            int wpixel = (int) (Integer.parseInt(mAdinfo.getWidth()) * getContext().getResources().getDisplayMetrics().density);
            int hpixel = (int) (Integer.parseInt(mAdinfo.getHeight()) * getContext().getResources().getDisplayMetrics().density);

            rLp = new RelativeLayout.LayoutParams(wpixel, hpixel);
        }
        mRelative.setLayoutParams(rLp);
        mRelative.addView(view);
        // Kept so the next call can detach both.
        mLoadView = view;
        mLoadLayout = mRelative;
        return mRelative;
    }

    public void setAdViewListener(AdViewListener adlistener) {
        AdViewListener = adlistener;
    }

    /**
     * Ignored unless the entry's round UUID is active. It closes the round by removing the UUID
     * and resetting nFailCount, so the next refresh starts again with weighting, then logs the
     * load and passes the network name to the listener.
     */
    public void loadSuccess(AdEntry mInfo) {
        if (statusAdCall.get(mInfo.getUuid()) == null || !statusAdCall.get(mInfo.getUuid())) {
            return;
        }

        statusAdCall.remove(mInfo.getUuid());
        nFailCount = 0;

        // Only a preloaded resource house image is removed here; setPlaceCenter detaches the house
        // image in other cases when it places an ad view.
        if (bHouseImg > 0 && bPreloadHouseBanner) {
            removeHouseView();
        }
        ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_BANNER.getName(), ADS.LOGTYPE.TYPE_LOAD.getName(), mInfo);
        if (AdViewListener != null) {
            AdViewListener.onLoadAd(ADS.getNetworkName(mInfo.getAdtype()));
        }
    }

    /**
     * Clicks are logged and forwarded without the round check, so they count even after the round
     * has closed.
     */
    public void loadClicked(AdEntry mInfo) {
        ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_BANNER.getName(), ADS.LOGTYPE.TYPE_CLICK.getName(), mInfo);
        if (AdViewListener != null) {
            AdViewListener.onClickAd();
        }
    }

    /**
     * One step of the waterfall, ignored for inactive rounds. Each failure is logged with res and
     * then moves to the next entry. With 3 entries, failures at index 0 and 1 try index 1 and 2,
     * and the third failure sets nFailCount to 3, which ends the round.
     */
    public void loadFailed(String res, AdEntry mInfo) {
        if (statusAdCall.get(mInfo.getUuid()) == null || !statusAdCall.get(mInfo.getUuid())) {
            return;
        }

        ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_BANNER.getName(), res, mInfo);

        // Pre-increment, so the value tested is the index of the next entry. nFailCount is now at
        // least 1, so callAdNetwork sends that entry straight to its adapter without weighting.
        if (++nFailCount < adList.size()) {
            AdEntry nextInfo = adList.get(nFailCount);
            callAdNetwork(nextInfo.getAdtype(), nextInfo);
        } else {
            // The list is exhausted: closing the round makes later callbacks for it no-ops, and a
            // no-show is logged before the fallback.
            statusAdCall.remove(mInfo.getUuid());

            ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_BANNER.getName(), ADS.LOGTYPE.TYPE_NOSHOW.getName(),
                    mInfo);

            // With no house image the listener gets onFailedAd; otherwise the house image is shown
            // and reported as a load named HouseAd.
            if (uHouseImg == null && bHouseImg == 0) {
                if (AdViewListener != null) {
                    AdViewListener.onFailedAd();
                }
            } else {
                if (isUnity) {
                    loadHouseAdInUnity();
                } else {
                    loadHouseAd();
                }

                ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_BANNER.getName(), ADS.LOGTYPE.TYPE_HOUSE.getName(),
                        mInfo);
                if (AdViewListener != null) {
                    AdViewListener.onLoadAd("HouseAd");
                }
            }

            // Reset so that the next round begins with weighted selection in callAdNetwork.
            nFailCount = 0;
        }
    }

    /**
     * Tears down the current round. It calls the pause or destroy hooks of every adapter created
     * so far, disposes the lookup and fetch subscriptions, cancels the timer and turns off house
     * ads. The adapter objects are kept, and callAdNetwork reuses them later.
     */
    public void onPause() {
        LogUtil.write_Log("", "onPause : " + (getContext() != null));
        if (getContext() != null) {
            // Marks that a pause happened, so onResume will rebuild.
            wasPaused = true;

            if (AdNetworkGoogleAdManager != null) {
                AdNetworkGoogleAdManager.onPause();
            }
            if (AdNetworkGoogleAdManager != null) {
                AdNetworkGoogleAdManager.onDestroy();
            }
            if (AdNetworkGoogleAdMob != null) {
                AdNetworkGoogleAdMob.onPause();
            }
            if (AdNetworkIronSource != null) {
                AdNetworkIronSource.run(ReflectionFactor.MethodName.ONPAUSE.pop());
            }
            if (AdNetworkGoogleAdMob != null) {
                AdNetworkGoogleAdMob.onDestroy();
            }
            if (AdNetworkAdPie != null) {
                AdNetworkAdPie.run(ReflectionFactor.MethodName.ONDESTROY.pop());
            }
            if (AdNetworkAdfit != null) {
                AdNetworkAdfit.run(ReflectionFactor.MethodName.ONDESTROY.pop());
            }
            if (AdNetworkPangle != null) {
                AdNetworkPangle.run(ReflectionFactor.MethodName.ONDESTROY.pop());
            }
            if (AdNetworkFyber != null) {
                AdNetworkFyber.run(ReflectionFactor.MethodName.ONDESTROY.pop());
            }
            if (AdNetworkApplovin != null) {
                AdNetworkApplovin.run(ReflectionFactor.MethodName.ONDESTROY.pop());
            }
            if (AdNetworkAdColony != null) {
                AdNetworkAdColony.run(ReflectionFactor.MethodName.ONDESTROY.pop());
            }
            if (AdNetworkUnityAds != null) {
                AdNetworkUnityAds.run(ReflectionFactor.MethodName.ONDESTROY.pop());
            }

            if (AdNetworkInMobi != null) {
                AdNetworkInMobi.run(ReflectionFactor.MethodName.ONDESTROY.pop());
            }
            if (AdNetworkIronSource != null) {
                AdNetworkIronSource.run(ReflectionFactor.MethodName.ONDESTROY.pop());
            }
            if (AdNetworkVungle != null) {
                AdNetworkVungle.run(ReflectionFactor.MethodName.ONDESTROY.pop());
            }
            // Disposing keeps a pending lookup or fetch result from reaching its main-thread
            // callback.
            if (mAdidTask != null && mAdidTask.backgroundTask != null) {
                mAdidTask.backgroundTask.dispose();
            }
            if (mAdViewTask != null) {
                if (!mAdViewTask.backgroundTask.isDisposed()) {
                    mAdViewTask.backgroundTask.dispose();
                }
                mAdViewTask = null;
            }
            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }
            // A cancelled java.util.Timer cannot be rescheduled, so the field is set to null and
            // load() builds a new one.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }

            // House ads stay off until onResume, which recreates the ImageView through initUI.
            bHouseAd = false;
            mHouseAd = null;
        }
    }

    /**
     * Does nothing unless onPause ran before. It runs onPause again to clear anything started
     * since, then recreates the house view, restarts the timer and calls the resume hook of the
     * adapter that has one.
     */
    public void onResume() {
        if(getContext() != null) {
            if (wasPaused) {
                onPause();
                if (mHouseAd == null) {
                    bHouseAd = true;
                    initUI();
                }

                // onPause has just cleared mAdViewTask, so this branch restarts the timer through
                // load().
                if (mAdViewTask == null) {
                    load();
                } else if (mAdViewTask.isCancelled) {
                    load();
                }

                if (AdNetworkIronSource != null) {
                    AdNetworkIronSource.run(ReflectionFactor.MethodName.ONRESUME.pop());
                }
            }
        }
    }

    /**
     * Sends one entry to its adapter by adtype. On the first attempt of a round (nFailCount 0),
     * AdWeight picks the entry from adList instead of using the passed one, and nFailCount jumps
     * to that entry's weight order so later failures go on from there. Later attempts use the
     * passed entry and log a request first.
     */
    private void callAdNetwork(String adtype, AdEntry adinfo) {
        AdEntry mAdinfo;
        String mAdtype;
        if (nFailCount < 1) {
            AdWeight mAdWeight = new AdWeight(getCurrentContext(), adList, ADS.ADTYPE.TYPE_BANNER.getName());
            AdEntry weightEntry = mAdWeight.applyWeight(adinfo, 0);
            LogUtil.write_Log("AdWeight", "getOrder : " + adinfo.getOrder());
            // No weighted pick. Pointing nFailCount at the last index lets the loadFailed call
            // below exhaust the list: with size 4 it sets 3, loadFailed raises it to 4, and the
            // round ends with the house image or onFailedAd.
            if (weightEntry == null) {
                nFailCount = adList.size() - 1;

                loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName(), adList.get(nFailCount));
                return;
            }
            LogUtil.write_Log("AdWeight", "weightEntry getOrder : " + weightEntry.getOrder());

            nFailCount = weightEntry.getWeightorder();
            mAdtype = weightEntry.getAdtype();

            mAdinfo = weightEntry;
        } else {
            mAdinfo = adinfo;
            mAdtype = adtype;
            ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_BANNER.getName(), ADS.LOGTYPE.TYPE_REQ.getName(), mAdinfo);
        }

        Reflection.RunResult r = null;
        // Each adtype id selects one adapter. Reflection adapters are created once, pointed at
        // their adapter package and run with LOAD, passing this view, the entry and labelInfo. An
        // adtype with no case does nothing and leaves r null.
        switch (mAdtype) {
            case "2d4833cf-330b-11e8-bbc3-02c31b446301":
                if (AdNetworkAdop == null) {
                    AdNetworkAdop = new Reflection(ReflectionFactor.ClassName.ADOPEX.pop());
                }

                AdNetworkAdop.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail("adview"));
                r = AdNetworkAdop.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, labelInfo);
                break;

            case "c7923801-a94e-11ea-8e02-021baddf8c08":
                if (AdNetworkAdPie == null) {
                    AdNetworkAdPie = new Reflection(ReflectionFactor.ClassName.ADPIE.pop());
                }

                AdNetworkAdPie.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail("adview"));
                r = AdNetworkAdPie.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, labelInfo);
                break;

            case "5e0ce4ec-57ec-4dbd-9703-dc330d027c40":
                if (AdNetworkAdfit == null) {
                    AdNetworkAdfit = new Reflection(ReflectionFactor.ClassName.ADFIT.pop());
                }

                AdNetworkAdfit.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail("adview"));
                r = AdNetworkAdfit.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, labelInfo);
                break;

            case "640ab9f2-d8b8-11eb-8e02-021baddf8c08":
                if (AdNetworkPangle == null) {
                    AdNetworkPangle = new Reflection(ReflectionFactor.ClassName.PANGLE.pop());
                }

                AdNetworkPangle.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail("adview"));
                r = AdNetworkPangle.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, labelInfo);
                break;

            case "b0745bea-6069-11eb-8e02-021baddf8c08":
                if (AdNetworkFyber == null) {
                    AdNetworkFyber = new Reflection(ReflectionFactor.ClassName.FYBER.pop());
                }

                AdNetworkFyber.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail("adview"));
                r = AdNetworkFyber.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, labelInfo);
                break;

            // These two adapters are called directly and produce no RunResult; only reflection
            // runs are checked after the switch.
            case "ce56da00-1a18-11e9-9ed2-02c31b446301":
                if (AdNetworkGoogleAdMob == null) {
                    AdNetworkGoogleAdMob = new AdViewGoogleAdMob();
                }
                AdNetworkGoogleAdMob.loadAdview(this, mAdinfo, labelInfo);
                break;

            case "41350b05-4415-44b2-8e17-b5fe52d1bd6e":
                if (AdNetworkGoogleAdManager == null) {
                    AdNetworkGoogleAdManager = new AdViewGoogleAdManager();
                }
                AdNetworkGoogleAdManager.loadAdview(this, mAdinfo, labelInfo);
                break;

            // From here the reflection adapters use the FC_ADAPTER package, the same group as the
            // first block of checkAdapter; the earlier ones use FNC_ADAPTER, as in its second
            // block.
            case "e0d7c94e-d391-11e9-9e1d-02c31b446301":
                if (AdNetworkAdColony == null) {
                    AdNetworkAdColony = new Reflection(ReflectionFactor.ClassName.ADCOLONY.pop());
                }

                AdNetworkAdColony.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail("adview"));
                r = AdNetworkAdColony.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, labelInfo);
                break;

            case "2e88609b-d916-11e9-9e1d-02c31b446301":
                if (AdNetworkUnityAds == null) {
                    AdNetworkUnityAds = new Reflection(ReflectionFactor.ClassName.UNITYADS.pop());
                }

                AdNetworkUnityAds.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail("adview"));
                r = AdNetworkUnityAds.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, labelInfo);
                break;

            case "f32a2be4-476b-4ddb-85dc-27e98e81e111":
                if (AdNetworkInMobi == null) {
                    AdNetworkInMobi = new Reflection(ReflectionFactor.ClassName.INMOBI.pop());
                }

                AdNetworkInMobi.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail("adview"));
                r = AdNetworkInMobi.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, labelInfo);
                break;


            case "b45c4d16-fa13-11e9-9e1d-02c31b446301":
                if (AdNetworkApplovin == null) {
                    AdNetworkApplovin = new Reflection(ReflectionFactor.ClassName.APPLOVIN.pop());
                }

                AdNetworkApplovin.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail("adview"));
                r = AdNetworkApplovin.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, labelInfo);
                break;

            case "defa83bc-d2e0-11ea-8e02-021baddf8c08":
                if (AdNetworkIronSource == null) {
                    AdNetworkIronSource = new Reflection(ReflectionFactor.ClassName.IRONSOURCE.pop());
                }

                AdNetworkIronSource.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail("adview"));
                r = AdNetworkIronSource.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, labelInfo);
                break;

            case "1e1947d2-eff2-11e9-9e1d-02c31b446301":
                if (AdNetworkVungle == null) {
                    AdNetworkVungle = new Reflection(ReflectionFactor.ClassName.VUNGLE.pop());
                }

                AdNetworkVungle.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail("adview"));
                r = AdNetworkVungle.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, labelInfo);
                break;

            // Cross-call entries go to CrossCallListener and produce no RunResult.
            case "e2678be7-2fbf-11ec-8e02-021baddf8c08":
                CrossCallListener.onCalled(mAdinfo);
                break;

            default:
                break;
        }

        // A reflection error counts as an immediate load failure, so loadFailed moves on
        // synchronously to the next entry and may recurse through several adapters.
        if (r != null) {
            if (r.isError()) {
                LogUtil.write_Log("", "Reflection callNetwork Error");
                loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName(), mAdinfo);
            }
        }
    }

    /**
     * Adds addinfo to checkList when its adtype belongs to an adapter package that is present.
     * Each block first runs GETVERSION on that package's constant class. An error result, or a
     * missing class caught as NoClassDefFoundError (an Error, so it needs its own catch), skips
     * that block. An adtype belongs to at most one group, so it is added at most once here.
     */
    private void checkAdapter(String adtype, AdEntry addinfo, List<AdEntry> checkList) {

        try {
            Reflection mAdapter = new Reflection(ReflectionFactor.ClassName.CONSTANT.pop());
            mAdapter.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail(null));
 
            Reflection.RunResult r = mAdapter.run(ReflectionFactor.MethodName.GETVERSION.pop());
            if(r != null) {
                if(r.isError()) {
                    throw new Exception("Dettach FcAdapter");
                }
            }

            // fCount only marks membership in this group; -1 means the adtype belongs elsewhere.
            int fCount = -1;
            switch(adtype) {
                case "e0d7c94e-d391-11e9-9e1d-02c31b446301":
                    fCount = 0;
                    break;
                case "b45c4d16-fa13-11e9-9e1d-02c31b446301":
                    fCount = 1;
                    break;
                case "2e88609b-d916-11e9-9e1d-02c31b446301":
                    fCount = 2;
                    break;

                case "f32a2be4-476b-4ddb-85dc-27e98e81e111":
                    fCount = 3;
                    break;
                case "defa83bc-d2e0-11ea-8e02-021baddf8c08":
                    fCount = 4;
                    break;
                case "1e1947d2-eff2-11e9-9e1d-02c31b446301":
                    fCount = 5;
                    break;
            }

            if(fCount == 0 || fCount == 1 || fCount == 2 || fCount == 3 || fCount == 4 || fCount == 5) {
                checkList.add(addinfo);
                LogUtil.write_Log("","FcAdapter add List");
            }
        } catch (Exception e) {
            LogUtil.write_Log("","Dettach FcAdapter : ["+e.getMessage()+"]");
        } catch (NoClassDefFoundError e) {
            e.getMessage();
            LogUtil.write_Log("","Dettach FcAdapter NoClassDefFoundError!");
        }

        try {
            Reflection mAdapter = new Reflection(ReflectionFactor.ClassName.CONSTANT.pop());
            mAdapter.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail(null));
            Reflection.RunResult r = mAdapter.run(ReflectionFactor.MethodName.GETVERSION.pop());
            if(r != null) {
                if(r.isError()) {
                    throw new Exception("Dettach FncAdapter");
                }
            }

            int fCount = -1;
            switch(adtype) {
                case "2d4833cf-330b-11e8-bbc3-02c31b446301":
                    fCount = 0;
                    break;
                case "c7923801-a94e-11ea-8e02-021baddf8c08":
                    fCount = 1;
                    break;
                case "5e0ce4ec-57ec-4dbd-9703-dc330d027c40":
                    fCount = 2;
                    break;
                case "640ab9f2-d8b8-11eb-8e02-021baddf8c08":
                    fCount = 3;
                    break;
                case "b0745bea-6069-11eb-8e02-021baddf8c08":
                    fCount = 4;
                    break;
            }

            if(fCount == 0 || fCount == 1 || fCount == 2 || fCount == 3 || fCount == 4) {
                LogUtil.write_Log("","FncAdapter add List");
                checkList.add(addinfo);
            }
        } catch (Exception e) {
            e.getMessage();
            LogUtil.write_Log("","Dettach FncAdapter");
        } catch (NoClassDefFoundError e) {
            e.getMessage();
            LogUtil.write_Log("","Dettach FncAdapter NoClassDefFoundError");
        }

    }

    /**
     * Entry point for a response the caller supplies. It rebuilds mAdinfo from the entry's zone,
     * adid, cuid and obhversion and parses data directly, with no advertising-id lookup and no
     * network fetch. setAdInfo also updates originalZoneId, so a running timer will use this zone
     * too.
     */
    public void executeDataTask(AdEntry entry, JSONObject data) {
        setAdInfo(entry.getZoneid());
        mAdinfo.setAdid(entry.getAdid());
        mAdinfo.setCuid(entry.getCuid());
        mAdinfo.setObhversion(entry.getObhversion());
        new AdViewTask(mAdinfo, data).executeByData();
    }

    /**
     * Single callback for adapters: the load type string means success, and any other string is
     * passed to loadFailed as its log type.
     */
    public void processCallResult(String type, AdEntry entry) {
        if (ADS.LOGTYPE.TYPE_LOAD.getName().equals(type)) {
            loadSuccess(entry);
        } else {
            loadFailed(type, entry);
        }
    }

    /**
     * First stage of a fetch round; its result starts AdViewTask.
     */
    private class AdidTask {
        Disposable backgroundTask;

        /**
         * Reads the advertising id on an io thread; a failure is logged and gives an empty id, so
         * the round still goes ahead. On the main thread it stores the id on mAdinfo and
         * ARPMLabel, builds the URL from mAdinfo and the device country, and starts an AdViewTask
         * kept in mAdViewTask.
         */
        protected void execute() {
            backgroundTask = Observable.fromCallable(() -> {
                String adId = "";
                try {
                    adId = Common.getADID(getContext());
                } catch (Exception e) {
                    LogUtil.write_Log("", "ARPMLabel Adid Check Fail : " + e.getMessage());
                }

                return adId;
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(adId -> {

                        mAdinfo.setAdid(adId);
                        ARPMLabel.setAdId(adId);
                        mAdViewTask = new AdViewTask(ConnectionUtil.makeUrl(mAdinfo, info.getCountry().toUpperCase()),getContext(), mAdinfo);
                        mAdViewTask.execute();

                        // Disposes its own subscription once the single result has been handled.
                        backgroundTask.dispose();

                    }, e -> {
                        // Errors in this chain are only logged, so no house image or failure
                        // callback follows; a running timer tries again on its next tick.
                        LogUtil.write_Log("", "AdidTask api connection onError :" + e.toString());
                    });
        }


    }

    /**
     * Second stage: turns a response into the ordered adList and starts the waterfall. A parse
     * failure sets isHouseAd and isCancelled, and cancel() then shows the house image or reports
     * the failure.
     */
    private class AdViewTask {
        Disposable backgroundTask;
        private Context mContext;
        /**
         * _realzoneid is the areaidx of the response entry with order 1, copied onto every entry.
         */
        private String _url, _realzoneid = "", _adid = "", _cuid = "", _obhversion = "";
        private String _zoneid = "";
        private JSONObject _jsonobj;
        private boolean isHouseAd = false;
        private boolean isCancelled = false;

        /**
         * Used for fetched responses; execute() downloads the URL.
         */
        public AdViewTask(String url, Context context, AdEntry adEntry) {
            _url = url;
            mContext = context;
            _zoneid = adEntry.getZoneid();
            _adid = adEntry.getAdid();
            _cuid = adEntry.getCuid();
        }

        /**
         * Used for caller-supplied responses parsed by executeByData; also carries obhversion.
         */
        public AdViewTask(AdEntry mAdinfo, JSONObject data) {
            _jsonobj = data;
            _zoneid = mAdinfo.getZoneid();
            _adid = mAdinfo.getAdid();
            _cuid = mAdinfo.getCuid();
            _obhversion = mAdinfo.getObhversion();
        }

        /**
         * JSON keys read from each object under ads.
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
        static final String PUBLISHERCODE = "publisher_code";
        static final String MEDIACODE = "media_code";
        static final String SECTIONCODE = "section_code";

        /**
         * Downloads and parses on an io thread; the main-thread half replaces adList and calls
         * callAdNetwork with the entry at nFailCount.
         */
        protected void execute() {
            backgroundTask = Observable.fromCallable(() -> {
                List<AdEntry> addList = new ArrayList<>();

                try {
                    JSONObject jsonObj = ConnectionUtil.getJSONFromUrl(_url);
                    LogUtil.write_Log("", "AD_URL : " + _url);

                    // A null body or a command other than ok ends parsing through the catch below,
                    // which marks the task for the house-ad fallback.
                    if (jsonObj == null) {
                        isHouseAd = true;
                        throw new Exception("AdViewTask jsonObj null");
                    }

                    String command = jsonObj.getString("command");

                    if (!command.equals("ok")) {
                        isHouseAd = true;
                        throw new Exception("AdViewTask Not the ok command");
                    }

                    if (!jsonObj.isNull("label_service")) {
                        jsonObj.getJSONObject("label_service");
                    }

                    // Label data is replaced on every usable response, before the ads are read.
                    mArpmLabel = new ARPMLabel();
                    labelInfo = mArpmLabel.labelInfoParsing(jsonObj);

                    JSONObject objAd = jsonObj.getJSONObject("ads");
                    // One UUID per response, set on every entry, so statusAdCall tracks the whole
                    // round as one unit.
                    String zUUID = UUID.randomUUID().toString();

                    Iterator<String> keys = objAd.keys();

                    // This first pass only finds the real zone id, so it is known before any entry
                    // is built, whatever the key order. If several entries have order 1 the last
                    // one iterated wins; if none has, the id stays empty.
                    while (keys.hasNext()) {
                        JSONObject objAD = objAd.getJSONObject(keys.next());
                        if (objAD.has(AREAIDX) && objAD.has(ORDER)) {
                            if (objAD.getInt(ORDER) == 1) {
                                _realzoneid = objAD.getString(AREAIDX);
                            }
                        }
                    }

                    keys = objAd.keys();

                    while (keys.hasNext()) {
                        JSONObject objAD = null;


                        objAD = objAd.getJSONObject(keys.next());

                        // Missing fields default to an empty string or 0; a field of the wrong
                        // type throws and discards the whole response.
                        String adcode = objAD.has(ADCODE) ? objAD.getString(ADCODE) : "";
                        String pubid = objAD.has(PUBID) ? objAD.getString(PUBID) : "";
                        String passback = objAD.has(PASSBACK) ? objAD.getString(PASSBACK) : "";
                        String adtype = objAD.has(ADTYPE) ? objAD.getString(ADTYPE) : "";
                        String advidx = objAD.has(ADVIDX) ? objAD.getString(ADVIDX) : "";
                        String areaidx = objAD.has(AREAIDX) ? objAD.getString(AREAIDX) : "";
                        int weight = objAD.has(ADWEIGHT) ? objAD.getInt(ADWEIGHT) : 0;
                        int order = objAD.has(ORDER) ? objAD.getInt(ORDER) : 0;
                        String width = objAD.has(WIDTH) ? objAD.getString(WIDTH) : "";
                        String height = objAD.has(HEIGHT) ? objAD.getString(HEIGHT) : "";
                        String price = objAD.has(PRICE) ? objAD.getString(PRICE) : "";
                        String publishercode = objAD.has(PUBLISHERCODE) ? objAD.getString(PUBLISHERCODE) : "";
                        String mediacode = objAD.has(MEDIACODE) ? objAD.getString(MEDIACODE) : "";
                        String sectioncode = objAD.has(SECTIONCODE) ? objAD.getString(SECTIONCODE) : "";

                        AdEntry addInfo = new AdEntry("");
                        addInfo.setAdid(_adid);
                        addInfo.setZoneid(_zoneid);
                        addInfo.setCuid(_cuid);
                        addInfo.setUuid(zUUID);
                        addInfo.setWidth(width);
                        addInfo.setHeight(height);
                        addInfo.setAdcode(adcode);
                        addInfo.setPubid(pubid);
                        addInfo.setAdtype(adtype);
                        addInfo.setAdvidx(advidx);
                        addInfo.setAreaidx(areaidx);
                        addInfo.setOrder(order);
                        // bSize joins width and height: 320 and 50 give "320x50".
                        addInfo.setbSize(width + "x" + height);
                        addInfo.setPrice(price);
                        addInfo.setWeight(weight);
                        addInfo.setPublishercode(publishercode);
                        addInfo.setMediacode(mediacode);
                        addInfo.setSectioncode(sectioncode);
                        addInfo.setRealzoneid(_realzoneid);
                        addInfo.setPassback(passback);

                        // An entry is kept only if its adapter package is present, or if the
                        // switch below accepts it as one of the two directly called adapters;
                        // every other adtype is dropped.
                        checkAdapter(adtype, addInfo, addList);

                        switch (adtype) {
                            case "ce56da00-1a18-11e9-9ed2-02c31b446301":
                            case "41350b05-4415-44b2-8e17-b5fe52d1bd6e":
                                addList.add(addInfo);
                                LogUtil.write_Log("", "Basic add List");
                                break;
                        }
                    }
                    // An empty result is treated as a failure, so the house image or onFailedAd
                    // follows.
                    if (addList.size() < 1) {
                        LogUtil.write_Log("", "adList null");
                        throw new Exception("AdViewTask size 0");
                    }
                } catch (Exception e) {
                    isHouseAd = true;
                    isCancelled = true;
                }
                // Clears entries collected before a failure, so a partial response is never used.
                if (isCancelled) {
                    addList.clear();
                }

                if (!addList.isEmpty()) {
                    // Sorted with AdEntry.CompareFPDesc, then passed through processNewAdList
                    // before use.
                    Collections.sort(addList, new AdEntry.CompareFPDesc());
                    addList = AdEntry.processNewAdList(addList);

                    for (AdEntry mAd : addList) {
                        LogUtil.write_Log("", "AdViewTask execute log : " + mAd.toString());
                    }
                }

                return addList;
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(addList -> {

                        // A failed parse returns an empty list, so after cancel() only the
                        // disposal below runs.
                        if (isCancelled) {
                            cancel();
                        }
                        if (!addList.isEmpty()) {

                            try {
                                adList = addList;
                                // nFailCount is 0 here at the start of a round, so the first entry
                                // goes to callAdNetwork, which applies weighting. The round is
                                // marked active before the call so that adapter callbacks are
                                // accepted.
                                mAdinfo = adList.get(nFailCount);
                                statusAdCall.put(mAdinfo.getUuid(), true);
                                callAdNetwork(mAdinfo.getAdtype(), mAdinfo);
                            } catch (Exception e) {
                                // Exceptions while starting the round are logged only; they do not
                                // close the round or show the house image.
                                LogUtil.write_Log("", "AdViewTask execute onPostExecute Error : " + e.toString());
                                e.printStackTrace();
                            }
                        }


                        backgroundTask.dispose();
                    }, e -> {
                        LogUtil.write_Log("", "AdViewTask subscribe onError : " + e.toString());
                        isCancelled = true;
                        isHouseAd = true;
                        cancel();
                    });
        }

        /**
         * Same parsing as execute, on the supplied JSON, with two differences: each entry is
         * marked as a cross call and carries obhversion, and the cross-call adtype is kept along
         * with the two directly called adapters.
         */
        protected void executeByData() {
            backgroundTask = Observable.fromCallable(() -> {

                List<AdEntry> addList = new ArrayList<>();

                try {

                    if (_jsonobj == null) {
                        throw new Exception("AdViewTask jsonObj null");
                    }
                    String command = _jsonobj.getString("command");

                    if (!command.equals("ok")) {
                        throw new Exception("AdViewTask Not the ok command");
                    }

                    if (!_jsonobj.isNull("label_service")) {
                        _jsonobj.getJSONObject("label_service");
                    }

                    mArpmLabel = new ARPMLabel();
                    labelInfo = mArpmLabel.labelInfoParsing(_jsonobj);

                    JSONObject objAd = _jsonobj.getJSONObject("ads");
                    String zUUID = UUID.randomUUID().toString();

                    Iterator<String> keys = objAd.keys();

                    while (keys.hasNext()) {
                        JSONObject objAD = objAd.getJSONObject(keys.next());
                        if (objAD.has(AREAIDX) && objAD.has(ORDER)) {
                            if (objAD.getInt(ORDER) == 1) {
                                _realzoneid = objAD.getString(AREAIDX);
                            }
                        }
                    }

                    keys = objAd.keys();

                    while (keys.hasNext()) {
                        JSONObject objAD = null;

                        objAD = objAd.getJSONObject(keys.next());

                        String adcode = objAD.has(ADCODE) ? objAD.getString(ADCODE) : "";
                        String pubid = objAD.has(PUBID) ? objAD.getString(PUBID) : "";
                        String passback = objAD.has(PASSBACK) ? objAD.getString(PASSBACK) : "";
                        String adtype = objAD.has(ADTYPE) ? objAD.getString(ADTYPE) : "";
                        String advidx = objAD.has(ADVIDX) ? objAD.getString(ADVIDX) : "";
                        String areaidx = objAD.has(AREAIDX) ? objAD.getString(AREAIDX) : "";
                        int weight = objAD.has(ADWEIGHT) ? objAD.getInt(ADWEIGHT) : 0;
                        int order = objAD.has(ORDER) ? objAD.getInt(ORDER) : 0;
                        String width = objAD.has(WIDTH) ? objAD.getString(WIDTH) : "";
                        String height = objAD.has(HEIGHT) ? objAD.getString(HEIGHT) : "";
                        String price = objAD.has(PRICE) ? objAD.getString(PRICE) : "";
                        String publishercode = objAD.has(PUBLISHERCODE) ? objAD.getString(PUBLISHERCODE) : "";
                        String mediacode = objAD.has(MEDIACODE) ? objAD.getString(MEDIACODE) : "";
                        String sectioncode = objAD.has(SECTIONCODE) ? objAD.getString(SECTIONCODE) : "";

                        AdEntry addInfo = new AdEntry("");
                        addInfo.setAdid(_adid);
                        addInfo.setZoneid(_zoneid);
                        addInfo.setCuid(_cuid);
                        addInfo.setUuid(zUUID);
                        addInfo.setWidth(width);
                        addInfo.setHeight(height);
                        addInfo.setAdcode(adcode);
                        addInfo.setPubid(pubid);
                        addInfo.setAdtype(adtype);
                        addInfo.setAdvidx(advidx);
                        addInfo.setAreaidx(areaidx);
                        addInfo.setOrder(order);
                        addInfo.setbSize(width + "x" + height);
                        addInfo.setPrice(price);
                        addInfo.setWeight(weight);
                        addInfo.setPublishercode(publishercode);
                        addInfo.setMediacode(mediacode);
                        addInfo.setSectioncode(sectioncode);
                        addInfo.setRealzoneid(_realzoneid);
                        addInfo.setPassback(passback);
                        addInfo.setCrossCall(true);
                        addInfo.setObhversion(_obhversion);

                        checkAdapter(adtype, addInfo, addList);

                        switch (adtype) {
                            case "ce56da00-1a18-11e9-9ed2-02c31b446301":
                            case "41350b05-4415-44b2-8e17-b5fe52d1bd6e":
                            // Cross-call entries are accepted only on this path; callAdNetwork
                            // hands them to CrossCallListener.
                            case "e2678be7-2fbf-11ec-8e02-021baddf8c08":
                                LogUtil.write_Log("", "Basic add List");
                                addList.add(addInfo);
                                break;
                        }
                    }
                    if (addList.size() < 1) {
                        LogUtil.write_Log("", "adList null");
                        throw new Exception("AdViewTask size 0");
                    }
                } catch (Exception e) {
                    isHouseAd = true;
                    isCancelled = true;
                }
                if (isCancelled) {
                    addList.clear();
                }

                if (!addList.isEmpty()) {
                    Collections.sort(addList, new AdEntry.CompareFPDesc());
                    addList = AdEntry.processNewAdList(addList);

                    LogUtil.write_Log("", "AdViewTask processNewAdList : " + addList.size());

                    for (AdEntry mAd : addList) {
                        LogUtil.write_Log("", "AdViewTask executeByData log : " + mAd.toString());
                    }
                }

                return addList;
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(addList -> {

                        if (isCancelled) {
                            cancel();
                        }
                        if (!addList.isEmpty()) {
                            try {
                                adList = addList;
                                mAdinfo = adList.get(nFailCount);
                                statusAdCall.put(mAdinfo.getUuid(), true);
                                callAdNetwork(mAdinfo.getAdtype(), mAdinfo);
                            } catch (Exception e) {
                                LogUtil.write_Log("", "AdViewTask executeByData onPostExecute Error : " + e.toString());
                                e.printStackTrace();
                            }
                        }

                        backgroundTask.dispose();
                    }, e -> {
                        LogUtil.write_Log("", "AdViewTask subscribe onError :" + e.toString());
                        isCancelled = true;
                        isHouseAd = true;
                        cancel();
                    });
        }


        /**
         * Fallback for a failed round, run only when isHouseAd is set. With no house image it
         * reports onFailedAd; otherwise it shows the image and reports a load named HouseAd.
         * nFailCount is reset either way. Any exception, such as undecodable house bytes, is
         * printed and swallowed.
         */
        protected void cancel() {
            if (isHouseAd) {
                try {
                    LogUtil.write_Log("", "Fail Load AD");
                    nFailCount = 0;

                    if (uHouseImg == null && bHouseImg == 0) {
                        if (AdViewListener != null) {
                            AdViewListener.onFailedAd();
                        }
                    } else {
                        LogUtil.write_Log("", "Fail Load AD");
                        if (isUnity) {
                            loadHouseAdInUnity();
                        } else {
                            loadHouseAd();
                        }

                        if (AdViewListener != null) {
                            AdViewListener.onLoadAd("HouseAd");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Empty here; a subclass may override it.
     */
    protected void loadClose() {
    }

    /**
     * null when the view was built from a context that is not an Activity.
     */
    public Activity getCurrentActivity() {
        return mActivity;
    }

    /**
     * The application context when built from an Activity, otherwise the context given; AdWeight
     * receives this.
     */
    public Context getCurrentContext() {
        return mContext;
    }

    /**
     * Returns true when more than numHours hours have passed since mTime in epoch milliseconds.
     * With numHours 1 and mTime two hours back, 7,200,000 exceeds 3,600,000 and the result is
     * true; exactly numHours gives false.
     */
    private boolean wasLoadTimeMoreThanNHoursAgo(long numHours, long mTime) {


        Date now = new Date();
        long dateDiff = now.getTime() - mTime;

        long numMilliSecondsPerHour = 3600000;
        return (dateDiff > (numMilliSecondsPerHour * numHours));
    }
}
