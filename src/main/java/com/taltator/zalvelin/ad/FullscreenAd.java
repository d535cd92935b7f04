/*
 * Adapter whose loaded ad is displayed on request through showInternal.
 */
package com.taltator.zalvelin.ad;

public abstract class FullscreenAd extends Ad {
    /**
     * Returns whether the ad is being shown.
     */
    public abstract boolean showInternal();
}
