package com.zalvelin.aatkit_xamarin_wrapper;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.taltator.zalvelin.AATKit;
import com.taltator.zalvelin.module.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The plain init, on a screen wide enough for a leaderboard, with the rules kept by an earlier run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp")
public class StartTest {

    @Test
    public void callsBeforeInitAreNeutralThenInitTakesTheKeptRules() throws Exception {
        AATKitWrapper wrapper = new AATKitWrapper();
        RecordingDelegate delegate = new RecordingDelegate();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        wrapper.onActivityResume(activity);
        assertEquals(0, wrapper.createPlacement("wide", PlacementSize.MultiSizeBanner));
        assertFalse(wrapper.reloadPlacement(1));
        assertFalse(wrapper.hasAdForPlacement(1));
        assertFalse(wrapper.showPlacement(1));
        assertFalse(wrapper.isNetworkEnabled(AdNetwork.INNERACTIVE));
        assertNull(wrapper.getPlacementView(1));
        assertEquals("", wrapper.getPlacementName(1));
        assertEquals(0, wrapper.getPlacementId("wide"));
        wrapper.showConsentDialogIfNeeded();
        assertTrue(delegate.events.isEmpty());

        SharedPreferencesHelper.init(activity);
        SharedPreferencesHelper.write("aatkit_rules", "wide;INNERACTIVE;spot-1");
        wrapper.init(activity.getApplication(), delegate);
        assertEquals(asList("obtainedAdRules false"), delegate.events);
        wrapper.onActivityResume(activity);

        // A second init changes nothing, not even the delegate.
        AATKit.init(activity.getApplication(), new AATKitWrapper(), true, "wide;VUNGLE;app:video");
        int id = wrapper.createPlacement("wide", PlacementSize.MultiSizeBanner);
        assertTrue(wrapper.reloadPlacement(id));
        delegate.await("haveAdWithBannerView " + id);
        // Inneractive loads a leaderboard only when asked for one.
        ViewGroup view = (ViewGroup) delegate.banners.get(0).bannerView();
        assertTrue(view.getChildAt(0) instanceof InneractiveAdView);
    }
}
