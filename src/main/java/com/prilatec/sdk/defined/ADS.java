/*
 * Holds three string-backed enums and one lookup. Each enum constant carries the lower-case name
 * that callers compare and send, read through getName(). For example, BaseReward keeps a
 * LOADSTATUS name in loadStatus and passes ADTYPE and LOGTYPE names to ConnectionUtil.send_Log.
 * getNetworkName turns a network adtype id from the ad server into a display name.
 */
package com.prilatec.sdk.defined;

/** Names the ad formats, event logs and load states go by (logs, reflection packages, states). */
public class ADS {
    /**
     * The string, not the constant, is what goes out: BaseReward sends TYPE_REWARD's name with
     * each of its logs, so changing a string changes what every log of that format carries.
     */
    public enum ADTYPE {
        TYPE_BANNER("banner"), TYPE_INTERSTITIAL("interstitial"), TYPE_REWARD("reward"),
        TYPE_REWARDINTERSTITIAL("rewardinterstitial"), TYPE_NATIVE("native"), TYPE_OFFERWALL("offerwall"),
        TYPE_APPOPEN("appopen");

        private final String name;

        ADTYPE(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * BaseReward.processCallResult counts only TYPE_LOAD's name as a load, so renaming "load"
     * would turn every cross-call load into a logged failure.
     */
    public enum LOGTYPE {
        TYPE_LOAD("load"), TYPE_FAIL("fail"), TYPE_NOSHOW("noshow"), TYPE_REQ("req"), TYPE_SHOW("show"),
        TYPE_CLICK("click"), TYPE_HOUSE("house"), TYPE_COMPLETE("complete"), TYPE_SKIP("skip");

        private final String name;

        LOGTYPE(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * loadStatus is compared with equals on these names, so the three strings must stay distinct.
     */
    public enum LOADSTATUS {
        IDLE("idle"), LOADING("loading"), LOADED("loaded");

        private final String name;

        LOADSTATUS(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** Display name of a network adtype id of the ad server; "Unknown" for other ids. */
    public static String getNetworkName(String adtype) {
        // A null id becomes the empty string, which matches no case and yields "Unknown" instead
        // of a NullPointerException from switching on null.
        switch (adtype == null ? "" : adtype) {
            case "ce56da00-1a18-11e9-9ed2-02c31b446301": return "AdMob";
            case "41350b05-4415-44b2-8e17-b5fe52d1bd6e": return "AdManager";
            // Two ids fall through to one name, so the mapping cannot be reversed from name to id.
            case "2d4833cf-330b-11e8-bbc3-02c31b446301":
            case "143e7311-4538-11e9-9e1d-02c31b446301": return "ADOP";
            case "ee5efa3b-6dd9-11ec-8e02-021baddf8c08": return "Atom";
            case "c7923801-a94e-11ea-8e02-021baddf8c08": return "AdPie";
            case "5e0ce4ec-57ec-4dbd-9703-dc330d027c40": return "AdFit";
            case "640ab9f2-d8b8-11eb-8e02-021baddf8c08": return "Pangle";
            case "b0745bea-6069-11eb-8e02-021baddf8c08": return "Fyber";
            case "6c470ac8-6069-11eb-8e02-021baddf8c08": return "Tapjoy";
            case "e0d7c94e-d391-11e9-9e1d-02c31b446301": return "AdColony";
            case "2e88609b-d916-11e9-9e1d-02c31b446301": return "UnityAds";
            case "b45c4d16-fa13-11e9-9e1d-02c31b446301": return "AppLovin";
            case "f32a2be4-476b-4ddb-85dc-27e98e81e111": return "InMobi";
            case "defa83bc-d2e0-11ea-8e02-021baddf8c08": return "IronSource";
            case "1e1947d2-eff2-11e9-9e1d-02c31b446301": return "Vungle";
            case "e2678be7-2fbf-11ec-8e02-021baddf8c08": return "CrossCall";
            default: return "Unknown";
        }
    }
}
