/*
 * Stand-in for the Tapjoy offerwall adapter of the FNC adapter module (and the Tapjoy service
 * behind it), which can't be had here. BaseOfferwall reaches it by reflection: initSDK, load,
 * show, getCurrency, spendCurrency. It answers through the offerwall's public methods, posted to
 * the main thread as the real SDK does:
 * - initSDK connects when the row's adcode (the Tapjoy SDK key) is non-blank, else fails;
 * - load fills the placement once connected; show shows it, then the user closes it;
 * - each user (the entry's CUID) has an in-memory virtual-currency balance that earn() raises
 *   (the user finishing an offer) and spendCurrency lowers; spending more than it holds fails.
 */
package com.prilatec.adapter.fnc.offerwall;

import android.os.Handler;
import android.os.Looper;

import com.prilatec.sdk.AdEntry;
import com.prilatec.sdk.AdOption;
import com.prilatec.sdk.arpm.model.ARPMEntry;
import com.prilatec.sdk.defined.ADS;
import com.prilatec.sdk.offerwall.BaseOfferwall;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Tapjoy {
    /** user id -> balance, and the name of the currency the user earned */
    private static final Map<String, Integer> BALANCES = new ConcurrentHashMap<>();
    private static final Map<String, String> CURRENCIES = new ConcurrentHashMap<>();
    /** The SDK key the process is connected with (Tapjoy connects once per process). */
    private static volatile String connectedKey;

    private final Handler main = new Handler(Looper.getMainLooper());
    private BaseOfferwall owner;
    private String userId = "";
    private boolean contentReady;

    /** Stand-in only: the user with this id finished an offer worth amount of currency. */
    public static void earn(String userId, String currency, int amount) {
        synchronized (BALANCES) {
            CURRENCIES.put(userId, currency);
            BALANCES.merge(userId, amount, Integer::sum);
        }
    }

    public void initSDK(BaseOfferwall owner, AdEntry entry) {
        this.owner = owner;
        userId = entry.getCuid();
        String key = entry.getAdcode().trim();
        if (key.isEmpty()) {
            main.post(() -> owner.initSDKFail("Tapjoy connect failed: no SDK key"));
            return;
        }
        connectedKey = key;
        main.post(owner::initSDKSuccess);
    }

    public void load(BaseOfferwall owner, AdEntry entry, AdOption adOpt, ARPMEntry labelInfo) {
        this.owner = owner;
        userId = entry.getCuid();
        if (connectedKey == null || entry.getAdcode().trim().isEmpty()) {
            main.post(() -> owner.loadFailed(ADS.LOGTYPE.TYPE_FAIL.getName()));
            return;
        }
        main.post(() -> {
            contentReady = true;
            owner.nSuccesCode = entry.getAdtype();
            owner.loadAd();
        });
    }

    public void show() {
        if (owner == null || !contentReady) {
            return;
        }
        contentReady = false;
        final BaseOfferwall o = owner;
        main.post(o::showAd);
        main.post(o::loadClose);
    }

    public void getCurrency(BaseOfferwall owner) {
        if (connectedKey == null) {
            main.post(() -> owner.onGetCurrencyBalanceFail("Tapjoy not connected"));
            return;
        }
        final String name = CURRENCIES.getOrDefault(userId, "");
        final int balance = BALANCES.getOrDefault(userId, 0);
        main.post(() -> owner.onGetCurrencyBalanceSuccess(name, balance));
    }

    public void spendCurrency(BaseOfferwall owner, int amount) {
        if (connectedKey == null) {
            main.post(() -> owner.onSpendCurrencyFail("Tapjoy not connected"));
            return;
        }
        final String name = CURRENCIES.getOrDefault(userId, "");
        synchronized (BALANCES) {
            int balance = BALANCES.getOrDefault(userId, 0);
            if (amount <= 0 || amount > balance) {
                main.post(() -> owner.onSpendCurrencyFail("Cannot spend " + amount + " " + name + ": balance is " + balance));
                return;
            }
            BALANCES.put(userId, balance - amount);
        }
        main.post(() -> owner.onSpendCurrencySuccess(name, amount));
    }
}
