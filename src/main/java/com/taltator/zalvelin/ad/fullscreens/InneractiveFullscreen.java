/*
 * Loads and shows one interstitial from the Inneractive SDK, reporting load, failure, click and
 * shown events to the listener of the parent class. load refuses when consent is required and
 * withheld for this network. Otherwise it sets up the shared ad manager, creates the interstitial
 * with keywords, listener and a video config, and starts loading. showInternal shows it only when
 * the SDK reports it ready, and unloadInternal destroys it and tears down the ad manager.
 */
package com.taltator.zalvelin.ad.fullscreens;

import android.app.Activity;

import com.inneractive.api.ads.sdk.InneractiveActivityOrientationMode;
import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.inneractive.api.ads.sdk.InneractiveErrorCode;
import com.inneractive.api.ads.sdk.InneractiveFullscreenVideoConfig;
import com.inneractive.api.ads.sdk.InneractiveInterstitialView;
import com.inneractive.api.ads.sdk.InneractiveMediationName;
import com.inneractive.api.ads.sdk.InterstitialVideoSkipMode;
import com.taltator.zalvelin.AATKit;
import com.taltator.zalvelin.AdNetwork;
import com.taltator.zalvelin.BannerSize;
import com.taltator.zalvelin.ConsentHelper;
import com.taltator.zalvelin.ad.FullscreenAd;
import com.taltator.zalvelin.ad.networkhelpers.InneractiveHelper;
import com.taltator.zalvelin.module.TargetingInformation;

public class InneractiveFullscreen extends FullscreenAd {
    /**
     * Created by load; null before any load and after unloadInternal.
     */
    private InneractiveInterstitialView interstitial;

    @Override
    public boolean load(Activity activity, String placementId, BannerSize placementSize, TargetingInformation targetingInformation) {
        super.load(activity, placementId, placementSize, targetingInformation);
        boolean result;

        if(ConsentHelper.isConsentRequired() && (ConsentHelper.getConsentForNetwork(AdNetwork.INNERACTIVE) == AATKit.Consent.WITHHELD)){
            notifyListenerThatAdFailedToLoad("GDPR consent witheld. Inneractive ads will not load.");
            result = false;
        }else {
            InneractiveHelper.initializeInneractiveAdManager(activity);
            interstitial = new InneractiveInterstitialView(activity, placementId);
            interstitial.setMediationName(InneractiveMediationName.OTHER);

            if (targetingInformation.hasKeywordTargeting()) {
                // The keyword list is the targeting values joined with commas.
                interstitial.setKeywords(targetingInformation.getValuesAsString(","));
            }

            interstitial.setInterstitialAdListener(createListener());

            // Video interstitials get the Immediately skip mode and the FULL_USER orientation
            // mode.
            InneractiveFullscreenVideoConfig videoConfig = new InneractiveFullscreenVideoConfig();
            videoConfig.setSkipMode(InterstitialVideoSkipMode.Immediately);
            videoConfig.setActivityOrientationMode(InneractiveActivityOrientationMode.FULL_USER);
            interstitial.setVideoConfig(videoConfig);

            interstitial.loadAd();
            result = true;
        }
        return result;
    }

    private InneractiveInterstitialView.InneractiveInterstitialAdListener createListener() {
        return new InneractiveInterstitialView.InneractiveInterstitialAdListener() {
            @Override
            public void inneractiveInterstitialLoaded(InneractiveInterstitialView inneractiveInterstitialView) {
                notifyListenerThatAdWasLoaded();
            }

            @Override
            public void inneractiveInterstitialFailed(InneractiveInterstitialView inneractiveInterstitialView, InneractiveErrorCode inneractiveErrorCode) {
                notifyListenerThatAdFailedToLoad("Error code: " + inneractiveErrorCode.toString());
            }

            // Shown, dismissed, external-app, browser and video-completed events are ignored;
            // shown is reported by showInternal instead, once showAd returns true.
            @Override
            public void inneractiveInterstitialShown(InneractiveInterstitialView inneractiveInterstitialView) {
            }

            @Override
            public void inneractiveInterstitialClicked(InneractiveInterstitialView inneractiveInterstitialView) {
                notifyListenerThatAdWasClicked();
            }

            @Override
            public void inneractiveInterstitialDismissed(InneractiveInterstitialView inneractiveInterstitialView) {
            }

            @Override
            public void inneractiveAdWillOpenExternalApp(InneractiveAdView inneractiveAdView) {
            }

            @Override
            public void inneractiveInternalBrowserDismissed(InneractiveAdView inneractiveAdView) {
            }

            @Override
            public void inneractiveInterstitialVideoCompleted(InneractiveInterstitialView inneractiveInterstitialView) {
            }
        };
    }

    @Override
    public boolean showInternal() {
        boolean result = false;
        // The && short-circuits, so showAd is never called on an interstitial that is not ready.
        if (interstitial.isReady() && interstitial.showAd()) {
            notifyListenerThatAdIsShown();
            result = true;
        }

        return result;
    }

    @Override
    public void unloadInternal() {
        // The null check makes an unload without a current interstitial do nothing, including
        // after a refused load.
        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
            InneractiveHelper.destroyInneractiveAdManager();
        }
    }
}
