/*
 * Fetches the advertising id and limit-ad-tracking flag once per init call on a background thread
 * and publishes them through static volatile fields. Until the fetch succeeds, or if it fails, the
 * getters return null and false.
 */
package com.taltator.zalvelin.module;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The device's advertising id, fetched once after init. Null until it has arrived.
 */
public class AdvertisingIdHelper {
    private static volatile String advertisingId;
    private static volatile boolean limitAdTrackingEnabled;

    public static void init(final Context context) {
        // Google Play services must not be asked on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // The flag is written before the id, so a reader that sees a non-null id also
                    // sees the flag that came with it.
                    limitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
                    advertisingId = info.getId();
                } catch (Exception e) {
                    if (Logger.isLoggable(Log.WARN)) {
                        Logger.w(AdvertisingIdHelper.class, "Failed to get the advertising id: " + e);
                    }
                }
            }
        }).start();
    }

    public static String getGoogleAdvertisingIdString() {
        return advertisingId;
    }

    public static boolean isLimitAdTrackingEnabled() {
        return limitAdTrackingEnabled;
    }
}
