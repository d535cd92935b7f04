/*
 * Requests VAST video ads from a fixed endpoint by filling the parameter hooks of the base VASTAd
 * request builder. load refuses when consent is required and withheld for this network, and
 * otherwise hands off to the base load. The ad key supplies a player ID and a bundle ID, which are
 * joined by device identifiers, the IP address, the user agent, the tracking preference and a
 * timestamp. The version parameter v is 2.0 by default, and the general-parameter hook sets it
 * from the configured VAST version.
 */
package com.taltator.zalvelin.ad.vast;

import android.app.Activity;
import android.util.Log;

import com.taltator.zalvelin.AATKit;
import com.taltator.zalvelin.BannerSize;
import com.taltator.zalvelin.ConsentHelper;
import com.taltator.zalvelin.VASTRequestParameters;
import com.taltator.zalvelin.ad.VASTAd;
import com.taltator.zalvelin.http.AdRequestParams;
import com.taltator.zalvelin.module.AdvertisingIdHelper;
import com.taltator.zalvelin.module.Logger;
import com.taltator.zalvelin.module.TargetingInformation;

import java.util.Map;

public class ThirdpresenceVASTAd extends VASTAd {

	private static final String BASE_URL = "https://a.thirdpresence.com/tpr-zalvelin/vast.jsp";

	@Override
	public boolean load(Activity launcherActivity, String adId, BannerSize bannerSize, TargetingInformation targetingInformation) {
		boolean result;
		// Only an explicit withheld consent blocks the load; when consent is not required, or is
		// in any other state, the base load runs.
		if (ConsentHelper.isConsentRequired() && ConsentHelper.getConsentForNetwork(getConfig().getNetwork()) == AATKit.Consent.WITHHELD) {
			notifyListenerThatAdFailedToLoad("GDPR consent witheld. Thirdpresence Vast ads will not load.");
			result = false;
		} else {
			result = super.load(launcherActivity, adId, bannerSize, targetingInformation);
		}
		return result;
	}

	@Override
	protected void putSDKRequestParameters(Map<String, String> requestParametersMap, String adId) {
		if (adId != null) {
			// For example, "P:B" yields playerid P and bundleid B, and any parts after the second
			// are ignored.
			final String[] parts = adId.split(":");
			if (parts.length < 2) {
				if (Logger.isLoggable(Log.WARN)) {
					Logger.w(this,"not enough arguments for Thirdpresence config! Check your network key configuration.");
				}
				// A key with too few parts, or a null key, throws instead of notifying the
				// listener, so the exception goes to whoever called this hook.
				throw new IllegalArgumentException("adId doesn't have two required parts");
			} else {
				requestParametersMap.put("playerid", parts[0]);
				requestParametersMap.put("bundleid", parts[1]);
				requestParametersMap.put("inapp", "true");
				requestParametersMap.put("advertisingid", AdvertisingIdHelper.getGoogleAdvertisingIdString());
				requestParametersMap.put("ipaddress", AdRequestParams.getIP());
				requestParametersMap.put("useragent", System.getProperty("http.agent"));
				// Sends "1" when limit ad tracking is enabled and "0" otherwise.
				requestParametersMap.put("donottrack", (AdvertisingIdHelper.isLimitAdTrackingEnabled()) ? "1" : "0");
				// Current epoch time in milliseconds.
				requestParametersMap.put("ts", Long.toString(System.currentTimeMillis()));
			}
		} else {
			throw new IllegalArgumentException("Error, the ad key is null!");
		}
	}

	@Override
	protected void putDefaultRequestParameters(Map<String, String> requestParametersMap) {
		requestParametersMap.put("v", "2.0");
	}

	@Override
	protected void putGeneralRequestParametersMap(Map<String, String> requestParametersMap, VASTRequestParameters parameters) {
		// Writes the same v key as the default; for example, a configured version 3 gives v=3.0.
		requestParametersMap.put("v", parameters.VASTVersion + ".0");
	}

	@Override
	protected String getBaseUrl() {
		return BASE_URL;
	}
}
