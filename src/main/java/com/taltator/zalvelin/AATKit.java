/*
 * Keeps all SDK state in static fields and is the one entry point the app calls. init runs once.
 * It stores the application and delegate, sets up the preference and advertising-id helpers, and
 * applies consent and geo settings through reconfigure. It then parses the initial or cached rule
 * text and tells the delegate whether the rules changed. Placements live in a list where index
 * plus one is the id, and every per-placement call looks the placement up by that id and forwards
 * to it. Placements read the delegate, the current activity, the rules, the disabled networks and
 * the targeting back from here while they load.
 */
package com.taltator.zalvelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.View;

import com.taltator.zalvelin.ad.VASTAdData;
import com.taltator.zalvelin.module.AdvertisingIdHelper;
import com.taltator.zalvelin.module.Logger;
import com.taltator.zalvelin.module.SharedPreferencesHelper;
import com.taltator.zalvelin.module.TargetingInformation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SDK's facade. Placement ids are the positions of the placements, counted from 1.
 */
public class AATKit {
    private static final String VERSION = "2.9.0";
    /**
     * Preference key under which the last applied rule text is cached between runs.
     */
    private static final String RULES_PREFERENCES_KEY = "aatkit_rules";
    /**
     * Acceleration, in multiples of gravity, that counts as a shake.
     */
    private static final double SHAKE_THRESHOLD = 2.5;

    /**
     * Package-visible so Placement can read the application, delegate and current activity
     * directly.
     */
    static Application application;
    static Delegate delegate;
    /**
     * Replaced by both onActivityResume and onActivityPause, so it holds the last activity that
     * reported either. Ad loads and the debug dialog use it.
     */
    static Activity currentActivity;
    private static boolean initialized;
    private static String bundleId;
    private static boolean shouldReportUsingAlternativeBundleId;
    private static int testModeAccountId;
    private static boolean useGeoLocation = true;
    /**
     * Replaced as a whole by init. Before that it is empty, so any reload finds no rules and
     * returns false.
     */
    private static List<AdRule> rules = new ArrayList<>();
    /**
     * Nothing is ever removed from this list, so a placement's id stays its index plus one.
     */
    private static final List<Placement> placements = new ArrayList<>();
    private static final Set<AdNetwork> disabledNetworks = EnumSet.noneOf(AdNetwork.class);
    private static final Set<AdNetwork> keywordTargetingNetworks = EnumSet.noneOf(AdNetwork.class);
    /**
     * Global keywords, used for a placement only when that placement has none of its own.
     */
    private static Map<String, List<String>> targetingInfo;
    private static SensorEventListener shakeListener;
    private static AlertDialog debugDialog;

    public enum Consent {
        UNKNOWN,
        OBTAINED,
        WITHHELD
    }

    public interface Delegate {
        void aatkitHaveAd(int placementId);

        void aatkitNoAd(int placementId);

        void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout placementLayout);

        void aatkitPauseForAd(int placementId);

        void aatkitResumeAfterAd(int placementId);

        void aatkitShowingEmpty(int placementId);

        void aatkitUserEarnedIncentive(int placementId);

        void aatkitObtainedAdRules(boolean hasChanged);

        void aatkitUnknownBundleId();

        void aatkitHaveVASTAd(int placementId, VASTAdData vastAdData);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void init(Application application, Delegate delegate) {
        AATKitConfiguration configuration = new AATKitConfiguration(application);
        configuration.setDelegate(delegate);
        init(configuration);
    }

    public static void init(Application application, Delegate delegate, boolean shouldCacheRules, String initialRules) {
        AATKitConfiguration configuration = new AATKitConfiguration(application);
        configuration.setDelegate(delegate);
        configuration.setShouldCacheRules(shouldCacheRules);
        configuration.setInitialRules(initialRules);
        init(configuration);
    }

    public static void init(AATKitConfiguration configuration) {
        // A second init only logs a warning. None of its configuration, the delegate included, is
        // applied; runtime settings go through reconfigure instead.
        if (initialized) {
            if (Logger.isLoggable(Log.WARN)) {
                Logger.w(AATKit.class, "AATKit is already initialized.");
            }
            return;
        }
        initialized = true;
        application = configuration.application;
        delegate = configuration.delegate;
        // SharedPreferencesHelper is set up here, before the cached rules are read from it below.
        SharedPreferencesHelper.init(application);
        AdvertisingIdHelper.init(application);
        // The alternative bundle id wins over the package name. Within this class it only feeds
        // the debug info.
        bundleId = configuration.alternativeBundleId != null ? configuration.alternativeBundleId : application.getPackageName();
        shouldReportUsingAlternativeBundleId = configuration.shouldReportUsingAlternativeBundleId;
        testModeAccountId = configuration.testModeAccountId;
        // AATKitConfiguration extends the runtime settings, so the same object also supplies geo
        // location and consent.
        reconfigure(configuration);

        // Explicit initial rules always win. The cached text is used only when none are given and
        // caching is on. With caching off and no initial rules, the rules stay empty and the
        // delegate hears nothing.
        String keptRules = SharedPreferencesHelper.read(RULES_PREFERENCES_KEY, null);
        String appliedRules = configuration.initialRules;
        if (appliedRules == null && configuration.shouldCacheRules) {
            appliedRules = keptRules;
        }
        if (appliedRules != null) {
            rules = parseRules(appliedRules);
            if (configuration.shouldCacheRules) {
                SharedPreferencesHelper.write(RULES_PREFERENCES_KEY, appliedRules);
            }
            if (delegate != null) {
                // Compared with the text cached before the write above. With nothing cached,
                // RULES.equals(null) is false, so true is reported; a later run with identical
                // initial rules reports false.
                delegate.aatkitObtainedAdRules(!appliedRules.equals(keptRules));
            }
        }
    }

    /**
     * One rule a line: "placement name;NETWORK;ad id". Lines that do not parse are skipped.
     */
    private static List<AdRule> parseRules(String text) {
        List<AdRule> parsed = new ArrayList<>();
        for (String line : text.split("\n")) {
            // The limit of three keeps further semicolons inside the ad id. A line with fewer than
            // three parts fails on the array index, and an unknown network fails in valueOf; both
            // just skip the line. An empty text therefore gives an empty list.
            String[] parts = line.trim().split(";", 3);
            try {
                parsed.add(new AdRule(parts[0], AdNetwork.valueOf(parts[1]), parts[2]));
            } catch (RuntimeException e) {
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.w(AATKit.class, "Skipping the rule that does not parse: " + line);
                }
            }
        }
        return parsed;
    }

    /**
     * Keeps the order of the rule text, which is the order in which Placement tries the networks.
     * Names must match exactly, case included.
     */
    static List<AdRule> getRules(String placementName) {
        List<AdRule> placementRules = new ArrayList<>();
        for (AdRule rule : rules) {
            if (rule.placementName.equals(placementName)) {
                placementRules.add(rule);
            }
        }
        return placementRules;
    }

    /**
     * Uses the application stored by init, so before init ConsentHelper receives a null context.
     */
    public static void reconfigure(AATKitRuntimeConfiguration configuration) {
        useGeoLocation = configuration.useGeoLocation;
        ConsentHelper.reconfigure(application, configuration);
    }

    /**
     * Every placement is told, in id order. A placement with a shown fullscreen ad treats the
     * resume as that ad closing.
     */
    public static void onActivityResume(Activity activity) {
        currentActivity = activity;
        for (Placement placement : placements) {
            placement.onActivityResume();
        }
    }

    /**
     * Cancels every placement's pending auto reload; the activity is still recorded.
     */
    public static void onActivityPause(Activity activity) {
        currentActivity = activity;
        for (Placement placement : placements) {
            placement.onActivityPause();
        }
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Built fresh on each call from the current state: one line per setting, then one line per
     * placement in id order, using Placement.toString.
     */
    public static String getDebugInfo() {
        StringBuilder info = new StringBuilder();
        info.append("AATKit version: ").append(VERSION)
                .append("\nPlugins: ").append(PluginVersioningTool.getPluginInformation())
                .append("\nBundle ID: ").append(bundleId)
                .append(shouldReportUsingAlternativeBundleId ? " (reported)" : "")
                .append("\nTest mode account ID: ").append(testModeAccountId)
                .append("\nConsent required: ").append(ConsentHelper.isConsentRequired())
                .append(", consent string: ").append(ConsentHelper.getConsentString())
                .append("\nUse geo location: ").append(useGeoLocation)
                .append("\nDisabled networks: ").append(disabledNetworks);
        for (Placement placement : placements) {
            info.append("\nPlacement ").append(placement);
        }
        return info.toString();
    }

    /**
     * While enabled, shaking the device shows the debug info.
     */
    public static void enableDebugScreen() {
        // A second call while enabled does nothing, so the listener is never registered twice.
        if (shakeListener != null) {
            return;
        }
        shakeListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Each axis is divided by standard gravity, so a device at rest reads a magnitude
                // near 1. A total of 25 m/s² is about 2.55 and exceeds the threshold.
                double x = event.values[0] / SensorManager.GRAVITY_EARTH;
                double y = event.values[1] / SensorManager.GRAVITY_EARTH;
                double z = event.values[2] / SensorManager.GRAVITY_EARTH;
                // A dialog already on screen blocks a new one, so continued shaking never stacks
                // dialogs. With no activity recorded, nothing is shown.
                boolean dialogShowing = debugDialog != null && debugDialog.isShowing();
                if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD && !dialogShowing && currentActivity != null) {
                    debugDialog = new AlertDialog.Builder(currentActivity)
                            .setTitle("AATKit debug info")
                            .setMessage(getDebugInfo())
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // The application's manager, as there may be no activity yet.
        SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        // The listener stays registered until disableDebugScreen unregisters this same object.
        sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    public static void disableDebugScreen() {
        if (shakeListener != null) {
            SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(shakeListener);
            // Cleared so that a later enableDebugScreen registers again.
            shakeListener = null;
        }
    }

    public static boolean isNetworkEnabled(AdNetwork network) {
        return !disabledNetworks.contains(network);
    }

    /**
     * Checked only when a rule walk reaches a rule, so a load already running is not stopped.
     */
    public static void setNetworkEnabled(AdNetwork network, boolean enabled) {
        if (enabled) {
            disabledNetworks.remove(network);
        } else {
            disabledNetworks.add(network);
        }
    }

    public static int createPlacement(String name, PlacementSize size) {
        // The id is the list size after the add: the first placement gets 1, the second 2.
        // Repeated names each make a new placement.
        placements.add(new Placement(placements.size() + 1, name, size));
        return placements.size();
    }

    public static int createRewardedVideoPlacement(String name) {
        // Placement treats the Rewarded size as fullscreen and prefixes its ad ids.
        return createPlacement(name, PlacementSize.Rewarded);
    }

    /**
     * The latest placement of that name, -1 when there is none.
     */
    public static int getPlacmentIdForName(String name) {
        // Walks backwards so the newest of several placements with the same name wins.
        for (int i = placements.size() - 1; i >= 0; i--) {
            if (placements.get(i).name.equals(name)) {
                return placements.get(i).id;
            }
        }
        return -1;
    }

    private static Placement getPlacement(int placementId) {
        // Ids outside 1..size, such as 0 or the -1 from getPlacmentIdForName, are logged and give
        // null. Each caller turns that into a no-op, false or null.
        if (placementId < 1 || placementId > placements.size()) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(AATKit.class, "There is no placement with id " + placementId);
            }
            return null;
        }
        return placements.get(placementId - 1);
    }

    public static void startPlacementAutoReload(int placementId) {
        Placement placement = getPlacement(placementId);
        if (placement != null) {
            placement.setAutoReload(true);
        }
    }

    public static void stopPlacementAutoReload(int placementId) {
        Placement placement = getPlacement(placementId);
        if (placement != null) {
            placement.setAutoReload(false);
        }
    }

    public static boolean reloadPlacement(int placementId, boolean force) {
        Placement placement = getPlacement(placementId);
        // False for an unknown id, and false when the placement declines or no adapter starts.
        return placement != null && placement.reload(force);
    }

    public static boolean hasAdForPlacement(int placementId) {
        Placement placement = getPlacement(placementId);
        return placement != null && placement.hasAd();
    }

    public static View getPlacementView(int placementId) {
        Placement placement = getPlacement(placementId);
        return placement != null ? placement.getPlacementView() : null;
    }

    public static boolean showPlacement(int placementId) {
        Placement placement = getPlacement(placementId);
        // Also false when no fullscreen ad is ready; in that case the placement reports
        // aatkitShowingEmpty.
        return placement != null && placement.show();
    }

    public static void setTargetingInfo(Map<String, List<String>> info) {
        // Stored by reference, and placements read it at each load.
        targetingInfo = info;
    }

    public static void setTargetingInfo(int placementId, Map<String, List<String>> info) {
        Placement placement = getPlacement(placementId);
        if (placement != null) {
            // A null map here makes the placement fall back to the global keywords.
            placement.targetingInfo = info;
        }
    }

    public static void addAdNetworkForKeywordTargeting(AdNetwork network) {
        keywordTargetingNetworks.add(network);
    }

    public static void removeAdNetworkForKeywordTargeting(AdNetwork network) {
        keywordTargetingNetworks.remove(network);
    }

    /**
     * The placement's keywords, else the global ones, for the networks chosen for keyword
     * targeting (all while none is chosen).
     */
    static TargetingInformation getTargetingInformation(Placement placement, AdNetwork network) {
        // When no network is chosen, every network gets keywords. Once any network is chosen, the
        // others get a TargetingInformation built from null. For example, with only ADMOB chosen,
        // a VUNGLE load gets none.
        if (!keywordTargetingNetworks.isEmpty() && !keywordTargetingNetworks.contains(network)) {
            return new TargetingInformation(null);
        }
        return new TargetingInformation(placement.targetingInfo != null ? placement.targetingInfo : targetingInfo);
    }

    public static void setVASTRequestParameters(int placementId, VASTRequestParameters parameters) {
        Placement placement = getPlacement(placementId);
        if (placement != null) {
            // Placement passes it only to VAST adapters, starting from the next load.
            placement.vastRequestParameters = parameters;
        }
    }
}
