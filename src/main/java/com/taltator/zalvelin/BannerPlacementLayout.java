/*
 * A frame layout that owns at most one banner. setBanner tears down the current one first, and
 * destroy removes the view and unloads the ad.
 */
package com.taltator.zalvelin;

import android.content.Context;
import android.widget.FrameLayout;

import com.taltator.zalvelin.ad.BannerAd;

/**
 * Holds the view of one loaded banner. A new banner replaces and unloads the one before it.
 */
public class BannerPlacementLayout extends FrameLayout {
    private BannerAd banner;

    public BannerPlacementLayout(Context context) {
        super(context);
    }

    void setBanner(BannerAd banner) {
        destroy();
        this.banner = banner;
        addView(banner.getBannerView());
    }

    public void destroy() {
        if (banner != null) {
            removeAllViews();
            banner.unload();
            banner = null;
        }
    }
}
