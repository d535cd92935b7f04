/*
 * Per-network VAST settings: VASTAd appends getRequestParameters to its URL only when getAdNetwork
 * equals the loading ad's network.
 */
package com.taltator.zalvelin;

import java.util.HashMap;

/**
 * Request parameters an app gives for the VAST ads of one network, through
 * AATKit.setVASTRequestParameters.
 */
public abstract class VASTRequestParameters {
    public Integer VASTVersion;

    public abstract HashMap<String, String> getRequestParameters();

    public abstract AdNetwork getAdNetwork();
}
