/*
 * Covers the wrapper's plain init in one ordered test. Calls made before init must return neutral
 * values and send no events, and init then picks up rules written earlier to shared preferences.
 * Shake detection is switched on before the activity is resumed, and an accelerometer jolt opens
 * the debug dialog. A second AATKit.init must leave the first setup in place, so the wide screen's
 * banner still loads with an INNERACTIVE view.
 */
package com.zalvelin.aatkit_xamarin_wrapper;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ViewGroup;

import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.taltator.zalvelin.AATKit;
import com.taltator.zalvelin.module.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The plain init, on a screen wide enough for a leaderboard, with the rules kept by an earlier run
 * and the shake screen switched on before any activity.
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
        // Before init, ids are 0, names are empty, views are null and every action returns false.
        assertEquals(0, wrapper.createPlacement("wide", PlacementSize.MultiSizeBanner));
        assertFalse(wrapper.reloadPlacement(1));
        assertFalse(wrapper.hasAdForPlacement(1));
        assertFalse(wrapper.showPlacement(1));
        assertFalse(wrapper.isNetworkEnabled(AdNetwork.INNERACTIVE));
        assertNull(wrapper.getPlacementView(1));
        assertEquals("", wrapper.getPlacementName(1));
        assertEquals(0, wrapper.getPlacementId("wide"));
        wrapper.showConsentDialogIfNeeded();
        // The delegate has not been given to the wrapper yet, and none of the calls above may
        // produce an event.
        assertTrue(delegate.events.isEmpty());

        SharedPreferencesHelper.init(activity);
        // A stored rule in placement;network;key form. The test expects init to send the single
        // event obtainedAdRules false because it applies these kept rules.
        SharedPreferencesHelper.write("aatkit_rules", "wide;INNERACTIVE;spot-1");
        wrapper.init(activity.getApplication(), delegate);
        assertEquals(asList("obtainedAdRules false"), delegate.events);
        // The shake screen is switched on before the SDK has an activity.
        SensorManager sensors = (SensorManager) activity.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        wrapper.setDebugShakeEnabled(true);
        wrapper.onActivityResume(activity);
        // A reading of about 10.4 in magnitude, near gravity alone, must not open the dialog. With
        // x at 30 the magnitude is about 31.7, which must open it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {2, 3, 9.8f}).build());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {30, 3, 9.8f}).build());
        // The dialog's message must equal the debug info text exactly.
        assertEquals(wrapper.aatkitDebugInfo(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        wrapper.setDebugShakeEnabled(false);
        // Turning shake off must unregister the sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // A second init changes nothing, not even the delegate.
        AATKit.init(activity.getApplication(), new AATKitWrapper(), true, "wide;VUNGLE;app:video");
        // The second init's rules name VUNGLE, yet the placement must still load from the kept
        // INNERACTIVE rule.
        int id = wrapper.createPlacement("wide", PlacementSize.MultiSizeBanner);
        assertTrue(wrapper.reloadPlacement(id));
        delegate.await("haveAdWithBannerView " + id);
        // Inneractive loads a leaderboard only when asked for one.
        ViewGroup view = (ViewGroup) delegate.banners.get(0).bannerView();
        assertTrue(view.getChildAt(0) instanceof InneractiveAdView);
    }
}
