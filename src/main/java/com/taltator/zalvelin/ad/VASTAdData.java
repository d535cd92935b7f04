/*
 * Immutable holder for the raw VAST XML that VASTAd keeps once the answer held an Ad element.
 */
package com.taltator.zalvelin.ad;

/**
 * A loaded VAST document, handed to the app, which plays it itself.
 */
public class VASTAdData {
    private final String vastXml;

    public VASTAdData(String vastXml) {
        this.vastXml = vastXml;
    }

    public String getVASTXml() {
        return vastXml;
    }
}
