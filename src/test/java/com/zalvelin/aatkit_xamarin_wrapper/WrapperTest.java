/*
 * Exercises the wrapper against one shared SDK init. The first setUp passes RULES and test account
 * 74 through AATConfiguration and stores the events init produced. Later setUps only resume a
 * fresh activity and clear the events. The SDK keeps placements, network switches and keyword
 * settings across tests, so each test creates its own placement, and tests that disable a network
 * or add keyword networks undo that before they end. Most tests reload a placement and await a
 * delegate event. loadedKeywords reloads a banner and reads the keywords off its INNERACTIVE view.
 */
package com.zalvelin.aatkit_xamarin_wrapper;

import static java.util.Arrays.asList;
import static java.util.Collections.frequency;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.taltator.zalvelin.module.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The wrapper's features, as the Xamarin side calls them, after one init with a configuration. The
 * SDK keeps its state across the tests, so each test has placements of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class WrapperTest {
    /**
     * One rule per line in placement;network;key form. Placements with several rules have them
     * listed in order. The malformed line stays in the stored text, as the first test shows.
     */
    private static final String RULES = "banner;INNERACTIVE;spot-1\n"
            + "multi;INNERACTIVE;spot-2\n"
            + "interstitial;INNERACTIVE;spot-3\n"
            + "not a rule\n"
            + "rewarded;VUNGLE;app-1:video-1\n"
            + "waterfall;VUNGLE;one-part\n"
            + "waterfall;THIRDPRESENCE;player-1:com.example\n"
            + "waterfall;INNERACTIVE;spot-4\n"
            + "empty;VUNGLE;one-part\n"
            + "empty;INNERACTIVE;spot-5";
    private static final AATKitWrapper wrapper = new AATKitWrapper();
    private static final RecordingDelegate delegate = new RecordingDelegate();
    /**
     * Null until the first setUp runs, and it also serves as the flag that init has happened.
     */
    private static List<String> initEvents;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        wrapper.onActivityResume(activity);
        if (initEvents == null) {
            AATConfiguration config = new AATConfiguration();
            config.initialRules = RULES;
            config.testModeAccountID = 74;
            wrapper.init(activity.getApplication(), delegate, config);
            // Copied before the clear below, so initAppliesAndKeepsTheRules sees init's events
            // whichever test runs first.
            initEvents = new ArrayList<>(delegate.events);
        }
        delegate.events.clear();
    }

    @Test
    public void initAppliesAndKeepsTheRules() {
        assertEquals(asList("obtainedAdRules true"), initEvents);
        // The rules are stored exactly as given, the malformed line included.
        assertEquals(RULES, SharedPreferencesHelper.read("aatkit_rules", null));
    }

    @Test
    public void bannerViewIsKeptAndHoldsTheLatestBanner() throws Exception {
        int id = wrapper.createPlacement("banner", PlacementSize.Banner320x53);
        assertTrue(wrapper.reloadPlacement(id));
        delegate.await("haveAd " + id);
        ViewGroup view = (ViewGroup) wrapper.getPlacementView(id);
        InneractiveAdView first = (InneractiveAdView) view.getChildAt(0);

        delegate.events.clear();
        assertTrue(wrapper.reloadPlacement(id));
        delegate.await("haveAd " + id);
        // Reloading keeps the same container view and swaps its single child for a new ad view.
        assertSame(view, wrapper.getPlacementView(id));
        assertEquals(1, view.getChildCount());
        assertNotSame(first, view.getChildAt(0));
    }

    @Test
    public void multiSizeBannerHandsOverItsView() throws Exception {
        int id = wrapper.createPlacement("multi", PlacementSize.MultiSizeBanner);
        wrapper.reloadPlacement(id);
        delegate.await("haveAdWithBannerView " + id);
        // A multi-size banner has no placement view. Its view travels with the MultiSizeBanner
        // handed to the delegate.
        assertNull(wrapper.getPlacementView(id));

        MultiSizeBanner banner = delegate.banners.get(delegate.banners.size() - 1);
        ViewGroup view = (ViewGroup) banner.bannerView();
        assertTrue(view.getChildAt(0) instanceof InneractiveAdView);
        activity.addContentView(view, new ViewGroup.LayoutParams(320, 53));
        assertSame(view, banner.bannerView());
        // destroy empties the container the app added to its layout.
        banner.destroy();
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void fullscreenPausesAndResumesTheApp() throws Exception {
        int id = wrapper.createPlacement("interstitial", PlacementSize.Fullscreen);
        assertFalse(wrapper.showPlacement(id));
        assertTrue(wrapper.reloadPlacement(id));
        // A reload is refused while one is running, and again while an unshown ad is held. Passing
        // true forces it.
        assertFalse("already loading", wrapper.reloadPlacement(id));
        delegate.await("haveAd " + id);
        assertTrue(wrapper.hasAdForPlacement(id));
        assertFalse("holds an unshown ad", wrapper.reloadPlacement(id));
        assertTrue(wrapper.reloadPlacement(id, true));
        RecordingDelegate.idle();

        assertTrue(wrapper.showPlacement(id));
        assertFalse(wrapper.hasAdForPlacement(id));
        wrapper.onActivityResume(activity);
        // Order traced: showingEmpty from the early showPlacement, one haveAd for each of the two
        // loads, pauseForAd at the show, and resumeAfterAd when the activity resumes again.
        assertEquals(asList("showingEmpty " + id, "haveAd " + id, "haveAd " + id, "pauseForAd " + id,
                "resumeAfterAd " + id), delegate.events);
    }

    @Test
    public void rewardedVideoShownOnArrivalEarnsTheIncentive() throws Exception {
        final int id = wrapper.createRewardedVideoPlacement("rewarded");
        // The hook clears itself first, so it shows the ad only once.
        delegate.onHaveAd = new Runnable() {
            @Override
            public void run() {
                delegate.onHaveAd = null;
                wrapper.showPlacement(id);
            }
        };
        wrapper.reloadPlacement(id);
        delegate.await("userEarnedIncentive " + id);
        assertTrue(delegate.events.contains("pauseForAd " + id));
        // Resuming the activity after the video is what produces resumeAfterAd.
        wrapper.onActivityResume(activity);
        assertTrue(delegate.events.contains("resumeAfterAd " + id));
    }

    @Test
    public void waterfallMovesOnUntilNoRuleIsLeft() throws Exception {
        // Vungle refuses the one-part key at once, Thirdpresence fails later with no server.
        int id = wrapper.createPlacement("waterfall", PlacementSize.Fullscreen);
        assertTrue(wrapper.reloadPlacement(id));
        delegate.await("haveAd " + id);

        int empty = wrapper.createPlacement("empty", PlacementSize.Fullscreen);
        int native_ = wrapper.createPlacement("empty", PlacementSize.Native);
        // With INNERACTIVE off, the empty placement has only its one-part VUNGLE key left, so
        // reload returns false and noAd follows.
        wrapper.setNetworkEnabled(AdNetwork.INNERACTIVE, false);
        assertFalse(wrapper.isNetworkEnabled(AdNetwork.INNERACTIVE));
        assertFalse(wrapper.reloadPlacement(empty));
        wrapper.setNetworkEnabled(AdNetwork.INNERACTIVE, true);
        // The Native placement is refused even with INNERACTIVE enabled again.
        assertFalse(wrapper.reloadPlacement(native_));
        // The comparison is exact, so no other event may arrive between these three.
        assertEquals(asList("haveAd " + id, "noAd " + empty, "noAd " + native_), delegate.events);
    }

    @Test
    public void autoReloadRunsWhileTheActivityIsResumed() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        int id = wrapper.createPlacement("banner", PlacementSize.Banner320x53);
        wrapper.startPlacementAutoReload(id);
        // idle runs the first load at once, and 30 more seconds bring exactly one timed reload:
        // two haveAd events.
        main.idle();
        main.idleFor(Duration.ofSeconds(30));
        assertEquals(2, frequency(delegate.events, "haveAd " + id));

        // While the activity is paused, 90 seconds bring no reload. Resuming restarts the cycle,
        // and 30 seconds give the third haveAd.
        wrapper.onActivityPause(activity);
        main.idleFor(Duration.ofSeconds(90));
        assertEquals(2, frequency(delegate.events, "haveAd " + id));
        wrapper.onActivityResume(activity);
        main.idleFor(Duration.ofSeconds(30));
        assertEquals(3, frequency(delegate.events, "haveAd " + id));

        // After stopping, 90 seconds bring no reload even though the activity is resumed.
        wrapper.stopPlacementAutoReload(id);
        main.idleFor(Duration.ofSeconds(90));
        assertEquals(3, frequency(delegate.events, "haveAd " + id));
    }

    @Test
    public void keywordsReachOnlyTheChosenNetworks() throws Exception {
        int id = wrapper.createPlacement("banner", PlacementSize.Banner320x53);
        // Values for one key are joined by commas. The placement's own map then replaces the
        // global one for that placement.
        wrapper.setTargetingInfo(singletonMap("sport", asList("golf", "tennis")));
        assertEquals("golf,tennis", loadedKeywords(id));
        wrapper.setTargetingInfo(id, singletonMap("music", asList("jazz")));
        assertEquals("jazz", loadedKeywords(id));

        // Once any network is listed, only listed networks get keywords, so INNERACTIVE gets null
        // until it is added too.
        wrapper.addAdNetworkForKeywordTargeting(AdNetwork.VUNGLE);
        assertNull(loadedKeywords(id));
        wrapper.addAdNetworkForKeywordTargeting(AdNetwork.INNERACTIVE);
        assertEquals("jazz", loadedKeywords(id));
        // Both are removed, so later tests again send keywords to every network.
        wrapper.removeAdNetworkForKeywordTargeting(AdNetwork.INNERACTIVE);
        wrapper.removeAdNetworkForKeywordTargeting(AdNetwork.VUNGLE);
    }

    private String loadedKeywords(int id) throws Exception {
        delegate.events.clear();
        wrapper.reloadPlacement(id);
        delegate.await("haveAd " + id);
        return ((InneractiveAdView) ((ViewGroup) wrapper.getPlacementView(id)).getChildAt(0)).getKeywords();
    }

    @Test
    public void placementsAreFoundByNameAndId() {
        int id = wrapper.createPlacement("lookup", PlacementSize.Banner300x250);
        assertEquals("lookup", wrapper.getPlacementName(id));
        assertEquals(id, wrapper.getPlacementId("lookup"));
        // An unknown id gives an empty name, and an unknown name gives -1.
        assertEquals("", wrapper.getPlacementName(999));
        assertEquals(-1, wrapper.getPlacementId("unknown"));
    }

    @Test
    public void debugInfoNamesTheSettingsAndPlacements() {
        wrapper.createPlacement("debugged", PlacementSize.Banner468x60);
        // SMAATO is disabled so the info lists it, then enabled again at the end because the SDK
        // state is shared.
        wrapper.setNetworkEnabled(AdNetwork.SMAATO, false);
        assertTrue(wrapper.aatkitVersion().startsWith("1.8.3 (internal "));
        String info = wrapper.aatkitDebugInfo();
        // The info must name the wrapper version, test account 74, the disabled network, and the
        // placement with its size and state.
        for (String part : asList("Xamarin 1.8.3", "74", "SMAATO", "debugged (Banner468x60, no ad)")) {
            assertTrue(part + " not in " + info, info.contains(part));
        }
        wrapper.setNetworkEnabled(AdNetwork.SMAATO, true);
    }
}
