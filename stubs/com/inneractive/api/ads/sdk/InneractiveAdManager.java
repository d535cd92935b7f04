// Stand-in for the Inneractive SDK's ad manager, written from its callers.
package com.inneractive.api.ads.sdk;

import android.content.Context;

public class InneractiveAdManager {
    private static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }

    public static void destroy() {
        initialized = false;
    }
}
