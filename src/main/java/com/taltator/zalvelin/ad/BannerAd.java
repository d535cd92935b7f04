/*
 * Adapter whose loaded ad is delivered as a View through getBannerView.
 */
package com.taltator.zalvelin.ad;

import android.view.View;

public abstract class BannerAd extends Ad {
    public abstract View getBannerView();
}
