package ad.helper.openbidding;

/** Facts about the open-bidding helper itself. */
public class Constant {
    private static final String SDK_VERSION = "1.0.0";

    /** The helper's version, sent with its requests and logs as obhversion. */
    public static String getSDKVersion() {
        return SDK_VERSION;
    }
}
