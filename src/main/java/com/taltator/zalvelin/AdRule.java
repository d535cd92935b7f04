/*
 * Fixed once built. Placement reads these fields to choose the adapter and pass the ad id.
 */
package com.taltator.zalvelin;

/**
 * One line of the ad rules: which network, with which ad id, fills a placement of that name.
 */
public class AdRule {
    final String placementName;
    final AdNetwork network;
    final String adId;

    AdRule(String placementName, AdNetwork network, String adId) {
        this.placementName = placementName;
        this.network = network;
        this.adId = adId;
    }

    public AdNetwork getNetwork() {
        return network;
    }
}
