/*
 * Loads one banner from the Inneractive SDK for a placement and reports the outcome to the
 * listener of the parent class. load first refuses when consent is required and withheld for this
 * network. Otherwise it maps the placement size to an SDK ad type, rejecting sizes the SDK would
 * not return for this screen width, sets up the shared ad manager and starts loading a new view.
 * The SDK callbacks report loaded, failed and clicked, and unloadInternal destroys the view and
 * tears down the ad manager that load set up.
 */
package com.taltator.zalvelin.ad.banners;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.inneractive.api.ads.sdk.InneractiveErrorCode;
import com.inneractive.api.ads.sdk.InneractiveMediationName;
import com.taltator.zalvelin.AATKit;
import com.taltator.zalvelin.AdNetwork;
import com.taltator.zalvelin.BannerSize;
import com.taltator.zalvelin.ConsentHelper;
import com.taltator.zalvelin.ad.BannerAd;
import com.taltator.zalvelin.ad.networkhelpers.InneractiveHelper;
import com.taltator.zalvelin.module.TargetingInformation;

public class InneractiveBanner extends BannerAd {
    /**
     * Width in density-independent pixels from which the screen counts as wide enough for a
     * leaderboard banner.
     */
    private static final int LEADERBOARD_BANNER_WIDTH = 728;
    /**
     * The SDK view created by load; null before any load and after unloadInternal, and returned as
     * it is by getBannerView.
     */
    private InneractiveAdView banner;

    @Override
    public boolean load(Activity activity, String placementId, BannerSize placementSize, TargetingInformation targetingInformation) {
        boolean result;
        super.load(activity, placementId, placementSize, targetingInformation);

        if(ConsentHelper.isConsentRequired() && (ConsentHelper.getConsentForNetwork(AdNetwork.INNERACTIVE) == AATKit.Consent.WITHHELD)){
            notifyListenerThatAdFailedToLoad("GDPR consent witheld. Inneractive ads will not load.");
            result = false;
        }else {
            InneractiveAdView.AdType actualAdType;
            if (placementSize == BannerSize.Banner300x250) {
                actualAdType = InneractiveAdView.AdType.Rectangle;
            } else {
                // The SDK picks the banner size from the screen width, so the placement size has to match it
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                // Example: 1080 pixels at density 3.0 gives 360 DIPs, below 728, so only a 320x53
                // placement is accepted; 1536 pixels at density 2.0 gives 768 DIPs, so only 768x90
                // is accepted.
                final float widthInDIPs = metrics.widthPixels / metrics.density;
                boolean requestMightReturnDifferentSize;
                if (widthInDIPs >= LEADERBOARD_BANNER_WIDTH) {
                    requestMightReturnDifferentSize = placementSize != BannerSize.Banner768x90;
                } else {
                    requestMightReturnDifferentSize = placementSize != BannerSize.Banner320x53;
                }

                if (requestMightReturnDifferentSize) {
                    notifyListenerThatAdFailedToLoad("Banner placement size does not match banner size that would be returned "
                            + "by Inneractive SDK.");
                    // Returns at once, before the ad manager is set up or a new view is created.
                    return false;
                } else {
                    actualAdType = InneractiveAdView.AdType.Banner;
                }
            }

            InneractiveHelper.initializeInneractiveAdManager(activity);

            banner = new InneractiveAdView(activity, placementId, actualAdType);
            banner.setMediationName(InneractiveMediationName.OTHER);
            banner.setRefreshInterval(0);
            if (targetingInformation.hasKeywordTargeting()) {
                // The keyword list is the targeting values joined with commas.
                banner.setKeywords(targetingInformation.getValuesAsString(","));
            }

            // Set before loadAd so the load result reaches this listener.
            banner.setBannerAdListener(createBannerListener());

            banner.loadAd();
            result = true;
        }
        return result;
    }

    private InneractiveAdView.InneractiveBannerAdListener createBannerListener() {
        return new InneractiveAdView.InneractiveBannerAdListener() {
            @Override
            public void inneractiveBannerLoaded(InneractiveAdView inneractiveAdView) {
                notifyListenerThatAdWasLoaded();
            }

            @Override
            public void inneractiveBannerFailed(InneractiveAdView inneractiveAdView, InneractiveErrorCode inneractiveErrorCode) {
                notifyListenerThatAdFailedToLoad("Error code: " + inneractiveErrorCode.toString());
            }

            @Override
            public void inneractiveBannerClicked(InneractiveAdView inneractiveAdView) {
                notifyListenerThatAdWasClicked();
            }

            // Expand, collapse, resize, external-app and browser events are ignored; only load,
            // failure and click reach the listener.
            @Override
            public void inneractiveBannerExpanded(InneractiveAdView inneractiveAdView) {
            }

            @Override
            public void inneractiveBannerCollapsed(InneractiveAdView inneractiveAdView) {
            }

            @Override
            public void inneractiveBannerResized(InneractiveAdView inneractiveAdView) {
            }

            @Override
            public void inneractiveAdWillOpenExternalApp(InneractiveAdView inneractiveAdView) {
            }

            @Override
            public void inneractiveInternalBrowserDismissed(InneractiveAdView inneractiveAdView) {
            }
        };
    }

    @Override
    public View getBannerView() {
        return banner;
    }

    @Override
    public void unloadInternal() {
        // The null check makes an unload without a current view do nothing, including after a
        // refused load.
        if (banner != null) {
            banner.destroy();
            banner = null;
            InneractiveHelper.destroyInneractiveAdManager();
        }
    }
}
