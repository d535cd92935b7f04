/*
 * Tries its rules one network at a time. reload fetches the rules by name, loadNextRule builds the
 * adapter for the next usable rule and starts it, and the adapter's callbacks either keep the ad
 * or continue the walk. A loaded banner goes into a layout. A loaded fullscreen ad waits in
 * loadedAd until show hands it to the screen, and the next activity resume counts that shown ad as
 * closed.
 */
package com.taltator.zalvelin;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.taltator.zalvelin.ad.Ad;
import com.taltator.zalvelin.ad.BannerAd;
import com.taltator.zalvelin.ad.FullscreenAd;
import com.taltator.zalvelin.ad.VASTAd;
import com.taltator.zalvelin.ad.banners.InneractiveBanner;
import com.taltator.zalvelin.ad.fullscreens.InneractiveFullscreen;
import com.taltator.zalvelin.ad.fullscreens.VungleFullscreen;
import com.taltator.zalvelin.ad.vast.ThirdpresenceVASTAd;
import com.taltator.zalvelin.module.Logger;

import java.util.List;
import java.util.Map;

/**
 * One placement: it walks its rules in order until an adapter loads, and reports to the delegate.
 */
class Placement implements Ad.AdListener {
    /**
     * Milliseconds, so 30 seconds between automatic reloads.
     */
    private static final int AUTO_RELOAD_INTERVAL = 30000;
    /**
     * Width in density-independent pixels at or above which a multi-size banner takes the wide
     * size.
     */
    private static final int LEADERBOARD_BANNER_WIDTH = 728;

    final int id;
    final String name;
    final PlacementSize size;
    Map<String, List<String>> targetingInfo;
    VASTRequestParameters vastRequestParameters;

    /**
     * Bound to the main looper, so auto reload always runs there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<AdRule> rules;
    private int nextRule;
    /**
     * The adapter whose load is running. Callbacks from any other adapter are ignored, and while
     * this is set, reload refuses to start.
     */
    private Ad loadingAd;
    /**
     * True while an adapter's load call runs. A failure the adapter reports from inside that call
     * clears it and is left to the rule walk.
     */
    private boolean startingLoad;
    /**
     * Holds an ad that is ready but not yet shown; shownAd holds one handed to the screen and
     * waiting for the next resume.
     */
    private Ad loadedAd;
    private Ad shownAd;
    private BannerPlacementLayout placementView;
    private boolean autoReload;
    /**
     * Reloads without force and then reschedules itself, so once run it repeats every 30 seconds
     * until its callbacks are removed.
     */
    private final Runnable autoReloadTask = new Runnable() {
        @Override
        public void run() {
            reload(false);
            handler.postDelayed(this, AUTO_RELOAD_INTERVAL);
        }
    };

    Placement(int id, String name, PlacementSize size) {
        this.id = id;
        this.name = name;
        this.size = size;
    }

    private boolean isFullscreen() {
        return size == PlacementSize.Fullscreen || size == PlacementSize.Rewarded;
    }

    /**
     * The size the adapters are asked for: a multi-size banner takes the fixed size that fits the
     * screen. Null for placements that are not banners.
     */
    private BannerSize getBannerSize() {
        switch (size) {
            case Banner320x53:
                return BannerSize.Banner320x53;
            case Banner768x90:
                return BannerSize.Banner768x90;
            case Banner300x250:
                return BannerSize.Banner300x250;
            case Banner468x60:
                return BannerSize.Banner468x60;
            case MultiSizeBanner:
                DisplayMetrics metrics = AATKit.application.getResources().getDisplayMetrics();
                // For example, 1080 pixels at density 1.5 is 720, under 728, so the small size;
                // 1536 pixels at density 2 is 768, so the wide size.
                return metrics.widthPixels / metrics.density >= LEADERBOARD_BANNER_WIDTH
                        ? BannerSize.Banner768x90 : BannerSize.Banner320x53;
            default:
                return null;
        }
    }

    /**
     * Null means no adapter for this network and size, and the walk skips the rule. For example,
     * INNERACTIVE gives a fullscreen adapter for Fullscreen, a banner adapter for any banner size,
     * and nothing for Rewarded.
     */
    private Ad createAd(AdNetwork network) {
        switch (network) {
            case INNERACTIVE:
                if (size == PlacementSize.Fullscreen) {
                    return new InneractiveFullscreen();
                }
                return getBannerSize() != null ? new InneractiveBanner() : null;
            case VUNGLE:
                return isFullscreen() ? new VungleFullscreen() : null;
            case THIRDPRESENCE:
                return size == PlacementSize.Fullscreen ? new ThirdpresenceVASTAd() : null;
            default:
                return null;
        }
    }

    boolean reload(boolean force) {
        // A running load always blocks. An unshown fullscreen ad blocks too unless forced, while
        // banners always reload over the current one. For example, reload(false) on an
        // interstitial holding an unshown ad returns false.
        if (loadingAd != null || (isFullscreen() && loadedAd != null && !force)) {
            return false;
        }
        // Re-read at each reload, so new rules apply from the next walk on.
        rules = AATKit.getRules(name);
        nextRule = 0;
        return loadNextRule();
    }

    private boolean loadNextRule() {
        while (nextRule < rules.size()) {
            AdRule rule = rules.get(nextRule++);
            // Disabled networks and rules without an adapter are skipped with no callback.
            Ad ad = AATKit.isNetworkEnabled(rule.network) ? createAd(rule.network) : null;
            if (ad == null) {
                continue;
            }
            ad.setup(rule, this);
            if (ad instanceof VASTAd) {
                ((VASTAd) ad).setRequestParameters(vastRequestParameters);
            }
            String adId = size == PlacementSize.Rewarded ? Ad.REWARDED_VIDEO_PREFIX + rule.adId : rule.adId;
            // Set before load so that a success or failure reported from inside load is recognised
            // as this ad's.
            loadingAd = ad;
            startingLoad = true;
            boolean started = false;
            try {
                started = ad.load(AATKit.currentActivity, adId, getBannerSize(), AATKit.getTargetingInformation(this, rule.network));
            } catch (Exception e) {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.e(this, "Loading " + rule.network + " for placement " + name + " threw.", e);
                }
            }
            // Either load returned true with no failure inside it, so the callback is awaited.
            // Otherwise load returned false, threw, or onAdFailedToLoad cleared the flag inside
            // it. In those cases the adapter is unloaded and the loop moves on here instead of
            // recursing from the callback.
            if (started && startingLoad) {
                startingLoad = false;
                return true;
            }
            startingLoad = false;
            loadingAd = null;
            ad.unload();
        }
        // Reached when every rule was skipped or failed, or when there are no rules at all;
        // aatkitNoAd is reported once.
        if (AATKit.delegate != null) {
            AATKit.delegate.aatkitNoAd(id);
        }
        return false;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Callbacks from an adapter the walk has already given up on are dropped.
        if (ad != loadingAd) {
            return;
        }
        loadingAd = null;
        // Set before the delegate hears of it, so that it can show the ad at once.
        Ad previousAd = loadedAd;
        loadedAd = ad;
        AATKit.Delegate delegate = AATKit.delegate;
        // Each multi-size load gets a new layout handed to the delegate, and the placement keeps
        // no reference to it.
        if (size == PlacementSize.MultiSizeBanner) {
            BannerPlacementLayout layout = new BannerPlacementLayout(AATKit.application);
            layout.setBanner((BannerAd) ad);
            if (delegate != null) {
                delegate.aatkitHaveAdForPlacementWithBannerView(id, layout);
            }
        } else {
            if (ad instanceof BannerAd) {
                // The fixed layout unloads the previous banner itself; for other ads, one replaced
                // by a forced reload is unloaded here.
                getPlacementView().setBanner((BannerAd) ad);
            } else if (previousAd != null) {
                previousAd.unload();
            }
            // VAST ads are reported only through aatkitHaveVASTAd, never through aatkitHaveAd.
            if (delegate != null && ad instanceof VASTAd) {
                delegate.aatkitHaveVASTAd(id, ((VASTAd) ad).getAdData());
            } else if (delegate != null) {
                delegate.aatkitHaveAd(id);
            }
        }
    }

    @Override
    public void onAdFailedToLoad(Ad ad, String error) {
        if (ad != loadingAd) {
            return;
        }
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, ad.getConfig().getNetwork() + " failed for placement " + name + ": " + error);
        }
        loadingAd = null;
        // A failure inside load is only flagged here, and loadNextRule does the unload and moves
        // on. A later failure unloads the adapter and continues the walk from here.
        if (startingLoad) {
            startingLoad = false;
        } else {
            ad.unload();
            loadNextRule();
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Ad clicked on placement " + name);
        }
    }

    @Override
    public void onAdShown(Ad ad) {
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Ad shown on placement " + name);
        }
    }

    @Override
    public void onUserEarnedIncentive(Ad ad) {
        if (AATKit.delegate != null) {
            AATKit.delegate.aatkitUserEarnedIncentive(id);
        }
    }

    boolean hasAd() {
        return loadedAd != null;
    }

    boolean show() {
        // Only a fullscreen ad that actually starts showing counts. No ad, a banner, or a refused
        // show reports aatkitShowingEmpty and returns false.
        if (loadedAd instanceof FullscreenAd && ((FullscreenAd) loadedAd).showInternal()) {
            shownAd = loadedAd;
            // Cleared so that reload can fetch the next ad without force while this one is on
            // screen.
            loadedAd = null;
            if (AATKit.delegate != null) {
                AATKit.delegate.aatkitPauseForAd(id);
            }
            return true;
        }
        if (AATKit.delegate != null) {
            AATKit.delegate.aatkitShowingEmpty(id);
        }
        return false;
    }

    /**
     * The one view of a fixed-size banner placement, null for other placements.
     */
    BannerPlacementLayout getPlacementView() {
        // Multi-size banners get a new layout per load instead, so they have no fixed view.
        if (getBannerSize() == null || size == PlacementSize.MultiSizeBanner) {
            return null;
        }
        if (placementView == null) {
            // Created on first use and reused for every banner this placement loads.
            placementView = new BannerPlacementLayout(AATKit.application);
        }
        return placementView;
    }

    void setAutoReload(boolean autoReload) {
        this.autoReload = autoReload;
        // Removing first keeps at most one pending task. Enabling reloads at once and then every
        // 30 seconds.
        handler.removeCallbacks(autoReloadTask);
        if (autoReload) {
            autoReloadTask.run();
        }
    }

    /**
     * The app's activity is back, so a shown fullscreen ad has closed.
     */
    void onActivityResume() {
        // Runs on every resume, so any resume after a show counts as the close.
        if (shownAd != null) {
            Ad closedAd = shownAd;
            shownAd = null;
            if (AATKit.delegate != null) {
                AATKit.delegate.aatkitResumeAfterAd(id);
            }
            // Unloaded only after the delegate has heard of the resume.
            closedAd.unload();
        }
        // A resume restarts the countdown with a full interval instead of reloading at once.
        handler.removeCallbacks(autoReloadTask);
        if (autoReload) {
            handler.postDelayed(autoReloadTask, AUTO_RELOAD_INTERVAL);
        }
    }

    void onActivityPause() {
        handler.removeCallbacks(autoReloadTask);
    }

    @Override
    public String toString() {
        return name + " (" + size + ", " + (hasAd() ? "has an ad" : "no ad") + ")";
    }
}
