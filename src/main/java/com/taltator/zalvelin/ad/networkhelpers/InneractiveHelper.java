/*
 * Reference-counts users of the Inneractive ad manager; every initialize call needs one matching
 * destroy call.
 */
package com.taltator.zalvelin.ad.networkhelpers;

import android.app.Activity;

import com.inneractive.api.ads.sdk.InneractiveAdManager;

/**
 * Shares the Inneractive ad manager between the adapters: it is set up by the first and torn down
 * when the last one unloads.
 */
public class InneractiveHelper {
    private static int users;

    public static void initializeInneractiveAdManager(Activity activity) {
        // Post-increment tests the old count: only the 0-to-1 call initializes, and only the
        // 1-to-0 call below destroys.
        if (users++ == 0) {
            InneractiveAdManager.initialize(activity.getApplicationContext());
        }
    }

    public static void destroyInneractiveAdManager() {
        if (--users == 0) {
            InneractiveAdManager.destroy();
        }
    }
}
