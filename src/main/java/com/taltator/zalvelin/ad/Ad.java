/*
 * Base for ad adapters: setup stores the rule and listener, load starts a request, and the notify
 * helpers report its outcome back to the listener. setup must come first, because load reads the
 * rule and the helpers call the listener without null checks.
 */
package com.taltator.zalvelin.ad;

import android.app.Activity;
import android.util.Log;

import com.taltator.zalvelin.AdRule;
import com.taltator.zalvelin.BannerSize;
import com.taltator.zalvelin.module.Logger;
import com.taltator.zalvelin.module.TargetingInformation;

/**
 * Common base of the ad adapters: one instance per load, reporting to the placement that created
 * it.
 */
public abstract class Ad {
    public static final String REWARDED_VIDEO_PREFIX = "RewardedVideo";

    private AdRule config;
    private AdListener listener;

    /**
     * Implemented by the placement. Adapters call it on the main thread.
     */
    public interface AdListener {
        void onAdLoaded(Ad ad);

        void onAdFailedToLoad(Ad ad, String error);

        void onAdClicked(Ad ad);

        void onAdShown(Ad ad);

        void onUserEarnedIncentive(Ad ad);
    }

    public void setup(AdRule config, AdListener listener) {
        this.config = config;
        this.listener = listener;
    }

    public AdRule getConfig() {
        return config;
    }

    /**
     * Returns whether the load started; the result arrives through the listener.
     */
    public boolean load(Activity activity, String adId, BannerSize size, TargetingInformation targetingInformation) {
        // The level check avoids building the message string when verbose logging is off.
        if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.v(this, "Loading " + config.getNetwork() + " ad " + adId);
        }
        // The base returns true unconditionally; subclasses call it for the log line and supply
        // their own result.
        return true;
    }

    public void unload() {
        unloadInternal();
    }

    /**
     * Subclasses release whatever their load acquired; unload only forwards here.
     */
    protected abstract void unloadInternal();

    /**
     * Strips one leading prefix: 'RewardedVideo123' gives '123', and ids without it pass
     * unchanged.
     */
    protected String removeRewardedVideoPrefix(String adId) {
        return adId.startsWith(REWARDED_VIDEO_PREFIX) ? adId.substring(REWARDED_VIDEO_PREFIX.length()) : adId;
    }

    protected void notifyListenerThatAdWasLoaded() {
        listener.onAdLoaded(this);
    }

    protected void notifyListenerThatAdFailedToLoad(String error) {
        listener.onAdFailedToLoad(this, error);
    }

    protected void notifyListenerThatAdWasClicked() {
        listener.onAdClicked(this);
    }

    protected void notifyListenerThatAdIsShown() {
        listener.onAdShown(this);
    }

    protected void notifyListenerThatUserEarnedIncentive() {
        listener.onUserEarnedIncentive(this);
    }
}
