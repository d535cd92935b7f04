package com.zalvelin.aatkit_xamarin_wrapper;

import android.view.View;

import com.taltator.zalvelin.BannerPlacementLayout;

/**
 * Wraps the banner layout handed to aatkitHaveAdForPlacementWithBannerView.
 */
public class MultiSizeBanner {
    private BannerPlacementLayout banner;

    public MultiSizeBanner(BannerPlacementLayout layout) {
        banner = layout;
    }

    public View bannerView() {
        // Returns the layout itself, which is what the caller adds to its hierarchy.
        return banner;
    }

    public void destroy() {
        // Destroys the wrapped layout. This wrapper should not be used afterwards.
        banner.destroy();
    }
}
