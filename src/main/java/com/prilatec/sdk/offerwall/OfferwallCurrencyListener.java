package com.prilatec.sdk.offerwall;

/** The user's virtual currency (BaseOfferwall.getCurrencyBalance, spendCurrency). */
public interface OfferwallCurrencyListener {
    void onGetCurrencyBalanceSuccess(String currencyName, int balance);

    void onGetCurrencyBalanceFail(String message);

    /** amount: what was spent. */
    void onSpendCurrencySuccess(String currencyName, int amount);

    void onSpendCurrencyFail(String message);
}
