// Stand-in for the Inneractive SDK's interstitial, written from its callers: fills every request
// and "shows" the ad by reporting it shown and dismissed.
package com.inneractive.api.ads.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InneractiveInterstitialView {
    private InneractiveInterstitialAdListener listener;
    private boolean ready;
    private boolean destroyed;

    public interface InneractiveInterstitialAdListener {
        void inneractiveInterstitialLoaded(InneractiveInterstitialView inneractiveInterstitialView);

        void inneractiveInterstitialFailed(InneractiveInterstitialView inneractiveInterstitialView, InneractiveErrorCode inneractiveErrorCode);

        void inneractiveInterstitialShown(InneractiveInterstitialView inneractiveInterstitialView);

        void inneractiveInterstitialClicked(InneractiveInterstitialView inneractiveInterstitialView);

        void inneractiveInterstitialDismissed(InneractiveInterstitialView inneractiveInterstitialView);

        void inneractiveAdWillOpenExternalApp(InneractiveAdView inneractiveAdView);

        void inneractiveInternalBrowserDismissed(InneractiveAdView inneractiveAdView);

        void inneractiveInterstitialVideoCompleted(InneractiveInterstitialView inneractiveInterstitialView);
    }

    /**
     * The spot id is ignored here, while the SDK uses it to pick which ad to request.
     */
    public InneractiveInterstitialView(Context context, String spotId) {
    }

    // The stand-in serves every request alike and plays no video, so these settings change nothing.
    public void setMediationName(InneractiveMediationName mediationName) {
    }

    public void setKeywords(String keywords) {
    }

    public void setVideoConfig(InneractiveFullscreenVideoConfig videoConfig) {
    }

    public void setInterstitialAdListener(InneractiveInterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * The failed callback is never called here, since every load succeeds.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    ready = true;
                    if (listener != null) {
                        listener.inneractiveInterstitialLoaded(InneractiveInterstitialView.this);
                    }
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * No screen is opened and the clicked and video-completed callbacks never fire here, unlike
     * the SDK, which plays the ad full screen.
     */
    public boolean showAd() {
        if (!ready) {
            return false;
        }
        ready = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.inneractiveInterstitialShown(InneractiveInterstitialView.this);
                    listener.inneractiveInterstitialDismissed(InneractiveInterstitialView.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        ready = false;
    }
}
