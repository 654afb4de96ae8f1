/*
 * Runs an interstitial ad waterfall inside a layout. load() first reads the advertising ID on a
 * background thread, then builds a request URL and fetches a JSON ad list. The list keeps only
 * entries whose adapter package answers a reflective probe, is sorted, and its head is passed to
 * callAdNetwork. loadAd, loadFailed, showAd and loadClose are the public entry points for
 * outcomes, and loadFailed walks adList by index until it runs out. loadStatus moves IDLE →
 * LOADING → LOADED → IDLE and decides whether load() fetches again; nFailCount is the shared
 * cursor into adList. executeDataTask parses a supplied JSON object instead of fetching.
 */
package com.prilatec.sdk.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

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
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class BaseInterstitial extends BaseAdLayout {

	/**
	 * Task started by AdidTask for the URL path; executeDataTask builds its own local task
	 * instead.
	 */
	private InterstitialTask mInterstitialTask;
	/**
	 * Concrete adapters are created fresh by callAdNetwork on each attempt of their type and later
	 * used by show(); they stay null until that type has been tried.
	 */
	private InterstitialGoogleAdMob AdNetworkGoogleAdMob = null;
	private InterstitialGoogleAdManager AdNetworkGoogleAdManager = null;
	/**
	 * Reflection handles, one per type code, set in callAdNetwork and later run with SHOW by
	 * show().
	 */
	private Reflection AdNetworkAdop =null;
	private Reflection AdNetworkAdpie =null;
	private Reflection AdNetworkPangle =null;
	private Reflection AdNetworkFyber =null;
	private Reflection AdNetworkTapjoy =null;
	private Reflection AdNetworkAdColony =null;
	private Reflection AdNetworkUnity =null;
	private Reflection AdNetworkApplovin =null;
	private Reflection AdNetworkInMobi =null;
	private Reflection AdNetworkIronSource =null;
	private Reflection AdNetworkVungle =null;

	/**
	 * Entry currently being tried. The waterfall replaces it as it advances, and every send_Log
	 * call reports against it.
	 */
	protected AdEntry mAdinfo;
	protected String directNo;
	/**
	 * Filtered, sorted list from the last response; nFailCount indexes into it.
	 */
	protected List<AdEntry> adList;
	/**
	 * Options passed to every adapter load; the direct flag records whether load() or start()
	 * began the request.
	 */
	protected AdOption adOpt = new AdOption();

	private InterstitialListener InterstitialListener = null;
	public ARPMLabel mArpmLabel;
	protected ARPMEntry labelInfo;
	private DeviceInfo info;
	/**
	 * Works as the position of the current entry in adList, not a plain tally: callAdNetwork
	 * overwrites it with the weighted entry's order, loadFailed increments it to move on, and it
	 * returns to 0 once the list is exhausted.
	 */
	private int nFailCount = 0;

	/**
	 * Type code that show() dispatches on. This class only ever writes "-1", which matches no
	 * case, so show() is a no-op until the public field is given a loaded network's code.
	 */
	public String nSuccesCode = "-1";
	private String _FillRate = "";
	/**
	 * Set only by the Activity constructor; the deprecated Context constructors leave it null, and
	 * it is what AdWeight receives.
	 */
	private Activity mActivity;
	private CrossCallListener CrossCallListener = null;
	/**
	 * Holds the name string of an ADS.LOADSTATUS value, so every check compares names with equals.
	 */
	private String loadStatus = ADS.LOADSTATUS.IDLE.getName();

	public BaseInterstitial(Activity activity) {
		// The view is built on the application context, while the activity itself is kept for
		// getCurrentActivity and AdWeight.
		super(activity.getApplicationContext());
		mActivity = activity;
		initUI();
	}
	@Deprecated
	public BaseInterstitial(Context context) {
		super(context);
		initUI();
	}

	@Deprecated
	public BaseInterstitial(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI();
	}

	@Deprecated
	public BaseInterstitial(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initUI();
	}

	/**
	 * Must run before setCUID, load() or start(), because all of them dereference mAdinfo.
	 */
	public void setAdInfo(String zoneID) {
		mAdinfo = new AdEntry(zoneID);
		directNo = mAdinfo.getDirectNo();
	}

	public void setCUID(String cuID){
		// Only affects the current entry. The fetch task copies the cuid when it is constructed,
		// so call this before load() for it to reach the fetched entries.
		mAdinfo.setCuid(cuID);
	}

	/**
	* @param isChildDirected 설정
	*/
	public void setChildDirected(boolean isChildDirected) {
		adOpt.setChildDirected(isChildDirected);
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

	public void setMute(boolean mute) {
		adOpt.setMute(mute);
	}

	/**
	* @param crossCallListener 설정
	*/
	public void setCrossCallListener(CrossCallListener crossCallListener) {
		CrossCallListener = crossCallListener;
	}

	/**
	 * Collects device info, whose country AdidTask later puts into the request URL, and starts
	 * ARPMLabel's own ADID task. Exceptions are only logged and leave info unset.
	 */
	protected void initUI() {
		try
		{
			info = new DeviceInfo(getContext());
			info.getDeviceInfo();

			new ARPMLabel.AdidTask(this).execute();
		}
		catch (Exception e)
		{
			LogUtil.write_Log("", "Bidmad BaseInterstitial initUI error : " + e.toString());
		}
	}

	/**
	 * Only an IDLE status starts a fetch. A repeat call while LOADING does nothing, and a call
	 * after LOADED just re-fires loadAd so the listener hears onLoadAd again without a new
	 * request.
	 */
	public void load() {
		try
		{
			// Marks the non-direct request; start() sets the same flag to true and is otherwise
			// identical.
			adOpt.setDirect(false);

			if(loadStatus.equals(ADS.LOADSTATUS.IDLE.getName()))
			{
				loadStatus = ADS.LOADSTATUS.LOADING.getName();
				new AdidTask(this).execute();
			}
			else if(isLoaded())
			{
				// Because the status is already LOADED, loadAd skips its load log here and only
				// notifies.
				loadAd();
			}
		}
		catch (Exception e)
		{
			LogUtil.write_Log("", "Bidmad BaseInterstitial load error : " + e.toString());
		}
	}

	/**
	 * @deprecated Please use load()
	 */
	@Deprecated
	public void start() {
		try
		{
			adOpt.setDirect(true);

			if(loadStatus.equals(ADS.LOADSTATUS.IDLE.getName()))
			{
				loadStatus = ADS.LOADSTATUS.LOADING.getName();
				new AdidTask(this).execute();
			}
			else if(isLoaded())
			{
				loadAd();
			}
		}
		catch (Exception e)
		{
			LogUtil.write_Log("", "Bidmad BaseInterstitial start error : " + e.toString());
		}
	}

	/**
	 * Dispatches on nSuccesCode to the adapter created for that code by callAdNetwork, using the
	 * same codes as callAdNetwork. An unmatched code, including "-1", does nothing. The cross-call
	 * code has no case here.
	 */
	public void show() {
		_FillRate = "";
		switch (nSuccesCode) {
			case "ce56da00-1a18-11e9-9ed2-02c31b446301":
				AdNetworkGoogleAdMob.Show();
				break;
			case "41350b05-4415-44b2-8e17-b5fe52d1bd6e":
				AdNetworkGoogleAdManager.Show();
				break;
			case "2d4833cf-330b-11e8-bbc3-02c31b446301":
				AdNetworkAdop.run(ReflectionFactor.MethodName.SHOW.pop());
				break;
			case "c7923801-a94e-11ea-8e02-021baddf8c08":
				AdNetworkAdpie.run(ReflectionFactor.MethodName.SHOW.pop());
				break;
			case "640ab9f2-d8b8-11eb-8e02-021baddf8c08":
				AdNetworkPangle.run(ReflectionFactor.MethodName.SHOW.pop());
				break;
			case "b0745bea-6069-11eb-8e02-021baddf8c08":
				AdNetworkFyber.run(ReflectionFactor.MethodName.SHOW.pop());
				break;
			case "e0d7c94e-d391-11e9-9e1d-02c31b446301":
				AdNetworkAdColony.run(ReflectionFactor.MethodName.SHOW.pop());
				break;
			case "2e88609b-d916-11e9-9e1d-02c31b446301":
				AdNetworkUnity.run(ReflectionFactor.MethodName.SHOW.pop());
				break;
			case "b45c4d16-fa13-11e9-9e1d-02c31b446301":
				AdNetworkApplovin.run(ReflectionFactor.MethodName.SHOW.pop());
				break;
			case "6c470ac8-6069-11eb-8e02-021baddf8c08":
				AdNetworkTapjoy.run(ReflectionFactor.MethodName.SHOW.pop());
				break;
			case "f32a2be4-476b-4ddb-85dc-27e98e81e111":
				AdNetworkInMobi.run(ReflectionFactor.MethodName.SHOW.pop());
				break;
			case "defa83bc-d2e0-11ea-8e02-021baddf8c08":
				AdNetworkIronSource.run(ReflectionFactor.MethodName.SHOW.pop());
				break;
			case "1e1947d2-eff2-11e9-9e1d-02c31b446301":
				AdNetworkVungle.run(ReflectionFactor.MethodName.SHOW.pop());
				break;
		}
	}

	public boolean isLoaded()
	{
		if(loadStatus.equals(ADS.LOADSTATUS.LOADED.getName()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	* @param interstitialListener 설정
	*/
	public void setInterstitialListener(InterstitialListener interstitialListener) {
		InterstitialListener = interstitialListener;
	}

	/**
	 * The first call after a fetch flips the status to LOADED and sends one load log. Later calls
	 * only notify the listener again.
	 */
	public void loadAd() {
		_FillRate = "";

		if(!isLoaded())
		{
			loadStatus = ADS.LOADSTATUS.LOADED.getName();
			
			ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_INTERSTITIAL.getName(), ADS.LOGTYPE.TYPE_LOAD.getName(), mAdinfo);
		}
		if(InterstitialListener != null) {
			InterstitialListener.onLoadAd();
		}
	}

	/**
	 * Returns the status to IDLE so the next load() fetches a fresh list, and clears nSuccesCode
	 * so show() cannot replay the finished ad.
	 */
	public void showAd() {
		loadStatus = ADS.LOADSTATUS.IDLE.getName();
		nSuccesCode = "-1";
		
		ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_INTERSTITIAL.getName(), ADS.LOGTYPE.TYPE_SHOW.getName(), mAdinfo);
		
		if(InterstitialListener != null) {
			InterstitialListener.onShowAd();
		}
	}

	/**
	 * Advances the waterfall. It logs errorcallback for the failing entry, then tries
	 * adList[nFailCount]. For example, with 3 entries a failure at index 0 moves to index 1, while
	 * a failure at index 2 makes the cursor 3, which is not below 3. The status then becomes IDLE,
	 * a no-show log is sent, and onFailedAd fires.
	 */
	public void loadFailed(String errorcallback) {
		nFailCount++;
		removeAllViews();
		LogUtil.write_Log("bidmad",mAdinfo.toString());
		ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_INTERSTITIAL.getName(), errorcallback, mAdinfo);

		// nFailCount is at least 1 here, so callAdNetwork skips weighting and logs a request for
		// this exact entry.
		if(nFailCount < adList.size()){
			mAdinfo = adList.get(nFailCount);
			callAdNetwork(mAdinfo.getAdtype());
		}else{
			loadStatus = ADS.LOADSTATUS.IDLE.getName();
			ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_INTERSTITIAL.getName(), ADS.LOGTYPE.TYPE_NOSHOW.getName(), mAdinfo);
			if(InterstitialListener != null) {
				InterstitialListener.onFailedAd();
			}

			// Resets the cursor so a later waterfall starts from the head again.
			nFailCount = 0;
		}
	}

	public void loadClose() {
		if(InterstitialListener != null) {
			InterstitialListener.onCloseAd();
		}
	}

	/**
	 * On the first attempt (cursor 0) AdWeight chooses the entry, and the cursor jumps to that
	 * entry's weight order, so later failures resume after it. Later attempts use mAdinfo as
	 * loadFailed set it. The matching adapter is then built and given this layout, the entry, the
	 * options and labelInfo. An unknown type code starts nothing and reports nothing.
	 */
	private void callAdNetwork(String adtype) {
		if (nFailCount < 1) {
			AdWeight adweight = new AdWeight(mActivity, adList, ADS.ADTYPE.TYPE_INTERSTITIAL.getName());

			AdEntry weightAd = adweight.applyWeight(mAdinfo, 0);
			LogUtil.write_Log("AdWeight", "getOrder : " + mAdinfo.getOrder());
			if (weightAd == null) {
				// Parks the cursor on the last index so loadFailed's increment ends the waterfall
				// at once. For example, size 4 gives cursor 3, loadFailed makes it 4, 4 < 4 is
				// false, and onFailedAd fires.
				nFailCount = adList.size() - 1;
				mAdinfo = adList.get(nFailCount);
				loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName());

				return;
			}
			LogUtil.write_Log("AdWeight", "weightEntry getOrder : " + weightAd.getOrder());
			nFailCount = weightAd.getWeightorder();
			mAdinfo = weightAd;
			adtype = weightAd.getAdtype();
		} else {
			// Retries after a failure send a request log that the weighted first attempt does not
			// send.
			ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_INTERSTITIAL.getName(), ADS.LOGTYPE.TYPE_REQ.getName(), mAdinfo);
		}

		// Stays null for the two concrete adapters and for the cross-call path, so only reflective
		// loads reach the error check below.
		Reflection.RunResult reflectionResult = null;
		switch (adtype)
		{
			case "ce56da00-1a18-11e9-9ed2-02c31b446301":
				AdNetworkGoogleAdMob = new InterstitialGoogleAdMob();
				AdNetworkGoogleAdMob.loadInterstitial(this, mAdinfo, adOpt, labelInfo);
				break;

			case "41350b05-4415-44b2-8e17-b5fe52d1bd6e":
				AdNetworkGoogleAdManager = new InterstitialGoogleAdManager();
				AdNetworkGoogleAdManager.loadInterstitial(this, mAdinfo, adOpt, labelInfo);
				break;

			case "2d4833cf-330b-11e8-bbc3-02c31b446301":
				AdNetworkAdop = new Reflection(ReflectionFactor.ClassName.ADOP.pop());
				// Each type code uses either the FNC_ADAPTER or the FC_ADAPTER package. This must
				// match the package checkAdapter probed for that same code, or entries pass the
				// filter but fail to load.
				AdNetworkAdop.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail(ADS.ADTYPE.TYPE_INTERSTITIAL.getName()));
				reflectionResult = AdNetworkAdop.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, adOpt, labelInfo);
				break;
			case "c7923801-a94e-11ea-8e02-021baddf8c08":
				AdNetworkAdpie = new Reflection(ReflectionFactor.ClassName.ADPIE.pop());
				AdNetworkAdpie.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail(ADS.ADTYPE.TYPE_INTERSTITIAL.getName()));
				reflectionResult = AdNetworkAdpie.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, adOpt, labelInfo);
				break;
			case "640ab9f2-d8b8-11eb-8e02-021baddf8c08":
				AdNetworkPangle = new Reflection(ReflectionFactor.ClassName.PANGLE.pop());
				AdNetworkPangle.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail(ADS.ADTYPE.TYPE_INTERSTITIAL.getName()));
				reflectionResult = AdNetworkPangle.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, adOpt, labelInfo);
				break;
			case "b0745bea-6069-11eb-8e02-021baddf8c08":
				AdNetworkFyber = new Reflection(ReflectionFactor.ClassName.FYBER.pop());
				AdNetworkFyber.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail(ADS.ADTYPE.TYPE_INTERSTITIAL.getName()));
				reflectionResult = AdNetworkFyber.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, adOpt, labelInfo);
				break;
			case "e0d7c94e-d391-11e9-9e1d-02c31b446301":
				AdNetworkAdColony = new Reflection(ReflectionFactor.ClassName.ADCOLONY.pop());
				AdNetworkAdColony.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail(ADS.ADTYPE.TYPE_INTERSTITIAL.getName()));
				reflectionResult = AdNetworkAdColony.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, adOpt, labelInfo);
				break;

			case "2e88609b-d916-11e9-9e1d-02c31b446301":
				AdNetworkUnity = new Reflection(ReflectionFactor.ClassName.UNITYADS.pop());
				AdNetworkUnity.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail(ADS.ADTYPE.TYPE_INTERSTITIAL.getName()));
				reflectionResult = AdNetworkUnity.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, adOpt, labelInfo);
				break;
			case "b45c4d16-fa13-11e9-9e1d-02c31b446301":
				AdNetworkApplovin = new Reflection(ReflectionFactor.ClassName.APPLOVIN.pop());
				AdNetworkApplovin.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail(ADS.ADTYPE.TYPE_INTERSTITIAL.getName()));
				reflectionResult = AdNetworkApplovin.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, adOpt, labelInfo);
				break;
			case "6c470ac8-6069-11eb-8e02-021baddf8c08":
				AdNetworkTapjoy = new Reflection(ReflectionFactor.ClassName.TAPJOY.pop());
				AdNetworkTapjoy.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail(ADS.ADTYPE.TYPE_INTERSTITIAL.getName()));
				reflectionResult = AdNetworkTapjoy.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, adOpt, labelInfo);
				break;

			case "f32a2be4-476b-4ddb-85dc-27e98e81e111":
				AdNetworkInMobi = new Reflection(ReflectionFactor.ClassName.INMOBI.pop());
				AdNetworkInMobi.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail(ADS.ADTYPE.TYPE_INTERSTITIAL.getName()));
				reflectionResult = AdNetworkInMobi.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, adOpt, labelInfo);
				break;
			case "defa83bc-d2e0-11ea-8e02-021baddf8c08":
				AdNetworkIronSource = new Reflection(ReflectionFactor.ClassName.IRONSOURCE.pop());
				AdNetworkIronSource.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail(ADS.ADTYPE.TYPE_INTERSTITIAL.getName()));
				reflectionResult = AdNetworkIronSource.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, adOpt, labelInfo);
				break;
			case "1e1947d2-eff2-11e9-9e1d-02c31b446301":
				AdNetworkVungle = new Reflection(ReflectionFactor.ClassName.VUNGLE.pop());
				AdNetworkVungle.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail(ADS.ADTYPE.TYPE_INTERSTITIAL.getName()));
				reflectionResult = AdNetworkVungle.run(ReflectionFactor.MethodName.LOAD.pop(), this, mAdinfo, adOpt, labelInfo);
				break;
			case "e2678be7-2fbf-11ec-8e02-021baddf8c08":
				// Hands the entry to the cross-call listener instead of an adapter, so
				// setCrossCallListener must have been called before a list with this code loads.
				CrossCallListener.onCalled(mAdinfo);
				break;
			default:
				break;
		}
		// An error result from the reflective LOAD call is treated like any load failure, so the
		// waterfall moves to the next entry.
		if (reflectionResult != null && reflectionResult.isError()) {
            LogUtil.write_Log("", "Reflection callNetwork Error");
            loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName());
        }
	}

	/**
	 * Appends adinfo to the given list only when the adapter constant class in that code's package
	 * returns a version through reflection. The two probes are independent, and each type code
	 * belongs to only one of them, so an entry is added at most once. Error results, exceptions
	 * and NoClassDefFoundError are logged and swallowed, which silently drops entries for absent
	 * packages.
	 */
	private void checkAdapter(Context context, String adType, AdEntry adinfo, List<AdEntry> adList) {
		try {
			Reflection reflection = new Reflection(ReflectionFactor.ClassName.CONSTANT.pop());
			reflection.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail(null));
			Reflection.RunResult reflectionResult = reflection.run(ReflectionFactor.MethodName.GETVERSION.pop());
			if (reflectionResult != null && reflectionResult.isError()) {
				throw new Exception("Dettach FcAdapter");
			}
			// The numbers only test membership: every non-negative value reaches the same add
			// below, and -1 skips it.
			final int currType;
			switch (adType) {
				case "b45c4d16-fa13-11e9-9e1d-02c31b446301":
					currType = 1;
					break;
				case "defa83bc-d2e0-11ea-8e02-021baddf8c08":
					currType = 4;
					break;
				case "2e88609b-d916-11e9-9e1d-02c31b446301":
					currType = 2;
					break;
				case "f32a2be4-476b-4ddb-85dc-27e98e81e111":
					currType = 3;
					break;
				case "e0d7c94e-d391-11e9-9e1d-02c31b446301":
					currType = 0;
					break;
				case "1e1947d2-eff2-11e9-9e1d-02c31b446301":
					currType = 5;
					break;
				default:
					currType = -1;
					break;
			}
			switch (currType) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					// Adds to the list passed in, which shadows the adList field, so the field is
					// untouched until the task's result is delivered.
					adList.add(adinfo);
					LogUtil.write_Log("", "FcAdapter add List");
					break;
			}
		} catch (Exception e) {
			LogUtil.write_Log("", "Dettach FcAdapter");
			e.getMessage();
		} catch (NoClassDefFoundError e) {
			LogUtil.write_Log("", "Dettach FcAdapter NoClassDefFoundError!");
			e.getMessage();
		}

		try {
			Reflection reflection = new Reflection(ReflectionFactor.ClassName.CONSTANT.pop());
			reflection.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail(null));
			Reflection.RunResult reflectionResult = reflection.run(ReflectionFactor.MethodName.GETVERSION.pop());
			if (reflectionResult != null && reflectionResult.isError()) {
				throw new Exception("Dettach FncAdapter");
			}
			final int currType;
			switch (adType) {
				case "2d4833cf-330b-11e8-bbc3-02c31b446301":
					currType = 0;
					break;
				case "c7923801-a94e-11ea-8e02-021baddf8c08":
					currType = 1;
					break;
				case "640ab9f2-d8b8-11eb-8e02-021baddf8c08":
					currType = 2;
					break;
				case "b0745bea-6069-11eb-8e02-021baddf8c08":
					currType = 3;
					break;
				case "6c470ac8-6069-11eb-8e02-021baddf8c08":
					currType = 4;
					break;
				default:
					currType = -1;
					break;
			}
			switch (currType) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					adList.add(adinfo);
					LogUtil.write_Log("", "FncAdapter add List");
					break;
			}
		} catch (Exception e) {
			LogUtil.write_Log("", "Dettach FncAdapter");
			e.getMessage();
		} catch (NoClassDefFoundError e) {
			LogUtil.write_Log("", "Dettach FncAdapter NoClassDefFoundError");
			e.getMessage();
		}
	}

	/**
	* 교차호출시 사용됩니다.
	*/
	public void executeDataTask(AdEntry adinfo, JSONObject jsonObject){
		// Cross-call entry point. It rebuilds mAdinfo from the zone id, copies the ids across and
		// parses the given JSON with no network fetch. It does not change loadStatus; nFailCount is
		// reset, so the list is entered at its head.
		setAdInfo(adinfo.getZoneid());
		nFailCount = 0;

		mAdinfo.setAdid(adinfo.getAdid());
		mAdinfo.setCuid(adinfo.getCuid());
		mAdinfo.setObhversion(adinfo.getObhversion());

		InterstitialTask task = new InterstitialTask(mAdinfo, jsonObject);
		task.executeByData();
	}

	/**
	 * Any result other than the load type name is treated as failure and passed on as the log type
	 * for loadFailed.
	 */
	public void processCallResult(String rst, AdEntry adinfo){
		if(ADS.LOGTYPE.TYPE_LOAD.getName().equals(rst)){
			loadAd();
		}
		else{
			loadFailed(rst);
		}
	}

	public Activity getCurrentActivity() {
		return mActivity;
	}


	/**
	 * Turns an ad response into a waterfall list on an IO thread, then starts it on the main
	 * thread. The url constructor serves AdidTask, and the JSON constructor serves
	 * executeDataTask.
	 */
	private class InterstitialTask
	{
    	static final String PUBID = "pubid";
    	static final String ADWEIGHT = "adweight";
		static final String ORDER = "order";
        final static String ADUNITID = "ad_unit_id";
    	static final String ADCODE = "adcode";
    	static final String ADTYPE = "adtype";
    	static final String ADVIDX = "advidx";
    	static final String AREAIDX = "areaidx";
		static final String PRICE = "adv_price";
		static final String WIDTH = "width";
		static final String HEIGHT = "height";
		static final String PASSBACK = "passback";

		private Context mContext;
		private String _url;
		private String _zoneid = "";
		/**
		 * areaidx of the response entry whose order is 1, stamped onto every entry; it stays empty
		 * if no entry has order 1.
		 */
		private String _realzoneid = "";
		private String _adid = "";
		private String _cuid = "";
		private String _obhversion = "";
		private JSONObject _jsonobj;
		/**
		 * Both are set together on any failure. cancel() reports failure only when isHouseAd is
		 * set, and isCancelled empties the result.
		 */
		private boolean isHouseAd = false;
		private boolean isCancelled = false;

        Disposable backgroundTask;

		public InterstitialTask(String url, AdEntry adinfo) {
			mContext = getContext();
			_url = url;
			_zoneid = adinfo.getZoneid();
			_adid = adinfo.getAdid();
			_cuid = adinfo.getCuid();
		}

		public InterstitialTask(AdEntry adinfo, JSONObject jsonobj){
			mContext = getContext();
			_jsonobj = jsonobj;
			_zoneid = adinfo.getZoneid();
			_adid = adinfo.getAdid();
			_cuid = adinfo.getCuid();
			_obhversion = adinfo.getObhversion();
		}

        protected void execute() {
            // The callable runs on an IO thread yet writes mArpmLabel and labelInfo on the outer
            // layout, which callAdNetwork later reads on the main thread.
            backgroundTask = Observable.fromCallable(() -> {
                List<AdEntry> newAdEntryList = new ArrayList<>();
                try {
                    JSONObject jsonObj = null;
					jsonObj = ConnectionUtil.getJSONFromUrl(_url);
					LogUtil.write_Log("", "AD_URL : " + _url);
					if (jsonObj == null) {
						isHouseAd = true;
						throw new Exception("InterstitialTask jsonObj null");
					}
					if (!jsonObj.getString("command").equals("ok")) {
						isHouseAd = true;
						throw new Exception("InterstitialTask Not the ok command");
					}

					mArpmLabel = new ARPMLabel();
					labelInfo = mArpmLabel.labelInfoParsing(jsonObj);

					JSONObject entity = jsonObj.getJSONObject("ads");

					// One id is shared by every entry built from this response.
					String uuid = UUID.randomUUID().toString();

					// First pass over the ads only finds the order 1 entry, so the second pass can
					// stamp its areaidx on every entry. If several qualify, the last one iterated
					// wins.
					Iterator<String> adsIter = entity.keys();
					while (adsIter.hasNext()) {
						JSONObject first = entity.getJSONObject(adsIter.next());
						if (first.has("areaidx") && first.has("order") && first.getInt("order") == 1) {
							_realzoneid = first.getString("areaidx");
						}
					}

					adsIter = entity.keys();
					while (adsIter.hasNext()) {
						JSONObject item = entity.getJSONObject(adsIter.next());

                        // Missing keys default to "" or 0 rather than throwing, but a present key
                        // of the wrong type still throws and fails the whole response.
                        String adCode = item.has(ADCODE) ? item.getString(ADCODE) : "";
            			String pubid = item.has(PUBID) ? item.getString(PUBID) : "";
          				String passBack = item.has(PASSBACK) ? item.getString(PASSBACK) : "";
                        String itemType = item.has(ADTYPE) ? item.getString(ADTYPE) : "";
                        String advIdx = item.has(ADVIDX) ? item.getString(ADVIDX) : "";
                        String areaIdx = item.has(AREAIDX) ? item.getString(AREAIDX) : "";
                        int adWeight = item.has(ADWEIGHT) ? item.getInt(ADWEIGHT) : 0;
                        int itemOrder = item.has(ORDER) ? item.getInt(ORDER) : 0;

						String width = item.has(WIDTH) ? item.getString(WIDTH) : "";
						String height = item.has(HEIGHT) ? item.getString(HEIGHT) : "";
						String price = item.has(PRICE) ? item.getString(PRICE) : "";

                        AdEntry newAdEntry = new AdEntry("");
                        newAdEntry.setAdid(_adid);
                        newAdEntry.setZoneid(_zoneid);
                        newAdEntry.setCuid(_cuid);
                        newAdEntry.setUuid(uuid);
						newAdEntry.setWidth(width);
						newAdEntry.setHeight(height);
            			newAdEntry.setAdcode(adCode);
            			newAdEntry.setPubid(pubid);
                        newAdEntry.setAdtype(itemType);
                        newAdEntry.setAdvidx(advIdx);
                        newAdEntry.setAreaidx(areaIdx);
                        newAdEntry.setWeight(adWeight);
                        newAdEntry.setOrder(itemOrder);
						newAdEntry.setPrice(price);
						newAdEntry.setRealzoneid(_realzoneid);

						// Reflection-loaded types enter the list only if their adapter package is
						// present.
						checkAdapter(mContext, itemType, newAdEntry, newAdEntryList);	// Adapter 탑재 여부 판단

						// The two concrete adapter types are always added, since they are linked
						// directly and need no probe.
						switch (itemType) {
                        	case "ce56da00-1a18-11e9-9ed2-02c31b446301":
							case "41350b05-4415-44b2-8e17-b5fe52d1bd6e":
                        		newAdEntryList.add(newAdEntry);
                        		LogUtil.write_Log("", "Basic add List");
                        		break;
                        }
                    }

                    // An empty list counts as a failed response, so cancel() reports it.
                    if (newAdEntryList.size() < 1) {
						LogUtil.write_Log("", "adList null");
						isHouseAd = true;
						throw new Exception("InterstitialTask size 0");
                    }
	            } catch (Exception e) {
					isHouseAd = true;
					isCancelled = true;
				}

				// Drops any entries built before an exception, so a half-parsed response never
				// starts a waterfall.
				if (isCancelled) {
					newAdEntryList.clear();
				}

				if (!newAdEntryList.isEmpty()) {
					// CompareFPDesc and processNewAdList together fix the final order that the
					// cursor walks.
					Collections.sort(newAdEntryList, new AdEntry.CompareFPDesc());
					newAdEntryList = AdEntry.processNewAdList(newAdEntryList);
					for (AdEntry item : newAdEntryList) {
						LogUtil.write_Log("", "BaseInterstitial execute log : " + item.toString());
					}
				}
				return newAdEntryList;
			})
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
						// cancel() reports the failure; the result is empty in this case, so no
						// waterfall starts.
						if (isCancelled) {
							cancel();
						}

						if (!result.isEmpty()) {
							try {
								adList = result;
								// AdidTask reset nFailCount to 0 before starting this task, so
								// this takes the head of the list, and callAdNetwork then applies
								// weighting.
								mAdinfo = adList.get(nFailCount);
								removeAllViews();

								callAdNetwork(mAdinfo.getAdtype());
							} catch (Exception e) {
								LogUtil.write_Log("", "InterstitialTask onPostExecute Error");
								e.printStackTrace();
								isHouseAd = true;
								cancel();
							}
						}
						// Releases the subscription once the list has been handed off.
						backgroundTask.dispose();
					}, error -> {
						LogUtil.write_Log("", "InterstitialTask subscribe onError : " + error.toString());
						isCancelled = true;
						isHouseAd = true;
						cancel();
					});
        }

		/**
		 * Same as execute() but reads _jsonobj, marks entries as cross-call with the given
		 * obhversion, and also admits the cross-call type code so it can route to the
		 * CrossCallListener.
		 */
		protected void executeByData() {
            backgroundTask = Observable.fromCallable(() -> {
                List<AdEntry> newAdEntryList = new ArrayList<>();
                try {
					if (_jsonobj == null) {
						throw new Exception("InterstitialTask jsonObj null");
					}
					if(!_jsonobj.getString("command").equals("ok")){
						throw new Exception("InterstitialTask Not the ok command");
					}

					mArpmLabel = new ARPMLabel();
					labelInfo = mArpmLabel.labelInfoParsing(_jsonobj);

					JSONObject entity = _jsonobj.getJSONObject("ads");

					String uuid = UUID.randomUUID().toString();

					Iterator<String> adsIter = entity.keys();
					while (adsIter.hasNext()) {
						JSONObject first = entity.getJSONObject(adsIter.next());
						if (first.has("areaidx") && first.has("order") && first.getInt("order") == 1) {
							_realzoneid = first.getString("areaidx");
						}
					}

					adsIter = entity.keys();
					while (adsIter.hasNext()) {
						JSONObject item = entity.getJSONObject(adsIter.next());

                        String adCode = item.has(ADCODE) ? item.getString(ADCODE) : "";
            			String pubid = item.has(PUBID) ? item.getString(PUBID) : "";
          				String passBack = item.has(PASSBACK) ? item.getString(PASSBACK) : "";
                        String itemType = item.has(ADTYPE) ? item.getString(ADTYPE) : "";
                        String advIdx = item.has(ADVIDX) ? item.getString(ADVIDX) : "";
                        String areaIdx = item.has(AREAIDX) ? item.getString(AREAIDX) : "";
                        int adWeight = item.has(ADWEIGHT) ? item.getInt(ADWEIGHT) : 0;
                        int itemOrder = item.has(ORDER) ? item.getInt(ORDER) : 0;

						String width = item.has(WIDTH) ? item.getString(WIDTH) : "";
						String height = item.has(HEIGHT) ? item.getString(HEIGHT) : "";
						String price = item.has(PRICE) ? item.getString(PRICE) : "";

                        AdEntry newAdEntry = new AdEntry("");
                        newAdEntry.setAdid(_adid);
                        newAdEntry.setZoneid(_zoneid);
                        newAdEntry.setCuid(_cuid);
                        newAdEntry.setUuid(uuid);
						newAdEntry.setWidth(width);
						newAdEntry.setHeight(height);
            			newAdEntry.setAdcode(adCode);
            			newAdEntry.setPubid(pubid);
                        newAdEntry.setAdtype(itemType);
                        newAdEntry.setAdvidx(advIdx);
                        newAdEntry.setAreaidx(areaIdx);
                        newAdEntry.setWeight(adWeight);
                        newAdEntry.setOrder(itemOrder);
						newAdEntry.setPrice(price);
						newAdEntry.setRealzoneid(_realzoneid);
						newAdEntry.setCrossCall(true);
						newAdEntry.setObhversion(_obhversion);

						checkAdapter(mContext, itemType, newAdEntry, newAdEntryList);	// Adapter 탑재 여부 판단

						switch (itemType) {
                            case "ce56da00-1a18-11e9-9ed2-02c31b446301":
							case "41350b05-4415-44b2-8e17-b5fe52d1bd6e":
							case "e2678be7-2fbf-11ec-8e02-021baddf8c08":
                                newAdEntryList.add(newAdEntry);
                                LogUtil.write_Log("", "Basic add List");
                                break;
                        }
                    }

					if (newAdEntryList.size() < 1) {
						LogUtil.write_Log("", "adList null");
						throw new Exception("InterstitialTask size 0");
                    }
	            } catch (Exception e) {
					// The early throws above set no flags themselves; this catch sets both for
					// every failure path.
					isHouseAd = true;
					isCancelled = true;
				}

				if (isCancelled) {
					newAdEntryList.clear();
				}

				if (!newAdEntryList.isEmpty()) {
					Collections.sort(newAdEntryList, new AdEntry.CompareFPDesc());
					newAdEntryList = AdEntry.processNewAdList(newAdEntryList);
					LogUtil.write_Log("", "BaseInterstitial processNewAdList : " + newAdEntryList.size());
					for (AdEntry item : newAdEntryList) {
						LogUtil.write_Log("", "BaseInterstitial executeByData log : " + item.toString());
					}
				}
				return newAdEntryList;
			})
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
						if (isCancelled) {
							cancel();
						}

						if (!result.isEmpty()) {
							try {
								adList = result;
								mAdinfo = adList.get(nFailCount);
								removeAllViews();

								callAdNetwork(mAdinfo.getAdtype());
							} catch (Exception e) {
								LogUtil.write_Log("", "InterstitialTask onPostExecute Error");
								e.printStackTrace();
								isHouseAd = true;
								cancel();
							}
						}
						backgroundTask.dispose();
					}, error -> {
						LogUtil.write_Log("", "InterstitialTask subscribe onError : " + error.toString());
						isCancelled = true;
						isHouseAd = true;
						cancel();
					});
        }

		/**
		 * Sends a FAIL log, returns the status to IDLE so load() can try again, and fires
		 * onFailedAd. It does nothing unless isHouseAd was set.
		 */
		protected void cancel() {
			if (isHouseAd) {
				try {
					LogUtil.write_Log("", "Fail Load AD");
					ConnectionUtil.send_Log(getContext(), ADS.ADTYPE.TYPE_INTERSTITIAL.getName(), ADS.LOGTYPE.TYPE_FAIL.getName(), mAdinfo);
					loadStatus = ADS.LOADSTATUS.IDLE.getName();
					if (InterstitialListener != null) {
						InterstitialListener.onFailedAd();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    }

    /**
     * Reads the advertising ID on an IO thread, falling back to an empty string on error. On the
     * main thread it stores the ID, resets the cursor and nSuccesCode, builds the request URL from
     * the entry and upper-cased country, and starts the fetch.
     */
    private class AdidTask {
        final Object layout;
        Disposable backgroundTask;

        public AdidTask(Object layout) {
            this.layout = layout;
        }

        protected void execute() {
            backgroundTask = Observable.fromCallable(() -> {
                String adId = "";
                try {
                    adId = Common.getADID(getContext());
                } catch (Exception e) {
                    LogUtil.write_Log("", "ARPMLabel Adid Check Fail : " + e.getMessage());
                }
                return adId;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
						mAdinfo.setAdid(result);
						// Resetting here makes each fresh load() start the waterfall from the head
						// of the new list.
						nFailCount = 0;
						nSuccesCode = "-1";
						// Keeps the task in a field, unlike executeDataTask, whose task is a
						// local.
						mInterstitialTask = new InterstitialTask(ConnectionUtil.makeUrl(mAdinfo, info.getCountry().toUpperCase()), mAdinfo);
						mInterstitialTask.execute();
						backgroundTask.dispose();
					}, error -> {
						LogUtil.write_Log("", "AdidLogApiTask subscribe onError : " + error.toString());
						loadStatus = ADS.LOADSTATUS.IDLE.getName();
						if (InterstitialListener != null) {
							InterstitialListener.onFailedAd();
						}
					});
        }
    }

}
