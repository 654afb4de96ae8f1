/*
 * Writes helper messages at debug level; a null message prints as "null".
 */
package ad.helper.openbidding;

import android.util.Log;

/** The open-bidding helper's logger. */
public class OBHLog {
    public static void write(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
