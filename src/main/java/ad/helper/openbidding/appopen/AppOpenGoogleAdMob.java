/*
 * Loads one app-open ad per call and keeps it for a later Show, reporting load results and screen
 * events to the owning BaseAppOpen. loadAppOpen records the owner and clears any earlier ad, so
 * Show does nothing until the next load succeeds. On fill, the ad gets its full-screen callback
 * before the owner hears of the fill through loadAd. The owner's isShowingAd is set by Show and
 * cleared on dismissal or on a failed show; dismissal also calls the owner's loadClose.
 */
package ad.helper.openbidding.appopen;

import ad.helper.openbidding.OBHLog;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.AdOption;
import com.prilatec.sdk.defined.ADS;

/**
 * The open-bidding helper's own app-open adapter for Google AdMob, used for its AdMob and
 * cross-call entries: loads the entry's ad unit (adcode), sets the owner's nSuccesCode to the
 * entry's adtype on fill, and keeps the owner's isShowingAd true while the ad is on screen.
 */
public class AppOpenGoogleAdMob {
    private BaseAppOpen mOwner;
    private AppOpenAd mAppOpenAd;

    public void loadAppOpen(final BaseAppOpen owner, final AdEntry entry, AdOption adOpt) {
        mOwner = owner;
        // Clearing the earlier ad here means a failed reload leaves nothing for Show to display.
        mAppOpenAd = null;
        adOpt.applyToGoogle(false);
        AppOpenAd.load(owner.getCurrentActivity(), entry.getAdcode(), new AdRequest.Builder().build(), adOpt.getOrientation(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                mAppOpenAd = ad;
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        owner.showAd();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        owner.isShowingAd = false;
                        owner.loadClose();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError error) {
                        owner.isShowingAd = false;
                        OBHLog.write("AppOpenGoogleAdMob", "show failed : " + error.getMessage());
                    }
                });
                // nSuccesCode is set before loadAd, so the owner can already read which entry
                // filled while it handles the load.
                owner.nSuccesCode = entry.getAdtype();
                owner.loadAd();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                OBHLog.write("AppOpenGoogleAdMob", "onAdFailedToLoad " + error.getCode() + " : " + error.getMessage());
                // After a load failure mAppOpenAd stays null, so a later Show call does nothing.
                owner.loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName());
            }
        });
    }

    public void Show() {
        if (mAppOpenAd != null) {
            // The flag goes up before show(), so it is already true when
            // onAdShowedFullScreenContent calls owner.showAd.
            mOwner.isShowingAd = true;
            mAppOpenAd.show(mOwner.getCurrentActivity());
        }
    }
}
