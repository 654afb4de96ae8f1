/*
 * Runs a reward-ad waterfall. load() parses the server's "ads" JSON on a background thread into
 * AdEntry candidates, keeps only those whose adapter package is present, sorts them, and then
 * hands the first pick to callAdNetwork on the main thread. callAdNetwork chooses an entry (by
 * weight on the first pass) and loads it through a concrete adapter class or a reflection-created
 * one, storing that adapter in a field. Adapter callbacks return through WaterfallRewardListener,
 * which forwards events to the app's RewardListener or, on failure, moves nFailCount to the next
 * list entry. show() and the lifecycle methods act only on adapter fields that an earlier load has
 * set.
 */
package com.prilatec.sdk.reward;

import android.app.Activity;
import android.content.Context;

import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.AdWeight;
import com.prilatec.sdk.ConnectionUtil;
import com.prilatec.sdk.CrossCallListener;
import com.prilatec.sdk.LogUtil;
import com.prilatec.sdk.Reflection;
import com.prilatec.sdk.ReflectionFactor;
import com.prilatec.sdk.arpm.ARPMLabel;
import com.prilatec.sdk.defined.ADS;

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

public class WaterFallReward {
	private Context mContext;
	private Activity mActivity;
	protected ARPMLabel mArpmLabel;
	/**
	 * Adapter fields stay null until callAdNetwork reaches their network; show(), onPause() and
	 * onResume() act only on the ones already created.
	 */
	private RewardGoogleAdMob AdnetworkGoogleAdMob = null;
	private RewardGoogleAdManager AdNetworkGoogleAdManager = null;
	private Reflection AdNetworkAdop = null;
	private Reflection AdNetworkAdopNew = null;
	private Reflection AdNetworkPangle = null;
	private Reflection AdNetworkFyber = null;
	private Reflection AdNetworkTapjoy = null;
	private Reflection AdNetworkAdpie = null;
	private Reflection AdNetworkAdColony = null;
	private Reflection AdNetworkUnityAds = null;
	private Reflection AdNetworkApplovin = null;
	private Reflection AdNetworkInMobi = null;
	private Reflection AdNetworkIronSource = null;
	private Reflection AdNetworkVungle = null;

	/**
	 * The owning reward object supplies the context, options and label info passed to adapters,
	 * and receives loadFailed calls and loadStatus updates.
	 */
	private BaseReward mReward = null;
	/**
	 * The candidate currently in play. WarTerFallTask, callAdNetwork and loadFailed reassign it,
	 * and every listener callback reports its zone id.
	 */
	protected AdEntry adinfo;
	private RewardListener listener;
	/**
	 * Index into adList of the candidate being tried. A value of 0 marks the first pass, where
	 * callAdNetwork picks by weight instead of by position.
	 */
	private int nFailCount = 0;
	/**
	 * The server response whose "ads" object WarTerFallTask parses.
	 */
	private JSONObject jObj;
	private CrossCallListener CrossCallListener = null;

	/**
	 * Captures the reward's app listener and cross-call listener once, here. It installs a
	 * WaterfallRewardListener as the reward's bridge listener, so adapter results reach this
	 * waterfall instead of going straight to the app.
	 */
	public WaterFallReward(BaseReward reward, JSONObject json){
		mReward = reward;
		this.jObj = json;
		mContext = reward.getContext();
		mActivity = reward.getCurrentActivity();
		adinfo = reward.adinfo;
		listener = reward.getRewardListener();
		mReward.mBridgeRewardListener = new WaterfallRewardListener();
		this.CrossCallListener = mReward.getCrossCallListener();
	}

	/**
	 * Returns at once, because parsing and the first network call happen asynchronously in
	 * WarTerFallTask. Only errors thrown while starting the task are caught here.
	 */
	public void load() {
		try {
			new WarTerFallTask(jObj, adinfo).execute();
		} catch (Exception e) {
			LogUtil.write_Log("", "Bidmad WaterFallReward load error : " + e.toString());
		}
	}

	/**
	 * Sends SHOW to the adapter whose network id is in mReward.nSuccesCode. It relies on
	 * callAdNetwork having already created that adapter field, and an id with no case does
	 * nothing.
	 */
	public void show() {
		switch(mReward.nSuccesCode) {
			case "143e7311-4538-11e9-9e1d-02c31b446301":
				AdNetworkAdop.run(ReflectionFactor.MethodName.SHOW.pop());
				break;
			case "ee5efa3b-6dd9-11ec-8e02-021baddf8c08":
				AdNetworkAdopNew.run(ReflectionFactor.MethodName.SHOW.pop());
				break;
			case "ce56da00-1a18-11e9-9ed2-02c31b446301":
				AdnetworkGoogleAdMob.Show();
				break;
			case "41350b05-4415-44b2-8e17-b5fe52d1bd6e":
				AdNetworkGoogleAdManager.Show();
				break;
			case "b45c4d16-fa13-11e9-9e1d-02c31b446301":
				AdNetworkApplovin.run(ReflectionFactor.MethodName.SHOW.pop());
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
			case "6c470ac8-6069-11eb-8e02-021baddf8c08":
				AdNetworkTapjoy.run(ReflectionFactor.MethodName.SHOW.pop());
				break;
			case "e0d7c94e-d391-11e9-9e1d-02c31b446301":
				AdNetworkAdColony.run(ReflectionFactor.MethodName.SHOW.pop());
				break;
			case "2e88609b-d916-11e9-9e1d-02c31b446301":
				AdNetworkUnityAds.run(ReflectionFactor.MethodName.SHOW.pop());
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

	/**
	 * Starts a load on one network. On the first pass (nFailCount 0) the passed id is ignored:
	 * AdWeight picks an entry, and that entry's weight order becomes the new index. Later passes
	 * load the adinfo that loadFailed chose, and first send a request log.
	 */
	private void callAdNetwork(String adNetwork) {
		LogUtil.write_Log("","callAdNetwork");
		if (nFailCount < 1) {
			AdWeight weight = new AdWeight(mActivity, adList, ADS.ADTYPE.TYPE_REWARD.getName());
			AdEntry weightEntry = weight.applyWeight(adinfo, 0);
			LogUtil.write_Log("AdWeight","getOrder : "+adinfo.getOrder());
			// When there is no weighted pick, the index jumps to the last entry, so the next
			// failure pushes nFailCount to adList.size(). With three entries, index 2 becomes 3
			// and the waterfall ends at once.
			if (weightEntry == null) {
				nFailCount = adList.size() - 1;
				adinfo = adList.get(nFailCount);
				mReward.loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName(), adinfo);
				return;
			}
			LogUtil.write_Log("AdWeight", "weightEntry getOrder : " + weightEntry.getOrder());
			// If the pick has weight order 1 in a list of three, one failure moves the load to
			// index 2, and a second failure ends the waterfall at 3.
			nFailCount = weightEntry.getWeightorder();
			adinfo = weightEntry;
			adNetwork = weightEntry.getAdtype();
		} else {
			ConnectionUtil.send_Log(mActivity, ADS.ADTYPE.TYPE_REWARD.getName(), ADS.LOGTYPE.TYPE_REQ.getName(), adinfo);
		}

		// Stays null for the two concrete adapters and for the cross-call case, so only
		// reflection-driven loads are checked for an immediate error below.
		Reflection.RunResult result= null;
		switch(adNetwork) {
			case "143e7311-4538-11e9-9e1d-02c31b446301":
				// Most reflection adapters are rebuilt on every attempt, replacing any earlier
				// instance. Each one is looked up in the same package set that checkAdapter
				// admitted its id under.
				AdNetworkAdop = new Reflection(ReflectionFactor.ClassName.ADOP.pop());

				AdNetworkAdop.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail("reward"));

				result = AdNetworkAdop.run(ReflectionFactor.MethodName.LOAD.pop(),mReward,adinfo, mReward.adOpt, mReward.labelInfo);
				break;
			case "ee5efa3b-6dd9-11ec-8e02-021baddf8c08":
				AdNetworkAdopNew = new Reflection(ReflectionFactor.ClassName.ATOM.pop());

				AdNetworkAdopNew.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail("reward"));

				result = AdNetworkAdopNew.run(ReflectionFactor.MethodName.LOAD.pop(),mReward,adinfo, mReward.adOpt, mReward.labelInfo);
				break;
			case "ce56da00-1a18-11e9-9ed2-02c31b446301":
				AdnetworkGoogleAdMob = new RewardGoogleAdMob();
				AdnetworkGoogleAdMob.loadReward(mReward,adinfo, mReward.adOpt, mReward.labelInfo);
				break;
			case "41350b05-4415-44b2-8e17-b5fe52d1bd6e":
				AdNetworkGoogleAdManager = new RewardGoogleAdManager();
				AdNetworkGoogleAdManager.loadReward(mReward,adinfo, mReward.adOpt, mReward.labelInfo);
				break;
			case "c7923801-a94e-11ea-8e02-021baddf8c08":
				AdNetworkAdpie = new Reflection(ReflectionFactor.ClassName.ADPIE.pop());

				AdNetworkAdpie.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail("reward"));

				result = AdNetworkAdpie.run(ReflectionFactor.MethodName.LOAD.pop(),mReward,adinfo, mReward.adOpt, mReward.labelInfo);
				break;

			case "640ab9f2-d8b8-11eb-8e02-021baddf8c08":
				AdNetworkPangle = new Reflection(ReflectionFactor.ClassName.PANGLE.pop());

				AdNetworkPangle.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail("reward"));

				result = AdNetworkPangle.run(ReflectionFactor.MethodName.LOAD.pop(),mReward,adinfo, mReward.adOpt, mReward.labelInfo);
				break;
			case "b45c4d16-fa13-11e9-9e1d-02c31b446301":
				// This adapter is reused if it already exists, so one instance survives repeated
				// waterfall runs; setAll is still applied on every attempt.
				if (AdNetworkApplovin == null) {
					AdNetworkApplovin = new Reflection(ReflectionFactor.ClassName.APPLOVIN.pop());
				}

				AdNetworkApplovin.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail("reward"));

				result = AdNetworkApplovin.run(ReflectionFactor.MethodName.LOAD.pop(), mReward, adinfo, mReward.adOpt, mReward.labelInfo);
				break;
			case "b0745bea-6069-11eb-8e02-021baddf8c08":
				if (AdNetworkFyber == null) {
					AdNetworkFyber = new Reflection(ReflectionFactor.ClassName.FYBER.pop());
				}

				AdNetworkFyber.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail("reward"));

				result = AdNetworkFyber.run(ReflectionFactor.MethodName.LOAD.pop(), mReward, adinfo, mReward.adOpt, mReward.labelInfo);
				break;
			case "6c470ac8-6069-11eb-8e02-021baddf8c08":
				AdNetworkTapjoy = new Reflection(ReflectionFactor.ClassName.TAPJOY.pop());

				AdNetworkTapjoy.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail("reward"));

				result = AdNetworkTapjoy.run(ReflectionFactor.MethodName.LOAD.pop(),mReward,adinfo, mReward.adOpt, mReward.labelInfo);
				break;
			case "e0d7c94e-d391-11e9-9e1d-02c31b446301":
				AdNetworkAdColony = new Reflection(ReflectionFactor.ClassName.ADCOLONY.pop());

				AdNetworkAdColony.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail("reward"));

				result = AdNetworkAdColony.run(ReflectionFactor.MethodName.LOAD.pop(),mReward,adinfo, mReward.adOpt, mReward.labelInfo);
				break;
			case "2e88609b-d916-11e9-9e1d-02c31b446301":
				if (AdNetworkUnityAds == null) {
					AdNetworkUnityAds = new Reflection(ReflectionFactor.ClassName.UNITYADS.pop());
				}

				AdNetworkUnityAds.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail("reward"));

				result = AdNetworkUnityAds.run(ReflectionFactor.MethodName.LOAD.pop(), mReward, adinfo, mReward.adOpt, mReward.labelInfo);
				break;
			case "f32a2be4-476b-4ddb-85dc-27e98e81e111":
				AdNetworkInMobi = new Reflection(ReflectionFactor.ClassName.INMOBI.pop());

				AdNetworkInMobi.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail("reward"));

				result = AdNetworkInMobi.run(ReflectionFactor.MethodName.LOAD.pop(),mReward,adinfo, mReward.adOpt, mReward.labelInfo);
				break;
			case "defa83bc-d2e0-11ea-8e02-021baddf8c08":
				AdNetworkIronSource = new Reflection(ReflectionFactor.ClassName.IRONSOURCE.pop());

				AdNetworkIronSource.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail("reward"));

				result = AdNetworkIronSource.run(ReflectionFactor.MethodName.LOAD.pop(),mReward,adinfo, mReward.adOpt, mReward.labelInfo);
				break;
			case "1e1947d2-eff2-11e9-9e1d-02c31b446301":
				AdNetworkVungle = new Reflection(ReflectionFactor.ClassName.VUNGLE.pop());

				AdNetworkVungle.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail("reward"));

				result = AdNetworkVungle.run(ReflectionFactor.MethodName.LOAD.pop(),mReward,adinfo, mReward.adOpt, mReward.labelInfo);
				break;
			// A cross-call entry goes to CrossCallListener if one was supplied. Without one it is
			// treated as an immediate failure, so the waterfall moves on.
			case "e2678be7-2fbf-11ec-8e02-021baddf8c08":
				if (CrossCallListener == null) {
					mReward.loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName(), adinfo);
				} else {
					CrossCallListener.onCalled(adinfo);
				}
				break;
			default:
				// Admitted ids with no adapter here (2d4833cf, 5e0ce4ec) fail instead of hanging.
				mReward.loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName(), adinfo);
				break;
		}
		// An error result from the reflective load counts as a load failure and advances the
		// waterfall, the same way an adapter's failure callback would.
		if (result != null) {
			if (result.isError()) {
				LogUtil.write_Log("","Reflection callNetwork Error");
				mReward.loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName(), adinfo);
			}
		}
	}

	// Adds the entry to the list for each installed adapter package that supports its network.
	private void checkAdapter(String adNetwork, AdEntry adinfo ,List<AdEntry> adlist) {
		// adtype only records whether the id belongs to a package's supported set; the numbers are
		// not used beyond the switches below.
		int adtype = -1;
		try {
			// Asking the package's constant class for its version detects whether the FC adapter
			// package is present. An error result or a missing class jumps to the catch and skips
			// this package.
			Reflection adopFcA = new Reflection(ReflectionFactor.ClassName.CONSTANT.pop());
			adopFcA.setAll(ReflectionFactor.PackageName.FC_ADAPTER.addDetail(null));

			Reflection.RunResult adopResult = adopFcA.run(ReflectionFactor.MethodName.GETVERSION.pop());
			if (adopResult != null){
				if(adopResult.isError()){
					throw new Exception("Dettach FcAdapter");
				}
			}
			switch (adNetwork) {

				case "2e88609b-d916-11e9-9e1d-02c31b446301":
					adtype = 1;
					break;
				case "e0d7c94e-d391-11e9-9e1d-02c31b446301":
					adtype = 0;
					break;
				case "1e1947d2-eff2-11e9-9e1d-02c31b446301":
					adtype = 5;
					break;
				case "b45c4d16-fa13-11e9-9e1d-02c31b446301":
					adtype = 2;
					break;
				case "f32a2be4-476b-4ddb-85dc-27e98e81e111":
					adtype = 3;
					break;
				case "defa83bc-d2e0-11ea-8e02-021baddf8c08":
					adtype = 4;
					break;
				default:
					break;
			}
			switch (adtype) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					LogUtil.write_Log("","FcAdapter add List");
					adlist.add(adinfo);
					break;
			}
		} catch (Exception e) {
			e.getMessage();
			LogUtil.write_Log("","Dettach FcAdapter");
		} catch (NoClassDefFoundError e) {
			e.getMessage();
			LogUtil.write_Log("","Dettach FcAdapter NoClassDefFoundError!");
		}
		// The FNC package is probed on its own, so a missing FC package does not stop this check.
		// The two id sets do not overlap, so an entry is added at most once by this method.
		try {
			Reflection adopFncA = new Reflection(ReflectionFactor.ClassName.CONSTANT.pop());
			adopFncA.setAll(ReflectionFactor.PackageName.FNC_ADAPTER.addDetail(null));

			Reflection.RunResult adopFncResult = adopFncA.run(ReflectionFactor.MethodName.GETVERSION.pop());
			if (adopFncResult != null) {
				if(adopFncResult.isError()) {
					throw new Exception("Dettach FncAdapter");
				}
			}
			switch (adNetwork) {
				case "ee5efa3b-6dd9-11ec-8e02-021baddf8c08":
					adtype = 1;
					break;
				case "2d4833cf-330b-11e8-bbc3-02c31b446301":
					adtype = 2;
					break;
				case "c7923801-a94e-11ea-8e02-021baddf8c08":
					adtype = 3;
					break;
				case "b0745bea-6069-11eb-8e02-021baddf8c08":
					adtype = 6;
					break;
				case "6c470ac8-6069-11eb-8e02-021baddf8c08":
					adtype = 7;
					break;
				case "640ab9f2-d8b8-11eb-8e02-021baddf8c08":
					adtype = 5;
					break;
				case "143e7311-4538-11e9-9e1d-02c31b446301":
					adtype = 0;
					break;
				case "5e0ce4ec-57ec-4dbd-9703-dc330d027c40":
					adtype = 4;
					break;
				default:
					// The reset keeps a value matched in the FC block from carrying over into this
					// block's switch.
					adtype = -1;
					break;
			}

			switch (adtype) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					LogUtil.write_Log("","FncAdapter add List");
					adlist.add(adinfo);
					break;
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
	 * Forwards lifecycle calls only to adapters already created, and only when an Activity was
	 * available at construction. The destroying adapters are spared while an ad is loaded, so it
	 * can still be shown after onResume.
	 */
	public void onPause() {
		if(mActivity != null) {
			if (AdNetworkGoogleAdManager != null) {
				AdNetworkGoogleAdManager.onPause();
			}
			if (AdNetworkGoogleAdManager != null && !mReward.isLoaded()) {
				AdNetworkGoogleAdManager.onDestroy();
			}
			if(AdNetworkFyber != null && !mReward.isLoaded()){
				AdNetworkFyber.run(ReflectionFactor.MethodName.ONDESTROY.pop());
			}
			if(AdNetworkAdop != null) {
				AdNetworkAdop.run(ReflectionFactor.MethodName.ONPAUSE.pop());
			}
			if(AdNetworkAdColony != null) {
				AdNetworkAdColony.run(ReflectionFactor.MethodName.ONPAUSE.pop());
			}
			if(AdNetworkIronSource != null){
				AdNetworkIronSource.run(ReflectionFactor.MethodName.ONPAUSE.pop());
			}
			if(AdNetworkTapjoy != null){
				AdNetworkTapjoy.run(ReflectionFactor.MethodName.ONSTOP.pop());
			}
		}
	}

	public void onResume() {
		if(mActivity != null) {
			if (AdNetworkGoogleAdManager != null) {
				AdNetworkGoogleAdManager.onResume();
			}
			if(AdNetworkAdop != null) {
				AdNetworkAdop.run(ReflectionFactor.MethodName.ONRESUME.pop());
			}
			if(AdNetworkAdColony != null) {
				AdNetworkAdColony.run(ReflectionFactor.MethodName.ONRESUME.pop());
			}
			if(AdNetworkIronSource != null){
				AdNetworkIronSource.run(ReflectionFactor.MethodName.ONRESUME.pop());
			}
			if(AdNetworkTapjoy != null) {
				AdNetworkTapjoy.run(ReflectionFactor.MethodName.ONSTART.pop());
			}
		}
	}

	/**
	 * Receives adapter callbacks through mReward's bridge listener. Every event is reported with
	 * the zone id of the current adinfo, not the adEntry argument.
	 */
	class WaterfallRewardListener implements BridgeRewardListener {

		public void loadAd(AdEntry adEntry) {
			// Only the first successful load marks the reward LOADED and sends the load log; the
			// app callback still fires on every load.
			if(!mReward.isLoaded()) {
				mReward.loadStatus = ADS.LOADSTATUS.LOADED.getName();
				ConnectionUtil.send_Log(mReward.getContext(), ADS.ADTYPE.TYPE_REWARD.getName(), ADS.LOGTYPE.TYPE_LOAD.getName(), adinfo);
			}
			if (listener != null) {
				listener.onLoadAd(adinfo.getZoneid());
			}
		}

		public void showAd()   {
			if (listener != null) {
				listener.onShowAd(adinfo.getZoneid());
			}
		}

		public void loadCompleted() {
			if (listener != null) {
				listener.onCompleteAd(adinfo.getZoneid());
			}
		}

		public void loadOpened() {
			if (listener != null) {
				listener.onOpenAd(adinfo.getZoneid());
			}
		}

		public void loadClosed()  {
			if (listener != null) {
				listener.onCloseAd(adinfo.getZoneid());
			}
		}

		public void loadClicked() {
			if (listener != null) {
				listener.onClickAd(adinfo.getZoneid());
			}
		}

		public void loadSkipped()   {
			if (listener != null) {
				listener.onSkippedAd(adinfo.getZoneid());
			}
		}

		/**
		 * Moves on to the next candidate. Once the index passes the end, it resets to 0, so a
		 * later load() starts with a weighted pick again; it then logs a no-show, returns the
		 * reward to IDLE and tells the app.
		 */
		public void loadFailed(String error, AdEntry adEntry)   {
			nFailCount++;

			// For a list of size 2 at index 1, the increment gives 2, so the else branch ends the
			// waterfall.
			if (nFailCount < adList.size()) {
				adinfo = adList.get(nFailCount);
				callAdNetwork(adinfo.getAdtype());
			}else{
				nFailCount = 0;
				ConnectionUtil.send_Log(mActivity, ADS.ADTYPE.TYPE_REWARD.getName(), ADS.LOGTYPE.TYPE_NOSHOW.getName(), adinfo);
				mReward.loadStatus = ADS.LOADSTATUS.IDLE.getName();
				if (listener != null) {
					listener.onFailedAd(adinfo.getZoneid());
				}
			}
		}
	}

	/**
	 * Set only on the main thread by WarTerFallTask's subscriber. It is null until the first parse
	 * finishes, so callAdNetwork and loadFailed depend on that having happened.
	 */
	protected List<AdEntry> adList;
	/**
	 * Parses the server's ad list off the main thread, then starts the first network call on the
	 * main thread. isHouseAd and isCancelled both mark a failed parse, which cancel() reports to
	 * mReward.
	 */
	private class WarTerFallTask {
		private JSONObject _jsonObj;
		private boolean isHouseAd = false;
		private boolean isCancelled = false;
		private String _zoneid = "";
		private String _adid = "";
		private String _cuid = "";
		private String _realzoneid = "";
		private String _obhversion = "";

		static final String ADUNITID = "ad_unit_id";
		static final String PUBID = "pubid";
		static final String ADTYPE = "adtype";
		static final String HEIGHT = "height";
		static final String WIDTH = "width";
		static final String ADCODE = "adcode";
		static final String AREAIDX = "areaidx";
		static final String ADVIDX = "advidx";
		static final String ADWEIGHT = "adweight";
		static final String ORDER= "order";
		static final String PRICE = "adv_price";
		static final String REGION = "region";
		static final String PASSBACK = "passback";
		Disposable backgroundTask;

		/**
		 * Copies only the identifying fields of the starting entry; every parsed candidate
		 * inherits them.
		 */
		public WarTerFallTask(JSONObject jsonObj, AdEntry adInfo) {
			_jsonObj = jsonObj;
			_zoneid = adInfo.getZoneid();
			_adid = adInfo.getAdid();
			_cuid = adInfo.getCuid();
			_obhversion = adInfo.getObhversion();
		}

		protected void execute() {
			backgroundTask = Observable
					.fromCallable(()-> {
						AdEntry adEntry = null;

						List<AdEntry> adList = new ArrayList<AdEntry>();

						// One id shared by all candidates of this run.
						String areaid = UUID.randomUUID().toString();

						try {
							JSONObject jArray = _jsonObj.getJSONObject("ads");
							Iterator<String> keys;
							keys = jArray.keys();

							// The area of the entry with order 1 becomes the real zone id.
							while (keys.hasNext()) {
								// If several entries have order 1, the last one the iterator
								// reaches wins; if none does, _realzoneid stays empty.
								JSONObject jsonParam = jArray.getJSONObject(keys.next());
								if (jsonParam.has(AREAIDX) && jsonParam.has(ORDER) && jsonParam.getInt(ORDER) == 1) {
									_realzoneid = jsonParam.getString(AREAIDX);
								}
							}

							keys = jArray.keys();

							// The second pass builds one AdEntry per key, and any missing field
							// keeps its empty or zero default.
							while (keys.hasNext()) {
								String adCode = "";
								String pubId = "";
								String areaIdx = "";
								String advidx = "";
								String passback = "";
								String adtype = "";
								int order = 0;
								int adweight = 0;
								String width = "";
								String height = "";
								String adv_price = "";
								String region = "";

								JSONObject jsonParam = jArray.getJSONObject(keys.next());
								if (jsonParam.has(ADCODE)) {
									adCode = jsonParam.getString(ADCODE);
								}

								if (jsonParam.has(PUBID)) {
									pubId = jsonParam.getString(PUBID);
								}

								if (jsonParam.has(PASSBACK)) {
									passback = jsonParam.getString(PASSBACK);
								}

								if (jsonParam.has(ADTYPE)) {
									adtype = jsonParam.getString(ADTYPE);
								}

								if (jsonParam.has(ADVIDX)) {
									advidx = jsonParam.getString(ADVIDX);
								}

								if (jsonParam.has(AREAIDX)) {
									areaIdx = jsonParam.getString(AREAIDX);
								}

								if (jsonParam.has(ADWEIGHT)) {
									adweight = jsonParam.getInt(ADWEIGHT);
								}

								if (jsonParam.has(ORDER)) {
									order = jsonParam.getInt(ORDER);
								}

								if (jsonParam.has(WIDTH)) {
									width = jsonParam.getString(WIDTH);
								}

								if (jsonParam.has(HEIGHT)) {
									height = jsonParam.getString(HEIGHT);
								}

								if (jsonParam.has(PRICE)) {
									adv_price = jsonParam.getString(PRICE);
								}

								if (jsonParam.has(REGION)) {
									region = jsonParam.getString(REGION);
								}

								adEntry = new AdEntry("");
								adEntry.setAdid(_adid);
								adEntry.setUuid(areaid);
								adEntry.setZoneid(_zoneid);
								adEntry.setCuid(_cuid);
								adEntry.setWidth(width);
								adEntry.setHeight(height);
								adEntry.setAdcode(adCode);
								adEntry.setPubid(pubId);
								adEntry.setAdtype(adtype);
								adEntry.setAdvidx(advidx);
								adEntry.setAreaidx(areaIdx);
								adEntry.setWeight(adweight);
								adEntry.setOrder(order);
								adEntry.setPrice(adv_price);
								adEntry.setRegion(region);
								adEntry.setRealzoneid(_realzoneid);
								adEntry.setPassback(passback);
								adEntry.setCrossCall(true);
								adEntry.setObhversion(_obhversion);

								// Admits the entry only if an installed adapter package supports
								// its network. The switch below admits the ids that need no
								// package check.
								checkAdapter(adtype,adEntry, adList);

								switch (adtype) {
									case "ce56da00-1a18-11e9-9ed2-02c31b446301":
									case "41350b05-4415-44b2-8e17-b5fe52d1bd6e":
									case "e2678be7-2fbf-11ec-8e02-021baddf8c08":
										adList.add(adEntry);
										LogUtil.write_Log("","Basic add List in");
										break;
									default:
										break;
								}
							}
							// When no candidate is usable, the thrown exception sends the run down
							// the failure path in the catch below.
							if (adList.size() < 1) {
								LogUtil.write_Log("","adList null");
								throw new Exception("WarTerFallTask size 0");
							}

						} catch (Exception e) {
							isHouseAd = true;
							isCancelled = true;
							e.printStackTrace();
						}

						// Any error, even one after some entries were added, discards the whole
						// list.
						if (isCancelled) {
							adList.clear();
						}

						if (!adList.isEmpty()) {
							// The list is sorted by AdEntry.CompareFPDesc and then reshaped by
							// processNewAdList. This final order is what the nFailCount index
							// walks.
							Collections.sort(adList,new AdEntry.CompareFPDesc());
							adList = AdEntry.processNewAdList(adList);
							LogUtil.write_Log("", "WaterFallRewardTask processNewAdList : " + adList.size());

							for (AdEntry item : adList) {
								LogUtil.write_Log("", "BaseReward execute log : " + item.toString());
							}
						}
						return adList;
					})
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(adlist -> {
						// A failed parse reports failure through cancel(); the empty list then
						// skips the network call.
						if (isCancelled) {
							cancel();
						}
						if (!adlist.isEmpty()) {
							try {
								adList = adlist;
								LogUtil.write_Log("", "onPostExecute adList size : " + adList.size());
								// nFailCount is normally 0 here, so callAdNetwork takes the
								// weighted first pass. The id read below then only feeds the log.
								adinfo = adList.get(nFailCount);
								String strAdNetwork = adinfo.getAdtype();
								LogUtil.write_Log(strAdNetwork, "Adcode : " + (adinfo != null ? adinfo.getAdcode() : adinfo));
								callAdNetwork(strAdNetwork);
							} catch (Exception e) {
								LogUtil.write_Log("", "WaterFallRewardTask onPostExecute Error");
								e.printStackTrace();
							}
						}
						// Ends the subscription after its single result.
						backgroundTask.dispose();
					},throwable -> {
						LogUtil.write_Log("", "WaterFallRewardTask subscribe onError : "+throwable.toString());
						isCancelled = true;
						isHouseAd = true;
						cancel();
					});
		}

		/**
		 * Reports a load failure with no entry, and does nothing unless isHouseAd was set.
		 */
		protected void cancel() {
			if(isHouseAd) {
				try {
					LogUtil.write_Log("", "Fail Load AD");
					mReward.loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName(), null);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}
}
