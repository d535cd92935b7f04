/*
 * Supplies this network's VAST request parameters: a single v entry set to the configured version
 * plus ".0", or null when no version is set, tied to the AdNetwork constant that getAdNetwork
 * returns.
 */
package com.taltator.zalvelin.ad.vast;

import com.taltator.zalvelin.AdNetwork;
import com.taltator.zalvelin.VASTRequestParameters;

import java.util.HashMap;

public class ThirdpresenceVASTRequestParameters extends VASTRequestParameters {
	@Override
	public HashMap<String, String> getRequestParameters() {
		if (VASTVersion != null) {
			final HashMap<String, String> returnMap = new HashMap<>();
			returnMap.put("v", VASTVersion + ".0");
			return returnMap;
		} else {
			return null;
		}
	}

	@Override
	public AdNetwork getAdNetwork() {
		return AdNetwork.THIRDPRESENCE;
	}
}
