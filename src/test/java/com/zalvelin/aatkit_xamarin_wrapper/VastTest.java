/*
 * Loads VAST video ads for fullscreen placements from the StandInServer, which the first setUp
 * starts together with the wrapper's init. The anonymous wrapper subclass overrides
 * aatkitHaveVASTAd to keep each VAST document and to log a haveVASTAd event through the shared
 * delegate. Tests can then await it like any other callback.
 */
package com.zalvelin.aatkit_xamarin_wrapper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.taltator.zalvelin.AATKit;
import com.taltator.zalvelin.ad.VASTAdData;
import com.taltator.zalvelin.ad.vast.ThirdpresenceVASTRequestParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * Thirdpresence VAST ads from the stand-in server, after the init with rules caching off.
 */
@RunWith(RobolectricTestRunner.class)
public class VastTest {
    /**
     * The THIRDPRESENCE keys have two colon-separated parts, except the short placement's. For
     * that one-part key, the test expects the INNERACTIVE rule to deliver the ad instead.
     */
    private static final String RULES = "video;THIRDPRESENCE;player-1:com.example.app\n"
            + "short;THIRDPRESENCE;player-2\n"
            + "short;INNERACTIVE;spot-1";
    private static final RecordingDelegate delegate = new RecordingDelegate();
    private static final List<String> vastDocuments = new ArrayList<>();
    private static final AATKitWrapper wrapper = new AATKitWrapper() {
        @Override
        public void aatkitHaveVASTAd(int placementId, VASTAdData vastAdData) {
            vastDocuments.add(vastAdData.getVASTXml());
            delegate.events.add("haveVASTAd " + placementId);
        }
    };
    /**
     * Static because JUnit makes a new instance for every test, while the server start and init
     * must happen only once.
     */
    private static boolean started;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (!started) {
            StandInServer.start();
            wrapper.init(activity.getApplication(), delegate, false, RULES);
            started = true;
        }
        wrapper.onActivityResume(activity);
        // Events left from init or from earlier tests are dropped, so each await sees only its
        // own.
        delegate.events.clear();
    }

    @Test
    public void vastAdArrivesInTheRequestedVersion() throws Exception {
        int id = wrapper.createPlacement("video", PlacementSize.Fullscreen);
        assertTrue(wrapper.reloadPlacement(id));
        delegate.await("haveVASTAd " + id);
        String document = vastDocuments.get(vastDocuments.size() - 1);
        assertTrue(document, document.startsWith("<VAST version=\"2.0\"><Ad id=\"player-1\">"));
        assertTrue(wrapper.hasAdForPlacement(id));
        // The wrapper does not play VAST ads itself, so showPlacement answers false even while an
        // ad is held.
        assertFalse("the app plays it itself", wrapper.showPlacement(id));

        ThirdpresenceVASTRequestParameters parameters = new ThirdpresenceVASTRequestParameters();
        parameters.VASTVersion = 3;
        // Per-placement parameters ask for VAST 3. The reload passes true to force a new request
        // although an ad is held, and the new document must start with version 3.0.
        AATKit.setVASTRequestParameters(id, parameters);
        delegate.events.clear();
        assertTrue(wrapper.reloadPlacement(id, true));
        delegate.await("haveVASTAd " + id);
        document = vastDocuments.get(vastDocuments.size() - 1);
        assertTrue(document, document.startsWith("<VAST version=\"3.0\">"));
    }

    @Test
    public void aKeyWithOnePartFailsOverToTheNextRule() throws Exception {
        int id = wrapper.createPlacement("short", PlacementSize.Fullscreen);
        assertTrue(wrapper.reloadPlacement(id));
        delegate.await("haveAd " + id);
        // No VAST ad may arrive, so the haveAd must come from the next rule.
        assertFalse(delegate.events.contains("haveVASTAd " + id));
    }
}
