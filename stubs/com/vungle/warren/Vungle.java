// Stand-in for the Vungle SDK entry point, written from its callers: every init and load
// succeeds, and a loaded placement plays once to completion without a click.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class Vungle {
    private static final Set<String> loadedPlacements = new HashSet<String>();
    private static Consent consent;
    private static String consentVersion;

    public enum Consent {
        OPTED_IN, OPTED_OUT
    }

    /**
     * The app id is ignored, and neither onError nor onAutoCacheAdAvailable is ever called here,
     * though the SDK reports failed starts through onError.
     */
    public static void init(String appId, Context context, final InitCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public static void updateConsentStatus(Consent status, String version) {
        consent = status;
        consentVersion = version;
    }

    public static boolean canPlayAd(String placementId) {
        return loadedPlacements.contains(placementId);
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                loadedPlacements.add(placementId);
                callback.onAdLoad(placementId);
            }
        });
    }

    /**
     * The config is ignored here.
     */
    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        final boolean loaded = loadedPlacements.remove(placementId);
        post(new Runnable() {
            @Override
            public void run() {
                if (loaded) {
                    callback.onAdStart(placementId);
                    callback.onAdEnd(placementId, true, false);
                } else {
                    callback.onError(placementId, new Throwable("No ad loaded for placement " + placementId));
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
