package com.prilatec.sdk;

/**
 * Names that Reflection resolves adapter modules by: a class is found at
 * {@code PackageName.X.addDetail(format) + "." + ClassName.Y.pop()}, e.g.
 * {@code com.prilatec.adapter.fnc.offerwall.Tapjoy}; each group's {@code Constant} sits at the
 * group's root package.
 */
public class ReflectionFactor {
    public enum ClassName {
        ADOP("Adop"), ADOPEX("AdopEx"), ATOM("Atom"), ADPIE("AdPie"), ADFIT("AdFit"), PANGLE("Pangle"),
        FYBER("Fyber"), TAPJOY("Tapjoy"), ADCOLONY("AdColony"), UNITYADS("UnityAds"), APPLOVIN("AppLovin"),
        INMOBI("InMobi"), IRONSOURCE("IronSource"), VUNGLE("Vungle"), CONSTANT("Constant");

        private final String name;

        ClassName(String name) {
            this.name = name;
        }

        public String pop() {
            return name;
        }
    }

    public enum MethodName {
        LOAD("load"), SHOW("show"), GETVERSION("getVersion"), ONPAUSE("onPause"), ONRESUME("onResume"),
        ONDESTROY("onDestroy"), ONSTART("onStart"), ONSTOP("onStop");

        private final String name;

        MethodName(String name) {
            this.name = name;
        }

        public String pop() {
            return name;
        }
    }

    /** The adapter groups: FC (AdColony, Unity Ads, AppLovin, ...) and FNC (ADOP, AdPie, Pangle, ...). */
    public enum PackageName {
        FC_ADAPTER("com.prilatec.adapter.fc"), FNC_ADAPTER("com.prilatec.adapter.fnc");

        private final String root;

        PackageName(String root) {
            this.root = root;
        }

        /** The format's package in this group ("adview", "reward", ...); null gives the group root. */
        public String addDetail(String detail) {
            return detail == null || detail.isEmpty() ? root : root + "." + detail;
        }
    }
}
