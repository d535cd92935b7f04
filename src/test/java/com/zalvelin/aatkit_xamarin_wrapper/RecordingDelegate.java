/*
 * Records every wrapper callback as a string in events, in arrival order, so tests can compare
 * whole sequences or wait for one entry. Multi-size banners are also kept in banners for the view
 * checks. idle and await run Robolectric's main looper, which must run before callbacks posted to
 * it arrive.
 */
package com.zalvelin.aatkit_xamarin_wrapper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Xamarin side in the tests: records each callback as "name placementId".
 */
public class RecordingDelegate implements AATKitWrapper.Delegate {
    /**
     * Tests clear this list between steps, so it holds only what arrived after the last clear.
     */
    public final List<String> events = new ArrayList<>();
    public final List<MultiSizeBanner> banners = new ArrayList<>();
    /**
     * Run in aatkitHaveAd, as an app that shows its ads on arrival does.
     */
    public Runnable onHaveAd;

    public static void idle() {
        // Runs the tasks on the main looper that are due now. Tasks scheduled for later stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the event arrives; answers from other threads take a moment.
     */
    public void await(String event) throws InterruptedException {
        // 200 rounds of 25 ms give about five seconds. On failure, the message prints the events
        // that did arrive.
        for (int i = 0; i < 200 && !events.contains(event); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue(event + " not in " + events, events.contains(event));
    }

    @Override
    public void aatkitHaveAdForPlacementWithBannerView(int placementId, MultiSizeBanner banner) {
        banners.add(banner);
        events.add("haveAdWithBannerView " + placementId);
    }

    @Override
    public void aatkitHaveAd(int placementId) {
        events.add("haveAd " + placementId);
        // The hook runs after the event is recorded, so a show started from it logs its own events
        // after the haveAd entry.
        if (onHaveAd != null) {
            onHaveAd.run();
        }
    }

    @Override
    public void aatkitNoAd(int placementId) {
        events.add("noAd " + placementId);
    }

    @Override
    public void aatkitPauseForAd(int placementId) {
        events.add("pauseForAd " + placementId);
    }

    @Override
    public void aatkitResumeAfterAd(int placementId) {
        events.add("resumeAfterAd " + placementId);
    }

    @Override
    public void aatkitShowingEmpty(int placementId) {
        events.add("showingEmpty " + placementId);
    }

    @Override
    public void aatkitUserEarnedIncentive(int placementId) {
        events.add("userEarnedIncentive " + placementId);
    }

    @Override
    public void aatkitObtainedAdRules(boolean hasChanged) {
        events.add("obtainedAdRules " + hasChanged);
    }

    @Override
    public void aatkitManagedConsentNeedsUserInterface() {
        events.add("managedConsentNeedsUserInterface");
    }

    @Override
    public void aatkitManagedConsentCompletion() {
        events.add("managedConsentCompletion");
    }
}
