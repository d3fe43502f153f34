/*
 * Holds the SDK's debug flag and opens its single private SharedPreferences file, which the SDK
 * and its tests read and write by key, such as max_point_millis.
 */
package s2.adapi.sdk.offerwall.impl;

import android.content.Context;
import android.content.SharedPreferences;

public class Constants {

    /**
     * Release build: requests go to the live host and debug logging stays off.
     */
    public static final boolean IS_DEBUG = false;

    private static final String PREFERENCES_NAME = "s2_offerwall";

    /**
     * The SDK's one private preferences file (app id, user names, consent, cached data).
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
