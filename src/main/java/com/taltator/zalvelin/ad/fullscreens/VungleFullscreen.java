/*
 * Adapts the Vungle SDK to the FullscreenAd lifecycle for interstitial and rewarded placements.
 * load parses an ad key of the form app ID, colon, placement ID. It initialises the SDK once per
 * process, pushes consent, and then loadVungleAd either reports an ad that is already cached or
 * requests one. Static fields allow only one instance to hold the SDK at a time, and only one ad
 * key is ever accepted. showInternal plays the cached ad, and the playback callback turns start,
 * click, completion and errors into listener notifications.
 */
package com.taltator.zalvelin.ad.fullscreens;

import android.app.Activity;
import android.util.Log;

import com.taltator.zalvelin.AATKit;
import com.taltator.zalvelin.AdNetwork;
import com.taltator.zalvelin.BannerSize;
import com.taltator.zalvelin.ConsentHelper;
import com.taltator.zalvelin.ad.FullscreenAd;
import com.taltator.zalvelin.module.Logger;
import com.taltator.zalvelin.module.TargetingInformation;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

public class VungleFullscreen extends FullscreenAd {

	/**
	 * Ad key, with the rewarded prefix removed, from the first successful init; it is never
	 * cleared, so every later load with a different key fails.
	 */
	private static String initializedId;
	/**
	 * Process-wide hold on the SDK: load sets it, and only unloadInternal on the instance that set
	 * it clears it.
	 */
	private static boolean inUse;

	/**
	 * Marks this instance as the one that set inUse, so unloading an instance that was rejected
	 * does not release another instance's hold.
	 */
	private boolean thisInstanceInUse;

	/**
	 * Ensures the load is reported only once, for example when canPlayAd already succeeded and a
	 * load callback still arrives; it also suppresses load errors after a success.
	 */
	private boolean notifiedAdLoaded;
	private boolean isRewarded;
	private String placementId;

	@Override
	public boolean load(final Activity launcherActivity, String adId,
			final BannerSize bannerSize, TargetingInformation targetingInformation) {
		super.load(launcherActivity, adId, bannerSize, targetingInformation);
		boolean result = false;

		// Rewarded status is read before the prefix is stripped. The rest splits on colons, so
		// "app:placement" gives the app ID in part 0 and the placement ID in part 1, and any
		// further parts are ignored.
		isRewarded = adId.startsWith(REWARDED_VIDEO_PREFIX);
		adId = removeRewardedVideoPrefix(adId);
		final String[] adIdParts = adId.split(":");
		final String finalAdId = adId;
		// A key without a colon yields a single part, so the load fails and result stays false.
		if (adIdParts.length < 2) {
			if (Logger.isLoggable(Log.WARN)) {
				Logger.w(this, "not enough arguments for Vungle config! Check your network key configuration.");
			}
			notifyListenerThatAdFailedToLoad("adId doesn't have two required parts");
		} else {
			if (inUse) {
				notifyListenerThatAdFailedToLoad("Vungle fullscreen is already used on different placement.");
			} else if (initializedId != null && !adId.equals(initializedId)) {
				notifyListenerThatAdFailedToLoad("Vungle fullscreen is already initialized with different adId.");
			} else {
				// Both flags are set before the asynchronous init, so any load started while init
				// is running is already rejected.
				thisInstanceInUse = true;
				inUse = true;
				
				if (initializedId == null) {
					// Init uses only the app ID, and the placement is loaded from the success
					// callback.
					Vungle.init(adIdParts[0], launcherActivity.getApplicationContext(), new InitCallback() {
						@Override
						public void onSuccess() {
							// initializedId is set only on success, so after a failed init a later
							// load may use any key.
							initializedId = finalAdId;
							// Consent is pushed only when it is required and was explicitly
							// obtained or withheld; any other state leaves the SDK's consent
							// status as it is.
							if (ConsentHelper.isConsentRequired()) {
								if (ConsentHelper.getConsentForNetwork(AdNetwork.VUNGLE) == AATKit.Consent.OBTAINED) {
									Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
								} else if (ConsentHelper.getConsentForNetwork(AdNetwork.VUNGLE) == AATKit.Consent.WITHHELD) {
									Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
								}
							}
							loadVungleAd(adIdParts[1]);
						}

						@Override
						public void onError(Throwable throwable) {
							notifyListenerThatAdFailedToLoad("Failed to initialize: " + throwable.getMessage());
						}

						@Override
						public void onAutoCacheAdAvailable(String placementId) {
						}
					});
				} else {
					// The SDK is already initialised with this same key, so consent is pushed
					// again on every load before the placement is loaded directly.
					if (ConsentHelper.isConsentRequired()) {
						if (ConsentHelper.getConsentForNetwork(AdNetwork.VUNGLE) == AATKit.Consent.OBTAINED) {
							Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
						} else if (ConsentHelper.getConsentForNetwork(AdNetwork.VUNGLE) == AATKit.Consent.WITHHELD) {
							Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
						}
					}
					loadVungleAd(adIdParts[1]);
				}

				// true means the load has started, not that an ad is ready; the outcome reaches
				// the listener later.
				result = true;
			}
		}

		return result;
	}

	private void loadVungleAd(final String placementId) {
		this.placementId = placementId;
		// An ad that is already cached for the placement is reported at once, without a new load
		// request.
		if (Vungle.canPlayAd(placementId)) {
			notifiedAdLoaded = true;
			notifyListenerThatAdWasLoaded();
		} else {
			Vungle.loadAd(placementId, createLoadCallback());
		}
	}

	private LoadAdCallback createLoadCallback() {
		return new LoadAdCallback() {
			@Override
			public void onAdLoad(String placementReferenceId) {
				// Callbacks for any placement ID other than the one this instance loaded are
				// ignored.
				if (!notifiedAdLoaded && placementReferenceId.equals(placementId)) {
					notifiedAdLoaded = true;
					notifyListenerThatAdWasLoaded();
				}
			}

			@Override
			public void onError(String placementReferenceId, Throwable throwable) {
				if (!notifiedAdLoaded && placementReferenceId.equals(placementId)) {
					notifyListenerThatAdFailedToLoad(throwable.getMessage());
				}
			}
		};
	}

	private PlayAdCallback createPlaybackListener() {
		return new PlayAdCallback() {
			@Override
			public void onAdStart(String placementReferenceId) {
				if (placementReferenceId.equals(placementId)) {
					notifyListenerThatAdIsShown();
				}
			}

			@Override
			public void onAdEnd(String placementReferenceId, boolean completed, boolean isCTAClicked) {
				if (placementReferenceId.equals(placementId)) {
					// Click and reward are both taken from the end event; a rewarded ad grants the
					// incentive only when it was completed, and a non-rewarded ad never does.
					if (isCTAClicked) {
						notifyListenerThatAdWasClicked();
					}
					if (completed && isRewarded) {
						notifyListenerThatUserEarnedIncentive();
					}
				}
			}

			@Override
			public void onError(String placementReferenceId, Throwable throwable) {
				if (placementReferenceId.equals(placementId)) {
					notifyListenerThatAdFailedToLoad("Failed to play: " + throwable.getMessage());
				}
			}
		};
	}

	@Override
	public boolean showInternal() {
		boolean result = false;
		// Nothing is played and false is returned unless the SDK reports a playable ad for this
		// placement.
		if (Vungle.canPlayAd(placementId)) {
			Vungle.playAd(placementId, new AdConfig(), createPlaybackListener());
			result = true;
		}
		return result;
	}

	@Override
	protected void unloadInternal() {
		if (thisInstanceInUse) {
			inUse = false;
		}
	}
}
