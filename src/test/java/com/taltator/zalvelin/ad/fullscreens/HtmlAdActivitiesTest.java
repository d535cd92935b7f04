/*
 * Tests the two HTML fullscreen ad activities. Each takes its markup from intent extras and shows
 * it in a WebView, the first child of a frame inside the content view, with a close control as the
 * frame's second child. The tests check how the HTML was loaded. checkCloseAndClick then builds
 * fresh activities and confirms three things: the close control and back each finish the activity
 * with one finish broadcast; about:blank is left to the WebView; any other link opens a view
 * intent, finishes the activity, and broadcasts click before finish. broadcastActions reads and
 * clears the recorded broadcasts, so every check starts empty.
 */
package com.taltator.zalvelin.ad.fullscreens;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HtmlAdActivitiesTest {
    private static final String HTML = "<html><body><a href=\"https://shop.example/item\">Buy</a></body></html>";

    @Test
    public void criteoShowsTheHtmlAtItsBaseUrlAndReportsCloseAndClick() {
        Intent intent = new Intent().putExtra(CriteoFullscreenActivity.INTENT_HTML, HTML)
                .putExtra(CriteoFullscreenActivity.INTENT_BASE_URL, "https://ads.example/");
        WebView webView = webView(Robolectric.buildActivity(CriteoFullscreenActivity.class, intent).setup().get());
        // The base URL is passed to loadDataWithBaseURL, so relative links in the markup resolve
        // against it.
        assertEquals(HTML, shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertEquals("https://ads.example/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        checkCloseAndClick(CriteoFullscreenActivity.class, intent, CriteoFullscreenActivity.ActivityFinish, CriteoFullscreenActivity.AdClicked);
    }

    @Test
    public void rubiconShowsTheHtmlAndReportsCloseAndClick() {
        Intent intent = new Intent().putExtra(RubiconFullscreenActivity.INTENT_HTML, HTML);
        ActivityController<RubiconFullscreenActivity> controller = Robolectric.buildActivity(RubiconFullscreenActivity.class, intent).setup();
        WebView webView = webView(controller.get());
        assertEquals(HTML, shadowOf(webView).getLastLoadData().data);
        // Stopping and restarting must destroy the old WebView and show the HTML again in a new
        // one, which is why the view is read afresh from the frame.
        controller.stop().restart();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        webView = webView(controller.get());
        assertEquals(HTML, shadowOf(webView).getLastLoadData().data);
        // Back destroys the current WebView as well.
        controller.get().onBackPressed();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        checkCloseAndClick(RubiconFullscreenActivity.class, intent, RubiconFullscreenActivity.ActivityFinish, RubiconFullscreenActivity.AdClicked);
    }

    private static ViewGroup adFrame(Activity activity) {
        // The first child of the content view is the ad frame. Child 0 of that frame is the
        // WebView and child 1 is the close control.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView webView(Activity activity) {
        return (WebView) adFrame(activity).getChildAt(0);
    }

    private static List<String> broadcastActions() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        List<String> actions = new ArrayList<>();
        for (Intent intent : application.getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        // Clearing after reading makes each call return only what arrived since the previous call.
        // The first call in checkCloseAndClick drops leftovers from the earlier checks.
        application.clearBroadcastIntents();
        return actions;
    }

    private static void checkCloseAndClick(Class<? extends Activity> type, Intent intent, String finishAction, String clickAction) {
        broadcastActions();
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Child 1 of the frame is the close control.
        adFrame(activity).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(asList(finishAction), broadcastActions());

        activity = Robolectric.buildActivity(type, intent).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(asList(finishAction), broadcastActions());

        activity = Robolectric.buildActivity(type, intent).setup().get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // about:blank is not taken over and leaves the activity open.
        assertFalse(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertFalse(activity.isFinishing());
        // A real link is taken over: an ACTION_VIEW intent for it is started, the activity
        // finishes, and the click broadcast comes before the finish broadcast.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://shop.example/item"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://shop.example/item"), opened.getData());
        assertTrue(activity.isFinishing());
        assertEquals(asList(clickAction, finishAction), broadcastActions());

        // With checkActivities(true), Robolectric makes startActivity fail when nothing resolves
        // the intent, as for this market link. The test still expects the click to count and the
        // activity to finish.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity = Robolectric.buildActivity(type, intent).setup().get();
        webView = webView(activity);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=shop"));
        assertTrue(activity.isFinishing());
        assertEquals(asList(clickAction, finishAction), broadcastActions());
    }
}
