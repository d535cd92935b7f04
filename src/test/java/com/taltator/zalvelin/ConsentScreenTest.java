/*
 * Drives the managed consent screen under Robolectric. setUp builds a host activity, hands it to
 * the wrapper and initializes the SDK once with detailedConsent 2; the static wrapper and delegate
 * carry that state into every later test. openedList takes the ConsentActivity intent the wrapper
 * last started from the host. filledList polls the main looper until the purpose list is visible.
 * row, title and vendorsOf read rows straight from the adapter or open a purpose's vendor dialog.
 * The tests check that saved switches reach the default shared preferences as an IAB consent
 * string, and which list and translation the screen prefers.
 */
package com.taltator.zalvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;
import com.taltator.zalvelin.consentUtil.consent.VendorConsent;
import com.taltator.zalvelin.consentUtil.consent.VendorConsentDecoder;
import com.taltator.zalvelin.module.SharedPreferencesHelper;
import com.zalvelin.aatkit_xamarin_wrapper.AATConfiguration;
import com.zalvelin.aatkit_xamarin_wrapper.AATKitWrapper;
import com.zalvelin.aatkit_xamarin_wrapper.RecordingDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/**
 * The managed consent screen, after an init with detailed consent 2. No server answers unless a
 * test starts the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentScreenTest {
    /**
     * Static, like the delegate, because init runs only once. Later tests need the same wrapper
     * and the events it already recorded.
     */
    private static final AATKitWrapper wrapper = new AATKitWrapper();
    private static final RecordingDelegate delegate = new RecordingDelegate();
    private Activity activity;

    @Before
    public void setUp() {
        // Each test gets a fresh host activity. onActivityResume gives it to the wrapper, and
        // openedList later reads the next started intent from this activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        wrapper.onActivityResume(activity);
        // The SDK's initialized state outlives a single test, so only the first setUp in a run
        // performs init.
        if (!AATKitHelper.isInitialized()) {
            AATConfiguration config = new AATConfiguration();
            config.detailedConsent = 2;
            wrapper.init(activity.getApplication(), delegate, config);
        }
    }

    /**
     * Each call takes one started intent from the host. Call it exactly once after each show call,
     * or it builds from the wrong intent or from none.
     */
    private ListView openedList() throws InterruptedException {
        ConsentActivity screen = Robolectric.buildActivity(ConsentActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        return filledList(screen);
    }

    private static ListView filledList(ConsentActivity screen) throws InterruptedException {
        ListView list = screen.findViewById(R.id.purposesListView);
        // The list is filled asynchronously. The loop runs 200 rounds of main-looper idle plus a
        // 25 ms sleep, about five seconds, before the assert below fails with the list still
        // hidden.
        for (int i = 0; i < 200 && list.getVisibility() != View.VISIBLE; i++) {
            RecordingDelegate.idle();
            Thread.sleep(25);
        }
        assertEquals(View.VISIBLE, list.getVisibility());
        return list;
    }

    private static View row(ListView list, int position) {
        // No recycled view is passed, so every call inflates a new row. Two calls for one position
        // give two separate views.
        return list.getAdapter().getView(position, null, list);
    }

    private static String title(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.purposeTitleView)).getText().toString();
    }

    private static ListView vendorsOf(View purposeRow) {
        // The details button opens an AlertDialog. The vendor list is read from the latest dialog
        // Robolectric recorded.
        purposeRow.findViewById(R.id.purposeDetailsButton).performClick();
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cmp_list_view);
    }

    @Test
    public void savedChoicesReachTheAppAndShowWhenOpenedAgain() throws Exception {
        // Writing null over the cached vendor list keeps another test's cache out of this screen.
        // With no server running, the five purposes below come from the screen's other source.
        SharedPreferencesHelper.write("aatkit_vendorlist_json", null);
        // The init in setUp must already have reported that managed consent needs the user.
        assertTrue(delegate.events.contains("managedConsentNeedsUserInterface"));
        wrapper.showConsentDialogIfNeeded();
        ListView purposes = openedList();
        assertEquals(5, purposes.getCount());
        // Row 1 is the purpose whose switch-off later reads back as isPurposeAllowed(2) false.
        View personalisation = row(purposes, 1);
        ((Switch) personalisation.findViewById(R.id.purposeSwitch)).setChecked(false);
        ListView vendors = vendorsOf(personalisation);
        View criteo = row(vendors, 0);
        assertEquals("Criteo", ((TextView) criteo.findViewById(R.id.vendors_text_view)).getText().toString());
        ((Switch) criteo.findViewById(R.id.vendors_switch)).setChecked(false);
        View save = ((View) purposes.getParent()).findViewById(R.id.saveConsentSettingsButton);
        // Save is clicked twice. The checks below must still hold after the repeated click.
        save.performClick();
        save.performClick();

        assertTrue(delegate.events.contains("managedConsentCompletion"));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The screen stores its result in the default shared preferences under the IAB keys, and
        // the decoder reads it back from there.
        VendorConsent consent = VendorConsentDecoder.fromBase64String(preferences.getString("IABConsent_ConsentString", null));
        assertFalse(consent.isPurposeAllowed(2));
        assertTrue(consent.isPurposeAllowed(3));
        assertFalse(consent.isVendorAllowed(4));
        assertTrue(consent.isVendorAllowed(5));
        // The parsed strings hold one character per id starting at id 1. The 0 in second place of
        // the purpose string and in fourth place of the vendor string therefore match purpose 2
        // and vendor 4, the two switches turned off.
        assertEquals("101110000000000000000000", preferences.getString("IABConsent_ParsedPurposeConsents", null));
        assertEquals("11101", preferences.getString("IABConsent_ParsedVendorConsents", null));
        // The switched-off vendor also reaches ConsentHelper, which now withholds consent for
        // AdNetwork.CRITEO.
        assertEquals(AATKit.Consent.WITHHELD, ConsentHelper.getConsentForNetwork(AdNetwork.CRITEO));

        // showConsentDialog opens the screen even though consent is now complete. The reopened
        // switches must show the saved choices.
        wrapper.showConsentDialog();
        purposes = openedList();
        assertFalse(((Switch) row(purposes, 1).findViewById(R.id.purposeSwitch)).isChecked());
        assertTrue(((Switch) row(purposes, 2).findViewById(R.id.purposeSwitch)).isChecked());
        assertFalse(((Switch) row(vendorsOf(row(purposes, 1)), 0).findViewById(R.id.vendors_switch)).isChecked());
    }

    @Test
    @Config(qualifiers = "de")
    public void cachedListComesBeforeTheBundleAndOnlyItsOwnLanguageIsTaken() throws Exception {
        // A cached list of version 12 with a single purpose, plus a cached translation whose
        // language tag fr differs from the de locale set by @Config.
        SharedPreferencesHelper.write("aatkit_vendorlist_json", "{\"vendorListVersion\":12,\"vendors\":[],"
                + "\"purposes\":[{\"id\":1,\"name\":\"Cached purpose\",\"description\":\"\"}]}");
        SharedPreferencesHelper.write("aatkit_translated_purposes_json", "{\"vendorListVersion\":12,"
                + "\"purposes\":[{\"id\":1,\"name\":\"Zwischengespeichert\",\"description\":\"\"}]}");
        SharedPreferencesHelper.write("aatkit_translated_purposes_language", "fr");
        // The screen is built directly, not through the wrapper. Because the tag does not match
        // the locale, the translation is ignored and the untranslated cached name shows.
        ListView purposes = filledList(Robolectric.buildActivity(ConsentActivity.class).setup().get());
        assertEquals(1, purposes.getCount());
        assertEquals("Cached purpose", title(purposes, 0));

        // Once the stored tag matches the locale, the cached translation replaces the name.
        SharedPreferencesHelper.write("aatkit_translated_purposes_language", "de");
        purposes = filledList(Robolectric.buildActivity(ConsentActivity.class).setup().get());
        assertEquals("Zwischengespeichert", title(purposes, 0));
    }

    @Test
    @Config(qualifiers = "de")
    public void serversListAndGermanTranslationAreTaken() throws Exception {
        // The StandInServer answers the screen's requests here. The finally block stops it, so
        // later tests again see no server.
        HttpsServer server = StandInServer.start();
        try {
            ListView purposes = filledList(Robolectric.buildActivity(ConsentActivity.class).setup().get());
            assertEquals("Informationsspeicherung und -zugriff", title(purposes, 0));
            // Only the server's newer list still has this vendor.
            ListView vendors = vendorsOf(row(purposes, 4));
            assertEquals("Stand-in Server Vendor", ((TextView) row(vendors, 0).findViewById(R.id.vendors_text_view)).getText().toString());
        } finally {
            server.stop(0);
        }
    }
}
