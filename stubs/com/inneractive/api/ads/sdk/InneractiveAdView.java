// Stand-in for the Inneractive SDK's banner view, written from its callers: a placeholder view
// that fills every request.
package com.inneractive.api.ads.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class InneractiveAdView extends TextView {
    private String keywords;
    private InneractiveBannerAdListener listener;
    private boolean destroyed;

    public enum AdType {
        Banner, Rectangle
    }

    public interface InneractiveBannerAdListener {
        void inneractiveBannerLoaded(InneractiveAdView inneractiveAdView);

        void inneractiveBannerFailed(InneractiveAdView inneractiveAdView, InneractiveErrorCode inneractiveErrorCode);

        void inneractiveBannerClicked(InneractiveAdView inneractiveAdView);

        void inneractiveBannerExpanded(InneractiveAdView inneractiveAdView);

        void inneractiveBannerCollapsed(InneractiveAdView inneractiveAdView);

        void inneractiveBannerResized(InneractiveAdView inneractiveAdView);

        void inneractiveAdWillOpenExternalApp(InneractiveAdView inneractiveAdView);

        void inneractiveInternalBrowserDismissed(InneractiveAdView inneractiveAdView);
    }

    /**
     * The spot id and ad type are ignored here, while the SDK uses the spot id to pick which ad to
     * request.
     */
    public InneractiveAdView(Context context, String spotId, AdType adType) {
        super(context);
        setBackgroundColor(0xFF1A237E);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setText("Ad");
    }

    // The stand-in serves every request alike and never refreshes, so these settings change nothing.
    public void setMediationName(InneractiveMediationName mediationName) {
    }

    public void setRefreshInterval(int seconds) {
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setBannerAdListener(InneractiveBannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * Only the loaded callback ever fires here; the SDK also calls the failed, clicked, expanded
     * and other callbacks as those events happen.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.inneractiveBannerLoaded(InneractiveAdView.this);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
