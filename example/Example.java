/*
 * Runs one Robolectric test. It builds an activity, initializes the SDK through AATKitWrapper with
 * four inline rules, and creates a banner, an interstitial, a rewarded and a VAST video placement,
 * then asks each of them to reload. The delegate prints every callback and shows the interstitial
 * and rewarded placements as soon as they report an ad. The VAST ad comes through the overridden
 * aatkitHaveVASTAd, which sets vastArrived. The test then pumps the main looper until that flag is
 * set or the wait runs out, resumes the activity once more, and prints the banner view and the
 * debug info.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.taltator.zalvelin.ad.VASTAdData;
import com.zalvelin.aatkit_xamarin_wrapper.AATConfiguration;
import com.zalvelin.aatkit_xamarin_wrapper.AATKitWrapper;
import com.zalvelin.aatkit_xamarin_wrapper.MultiSizeBanner;
import com.zalvelin.aatkit_xamarin_wrapper.PlacementSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The Xamarin app's part, run under Robolectric, the Android host here: it drives the SDK through
 * AATKitWrapper, shows the fullscreen and rewarded ads when they arrive, and prints every
 * callback. The ad networks and the VAST server are the stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Each line is placement name;network;ad id. The names must equal the ones passed to
     * createPlacement below, because placements find their rules by exact name. The parser splits
     * with a limit of three, so the colons inside the last two ids stay part of the id.
     */
    private static final String RULES = "Banner;INNERACTIVE;banner-spot\n"
            + "Interstitial;INNERACTIVE;interstitial-spot\n"
            + "Rewarded;VUNGLE;app-id:rewarded-placement\n"
            + "Video;THIRDPRESENCE;player-id:com.example.app";

    private AATKitWrapper wrapper;
    /**
     * Assigned before any reload is asked for, so the delegate's comparison in aatkitHaveAd
     * already sees the real ids.
     */
    private int interstitial;
    private int rewarded;
    /**
     * Written by the VAST callback and read by the wait loop, which stops early once it is true.
     */
    private boolean vastArrived;

    private static void print(String callback) {
        System.out.println("callback: " + callback);
    }

    @Test
    public void run() throws Exception {
        StandInServer.start();
        // The wrapper drops VAST ads, so the app takes them from the SDK's own callback.
        wrapper = new AATKitWrapper() {
            @Override
            public void aatkitHaveVASTAd(int placementId, VASTAdData vastAdData) {
                print("aatkitHaveVASTAd(" + placementId + ") " + vastAdData.getVASTXml());
                vastArrived = true;
            }
        };
        // setup() drives the activity through create, start and resume, so a live activity is
        // handed to the wrapper.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        wrapper.onActivityResume(activity);

        AATConfiguration config = new AATConfiguration();
        config.initialRules = RULES;
        wrapper.init(activity.getApplication(), new AATKitWrapper.Delegate() {
            @Override
            public void aatkitHaveAdForPlacementWithBannerView(int placementId, MultiSizeBanner banner) {
                print("aatkitHaveAdForPlacementWithBannerView(" + placementId + ")");
            }

            @Override
            public void aatkitHaveAd(int placementId) {
                print("aatkitHaveAd(" + placementId + ")");
                // Only the two fullscreen placements are shown on arrival; banner and VAST
                // arrivals are just printed.
                if (placementId == interstitial || placementId == rewarded) {
                    wrapper.showPlacement(placementId);
                }
            }

            @Override
            public void aatkitNoAd(int placementId) {
                print("aatkitNoAd(" + placementId + ")");
            }

            @Override
            public void aatkitPauseForAd(int placementId) {
                print("aatkitPauseForAd(" + placementId + ")");
            }

            @Override
            public void aatkitResumeAfterAd(int placementId) {
                print("aatkitResumeAfterAd(" + placementId + ")");
            }

            @Override
            public void aatkitShowingEmpty(int placementId) {
                print("aatkitShowingEmpty(" + placementId + ")");
            }

            @Override
            public void aatkitUserEarnedIncentive(int placementId) {
                print("aatkitUserEarnedIncentive(" + placementId + ")");
            }

            @Override
            public void aatkitObtainedAdRules(boolean hasChanged) {
                print("aatkitObtainedAdRules(" + hasChanged + ")");
            }

            @Override
            public void aatkitManagedConsentNeedsUserInterface() {
                print("aatkitManagedConsentNeedsUserInterface()");
            }

            @Override
            public void aatkitManagedConsentCompletion() {
                print("aatkitManagedConsentCompletion()");
            }
        }, config);

        int banner = wrapper.createPlacement("Banner", PlacementSize.Banner320x53);
        // Stored in fields rather than locals because the delegate above reads them when an ad
        // arrives.
        interstitial = wrapper.createPlacement("Interstitial", PlacementSize.Fullscreen);
        rewarded = wrapper.createRewardedVideoPlacement("Rewarded");
        int video = wrapper.createPlacement("Video", PlacementSize.Fullscreen);
        for (int placement : new int[] {banner, interstitial, rewarded, video}) {
            wrapper.reloadPlacement(placement);
        }

        // The stand-ins answer on the main looper, the VAST server from another thread.
        for (int i = 0; i < 200 && !vastArrived; i++) {
            // The loop runs at most 200 rounds of idle and then a 25 ms sleep, so the wait is
            // capped near 5 seconds. Idling runs the queued main-looper callbacks, and the sleep
            // gives the other thread time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle runs whatever the final round queued, even when the loop ended on its
        // limit.
        shadowOf(Looper.getMainLooper()).idle();
        // Back from the ads.
        wrapper.onActivityResume(activity);

        System.out.println("banner view: " + wrapper.getPlacementView(banner));
        System.out.println(wrapper.aatkitDebugInfo());
    }
}
