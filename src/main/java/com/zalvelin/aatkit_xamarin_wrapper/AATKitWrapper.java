/*
 * Connects a host application to the AATKit ad SDK. It initializes the SDK once, passes on
 * lifecycle, network, placement, targeting and consent calls, and relays SDK callbacks to one host
 * Delegate. Most forwarding methods first check AATKitHelper.isInitialized() and otherwise return
 * a neutral value (0, false, null or "") without calling the SDK. The static currentActivity,
 * recorded by onActivityResume and onActivityPause, must be set before the configuration-based
 * init and is used to present consent dialogs. Wrapper enums are converted to SDK enums by
 * ordinal, and created placements are recorded in placementsMap for reverse name lookups.
 */
package com.zalvelin.aatkit_xamarin_wrapper;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.view.View;

import com.taltator.zalvelin.AATKit;
import com.taltator.zalvelin.AATKitConfiguration;
import com.taltator.zalvelin.AATKitHelper;
import com.taltator.zalvelin.AATKitRuntimeConfiguration;
import com.taltator.zalvelin.BannerPlacementLayout;
import com.taltator.zalvelin.ConsentAutomatic;
import com.taltator.zalvelin.ConsentString;
import com.taltator.zalvelin.ManagedConsent;
import com.taltator.zalvelin.ad.VASTAdData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AATKitWrapper implements AATKit.Delegate, ManagedConsent.ManagedConsentDelegate {
    /**
     * Reported to the SDK by the static initializer and used as the prefix of aatkitVersion's
     * result.
     */
    private static final String VERSION = "1.8.3";
    private static final String TAG = "[AATKitXamarin]";
    /**
     * Gates only the log() helper; the init messages and the missing-activity error go to Log
     * directly whatever this is set to.
     */
    private boolean debugLog = false;

    static {
        AATKitHelper.setPluginVersion(VERSION);
    }

    /**
     * Static, so every wrapper instance shares it; stays null until onActivityResume or
     * onActivityPause is called.
     */
    private static Activity currentActivity;

    /**
     * Assigned only by an init overload that runs while the SDK is uninitialized; the ad callbacks
     * below skip forwarding while it is null.
     */
    private Delegate delegate;
    /**
     * Created by setConsent when detailedConsent is 2 and replaced on each such call;
     * showConsentDialog does nothing while it is null.
     */
    private ManagedConsent managedConsent;
    /**
     * Set by the SDK through managedConsentNeedsUserInterface and cleared once
     * showConsentDialogIfNeeded has presented it.
     */
    private ManagedConsent managedConsentNeedingUI;

    /**
     * Maps placement name to SDK id; creating the same name twice overwrites the entry, and ids
     * returned before init are never stored.
     */
    private HashMap<String, Integer> placementsMap = new HashMap<String, Integer>();

    private void log(String message) {
        if (debugLog) {
            Log.d(TAG, message);
        }
    }

    public void onActivityResume(Activity activity) {
        // Recorded before the init check so that a later configuration-based init can find the
        // activity even though the SDK is not told yet.
        currentActivity = activity;
        if (AATKitHelper.isInitialized()) {
            AATKit.onActivityResume(activity);
        }
    }

    public void onActivityPause(Activity activity) {
        currentActivity = activity;
        if (AATKitHelper.isInitialized()) {
            AATKit.onActivityPause(activity);
        }
    }

    /**
     * A no-op once the SDK is initialized, so a delegate passed on a second call is ignored;
     * unlike the configuration overload this needs no activity.
     */
    public void init(Application application, Delegate delegate) {
        Log.d(TAG, "init");

        if (!AATKitHelper.isInitialized()) {
            this.delegate = delegate;
            AATKit.init(application, this);
        }
    }

    public void init(Application application, Delegate delegate, boolean shouldCacheRules, String initialRules) {
        Log.d(TAG, "initWithRulesCaching");

        if (!AATKitHelper.isInitialized()) {
            this.delegate = delegate;
            AATKit.init(application, this, shouldCacheRules, initialRules);
        }
    }

    /**
     * Empty alternativeBundleID and initialRules are written back as null on the caller's config
     * object and left unset on the SDK configuration. Both fields must be non-null, since length()
     * is called on them.
     */
    public void init(Application application, Delegate delegate, AATConfiguration config) {
        Log.d(TAG, "initWithConfiguration");

        if (!AATKitHelper.isInitialized()) {
            AATKitConfiguration configuration = new AATKitConfiguration(application);
            if (config.alternativeBundleID.length() == 0) {
                config.alternativeBundleID = null;
            } else {
                configuration.setAlternativeBundleId(config.alternativeBundleID);
            }

            if (config.initialRules.length() == 0) {
                config.initialRules = null;
            } else {
                configuration.setInitialRules(config.initialRules);
            }

            configuration.setShouldCacheRules(config.shouldCacheRules);
            configuration.setShouldReportUsingAlternativeBundleId(config.shouldReportMetricsUsingAlternativeBundleID);
            configuration.setTestModeAccountId(config.testModeAccountID);
            // AATKitConfiguration is accepted where setConsent expects an
            // AATKitRuntimeConfiguration, so consent and geolocation are applied the same way as
            // in reconfigure.
            setConsent(config, configuration);
            // SDK callbacks arrive at this wrapper, which passes them on to the stored delegate.
            configuration.setDelegate(this);

            // Stored before the activity check, so it is kept even when the SDK stays
            // uninitialized and a later init call can still proceed.
            this.delegate = delegate;

            // Without a recorded activity nothing is initialized and only an error is logged;
            // onActivityResume has to run first.
            if (currentActivity != null) {
                AATKit.init(configuration);
                // The activity was resumed before the SDK existed, so the resume is passed on
                // right after init.
                AATKit.onActivityResume(currentActivity);
            } else {
                Log.e(TAG, "Missing android activity, can't initialize AATKit.");
            }
        }
    }

    /**
     * Re-applies only consent and geolocation settings; bundle ID, rules and test-mode values in
     * the config are not used. Does nothing before init.
     */
    public void reconfigure(AATConfiguration config) {
        log("reconfigure");
        if (AATKitHelper.isInitialized()) {
            AATKitRuntimeConfiguration configuration = new AATKitRuntimeConfiguration();
            setConsent(config, configuration);
            AATKit.reconfigure(configuration);
        }
    }

    /**
     * simpleConsent 0, 1 and 2 map to UNKNOWN, OBTAINED and WITHHELD; detailedConsent 0, 1 and 2
     * select automatic, string-based and managed consent. A value outside 0 to 2 leaves that
     * setting untouched. Example: simpleConsent 1 and detailedConsent 1 give OBTAINED plus a
     * ConsentString built from consentString.
     */
    private void setConsent(AATConfiguration config, AATKitRuntimeConfiguration configuration) {
        switch (config.simpleConsent) {
            case 0: configuration.setSimpleConsent(AATKit.Consent.UNKNOWN); break;
            case 1: configuration.setSimpleConsent(AATKit.Consent.OBTAINED); break;
            case 2: configuration.setSimpleConsent(AATKit.Consent.WITHHELD); break;
        }
        configuration.setConsentRequired(config.consentRequired);
        switch (config.detailedConsent) {
            case 0: configuration.setDetailedConsent(new ConsentAutomatic()); break;
            // consentString defaults to null, so a config with detailedConsent 1 and no string
            // passes null here.
            case 1: configuration.setDetailedConsent(new ConsentString(config.consentString)); break;
            case 2:
                // Stored in the field so showConsentDialog can present this same object later.
                managedConsent = new ManagedConsent(this);
                configuration.setDetailedConsent(managedConsent);
                break;
        }
        configuration.setUseGeoLocation(config.useGeoLocation);
    }

    // ManagedConsent

    public void showConsentDialog() {
        log("showConsentDialog");
        if (AATKitHelper.isInitialized() && (managedConsent != null)) {
            // Uses whichever activity was recorded last, which may be one that was paused;
            // completion is forwarded to the delegate.
            managedConsent.presentConsentDialog(currentActivity, new Runnable() {
                @Override
                public void run() {
                    delegate.aatkitManagedConsentCompletion();
                }
            });
        }
    }

    /**
     * Unlike showConsentDialog, this skips the init check and presents only a consent the SDK has
     * reported as needing UI.
     */
    public void showConsentDialogIfNeeded() {
        log("showConsentDialogIfNeeded");
        if (managedConsentNeedingUI != null) {
            managedConsentNeedingUI.presentConsentDialog(currentActivity, new Runnable() {
                @Override
                public void run() {
                    delegate.aatkitManagedConsentCompletion();
                }
            });
            // Cleared right after presenting rather than on completion, so a second call does
            // nothing until the SDK reports again.
            managedConsentNeedingUI = null;
        }
    }

    @Override
    public void managedConsentNeedsUserInterface(ManagedConsent consent) {
        // Stored before notifying, so the host's handler can call showConsentDialogIfNeeded
        // immediately.
        managedConsentNeedingUI = consent;
        delegate.aatkitManagedConsentNeedsUserInterface();
    }

    // Debugging
    public void setDebugEnabled(boolean isEnabled) {
        if (isEnabled) {
            // The SDK's own verbose output is controlled by this system property, not by debugLog.
            Log.d(TAG, "Please use: 'adb shell setprop log.tag.AATKit VERBOSE' to get detailed debug logs.");
        }
        debugLog = isEnabled;
    }

    public void setDebugShakeEnabled(boolean isEnabled) {
        log("setDebugShakeEnabled = " + isEnabled);
        if (AATKitHelper.isInitialized()) {
            if (isEnabled) {
                AATKit.enableDebugScreen();
            } else {
                AATKit.disableDebugScreen();
            }
        }
    }

    public String aatkitVersion() {
        log("getVersion");
        // Example: the result reads "1.8.3 (internal …)" followed by the SDK version; no init
        // check is made here.
        return VERSION + " (internal " + AATKit.getVersion() + ")";
    }

    public String aatkitDebugInfo() {
        log("getDebugInfo");
        return AATKit.getDebugInfo();
    }

    // Networks
    public boolean isNetworkEnabled(AdNetwork network) {
        log("isNetworkEnabled: " + network);

        if (!AATKitHelper.isInitialized()) {
            log(network + " = " + false);
            return false;
        }

        log(network + " = " + true);

        // Conversion by ordinal: ADMOB, ordinal 3, becomes the SDK constant at index 3, so both
        // enums must list constants in the same order.
        return AATKit.isNetworkEnabled(com.taltator.zalvelin.AdNetwork.values()[network.ordinal()]);
    }

    public void setNetworkEnabled(AdNetwork network, boolean isEnabled) {
        log("setNetworkEnabled: " + network);
        if (AATKitHelper.isInitialized()) {
            AATKit.setNetworkEnabled(com.taltator.zalvelin.AdNetwork.values()[network.ordinal()], isEnabled);
        }
    }

    // Placements

    public int createPlacement(String placementName, PlacementSize placementSize) {
        // Returns 0 without recording anything when the SDK is uninitialized.
        log("createPlacement: " + placementName + " - " + placementSize);
        int id = 0;
        if (AATKitHelper.isInitialized()) {
            // Same ordinal mapping: Fullscreen, ordinal 3, selects the SDK size at index 3.
            id = AATKit.createPlacement(placementName, com.taltator.zalvelin.PlacementSize.values()[placementSize.ordinal()]);
            placementsMap.put(placementName, id);
        }
        return id;
    }

    public int createRewardedVideoPlacement(String placementName) {
        log("createRewardedVideoPlacement: " + placementName);
        int id = 0;
        if (AATKitHelper.isInitialized()) {
            id = AATKit.createRewardedVideoPlacement(placementName);
            // Recorded in the same map, so getPlacementName also resolves rewarded placements.
            placementsMap.put(placementName, id);
        }
        return id;
    }

    public void startPlacementAutoReload(int placementId) {
        log("startPlacementAutoReload: " + placementId);
        if (AATKitHelper.isInitialized()) {
            AATKit.startPlacementAutoReload(placementId);
        }
    }

    public void stopPlacementAutoReload(int placementId) {
        log("stopPlacementAutoReload: " + placementId);
        if (AATKitHelper.isInitialized()) {
            AATKit.stopPlacementAutoReload(placementId);
        }
    }

    public boolean reloadPlacement(int placementId) {
        log("reloadPlacement: " + placementId);
        boolean isReloading = false;
        if (AATKitHelper.isInitialized()) {
            // Same as calling the two-argument overload with force set to false.
            isReloading = AATKit.reloadPlacement(placementId, false);
        }
        return isReloading;
    }

    public boolean reloadPlacement(int placementId, boolean force) {
        log("reloadPlacement: " + placementId + " forced: " + force);

        boolean isReloading = false;
        if (AATKitHelper.isInitialized()) {
            isReloading = AATKit.reloadPlacement(placementId, force);
        }
        return isReloading;
    }

    public boolean hasAdForPlacement(int placementId) {
        log("hasAdForPlacement: " + placementId);

        // Short-circuit evaluation keeps the SDK from being queried before init.
        return AATKitHelper.isInitialized() && AATKit.hasAdForPlacement(placementId);
    }

    public View getPlacementView(int placementId) {
        log("getPlacementView: " + placementId);

        return AATKitHelper.isInitialized() ? AATKit.getPlacementView(placementId) : null;
    }

    /**
     * Reverse lookup by linear scan of placementsMap, so only names created through this wrapper
     * are found; returns "" when none matches or before init.
     */
    public String getPlacementName(int placementId) {
        log("getPlacementName: " + placementId);
        String placementName = "";
        if (AATKitHelper.isInitialized()) {
            for (Map.Entry<String, Integer> entry : placementsMap.entrySet()) {
                // The boxed value is unboxed against the int argument, so ids are compared by
                // value.
                if (entry.getValue() == placementId) {
                    placementName = entry.getKey();
                    break;
                }
            }
        }

        return placementName;
    }

    /**
     * Unlike getPlacementName, this asks the SDK directly rather than placementsMap; returns 0
     * before init.
     */
    public int getPlacementId(String placementName) {
        log("getPlacementId: " + placementName);
        int placementId = 0;
        if (AATKitHelper.isInitialized()) {
            placementId = AATKit.getPlacmentIdForName(placementName);
        }
        return placementId;
    }

    public boolean showPlacement(int placementId) {
        log("showPlacement: " + placementId);
        return AATKitHelper.isInitialized() && AATKit.showPlacement(placementId);
    }

    // Targeting
    public void setTargetingInfo(Map<String, List<String>> targetingInfo) {
        log("setTargetingInfo");
        if (AATKitHelper.isInitialized()) {
            // Applies to all placements; the overload below targets one placement id.
            AATKit.setTargetingInfo(targetingInfo);
        }
    }

    public void setTargetingInfo(int placementId, Map<String, List<String>> targetingInfo) {
        log("setTargetingInfo: " + placementId);
        if (AATKitHelper.isInitialized()) {
            AATKit.setTargetingInfo(placementId, targetingInfo);
        }
    }

    public void addAdNetworkForKeywordTargeting(AdNetwork adNetwork) {
        log("addAdNetworkForKeywordTargeting: " + adNetwork);
        if (AATKitHelper.isInitialized()) {
            AATKit.addAdNetworkForKeywordTargeting(com.taltator.zalvelin.AdNetwork.values()[adNetwork.ordinal()]);
        }
    }

    public void removeAdNetworkForKeywordTargeting(AdNetwork adNetwork) {
        log("removeAdNetworkForKeywordTargeting: " + adNetwork);
        if (AATKitHelper.isInitialized()) {
            AATKit.removeAdNetworkForKeywordTargeting(com.taltator.zalvelin.AdNetwork.values()[adNetwork.ordinal()]);
        }
    }

    // Callbacks
    @Override
    public void aatkitHaveAd(int placementId) {
        if (delegate != null) {
            delegate.aatkitHaveAd(placementId);
        }
    }

    @Override
    public void aatkitNoAd(int placementId) {
        if (delegate != null) {
            delegate.aatkitNoAd(placementId);
        }
    }

    @Override
    public void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout placementLayout) {
        if (delegate != null) {
            // The SDK layout is wrapped so the host receives a MultiSizeBanner offering bannerView
            // and destroy.
            delegate.aatkitHaveAdForPlacementWithBannerView(placementId, new MultiSizeBanner(placementLayout));
        }
    }

    @Override
    public void aatkitPauseForAd(int placementId) {
        if (delegate != null) {
            delegate.aatkitPauseForAd(placementId);
        }
    }

    @Override
    public void aatkitResumeAfterAd(int placementId) {
        if (delegate != null) {
            delegate.aatkitResumeAfterAd(placementId);
        }
    }

    @Override
    public void aatkitShowingEmpty(int placementId) {
        if (delegate != null) {
            delegate.aatkitShowingEmpty(placementId);
        }
    }

    @Override
    public void aatkitUserEarnedIncentive(int placementId) {
        if (delegate != null) {
            delegate.aatkitUserEarnedIncentive(placementId);
        }
    }

    @Override
    public void aatkitObtainedAdRules(boolean hasChanged) {
        if (delegate != null) {
            delegate.aatkitObtainedAdRules(hasChanged);
        }
    }

    @Override
    public void aatkitUnknownBundleId() {
        // Not forwarded to the delegate
    }

    @Override
    public void aatkitHaveVASTAd(int placementId, VASTAdData vastAdData) {
        // Not forwarded to the delegate
    }

    /**
     * Implemented by the host. The first eight methods mirror SDK ad callbacks; the last two come
     * from the managed consent flow.
     */
    public interface Delegate {
        /**
         * Receives a MultiSizeBanner wrapper rather than the SDK's layout type.
         */
        void aatkitHaveAdForPlacementWithBannerView(int placementId, MultiSizeBanner banner);
        void aatkitHaveAd(int placementId);
        void aatkitNoAd(int placementId);
        void aatkitPauseForAd(int placementId);
        void aatkitResumeAfterAd(int placementId);
        void aatkitShowingEmpty(int placementId);
        void aatkitUserEarnedIncentive(int placementId);
        void aatkitObtainedAdRules(boolean hasChanged);

        /**
         * Sent from managedConsentNeedsUserInterface; the pending consent can then be shown with
         * showConsentDialogIfNeeded.
         */
        void aatkitManagedConsentNeedsUserInterface();
        /**
         * Called when a dialog opened by either showConsentDialog or showConsentDialogIfNeeded
         * completes.
         */
        void aatkitManagedConsentCompletion();
    }
}
