/*
 * Stand-in for the root class of the FNC ad-network adapter module (com.prilatec.adapter.fnc), an
 * outside module that can't be had here. The SDK asks it for its version (Reflection,
 * "getVersion") to learn that the module is present; of the module's adapters only the Tapjoy
 * offerwall one (offerwall.Tapjoy) stands in, so rows of the group's other networks fail at load
 * and the waterfall moves on.
 */
package com.prilatec.adapter.fnc;

public class Constant {
    public static final String VERSION = "1.0.0-standin";

    public static String getVersion() {
        return VERSION;
    }
}
