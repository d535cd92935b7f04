/*
 * Shows a full-screen HTML ad, passed in through the launching Intent as markup plus a base URL,
 * in a WebView with a close button in the top right corner. onCreate reads the extras, and onStart
 * builds the frame and WebView and loads the markup. Closing by button, back key or link tap
 * destroys the WebView, broadcasts the finish action and finishes the activity. Tapping a link
 * that has a host also broadcasts the click action and opens the link with ACTION_VIEW. Load, HTTP
 * and SSL errors are logged once per activity instance through the failed flag.
 */
package com.taltator.zalvelin.ad.fullscreens;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.taltator.zalvelin.module.Logger;
import com.taltator.zalvelin.module.Utils;

public class CriteoFullscreenActivity extends Activity {

    /**
     * Broadcast actions sent by this activity: ActivityFinish when it closes, AdClicked when a
     * link with a host is tapped.
     */
    public static final String ActivityFinish = "CRITEO_ACTIVITY_FINISH";
    public final static String AdClicked = "CRITEO_AD_CLICKED";
    /**
     * Extra keys the launching Intent fills with the ad markup and its base URL; a missing extra
     * is read as null.
     */
    public static final String INTENT_HTML = "Intent_HTML";
    public static final String INTENT_BASE_URL = "Intent_base_URL";

    /**
     * Close button side length in dp, converted to pixels when it is laid out.
     */
    private static final int CLOSE_BUTTON_SIZE = 44;

    private String baseUrl;
    private String htmlString;
    private FrameLayout adFrame;
    private WebView webView;
    /**
     * Set by the first error callback so later errors are not logged again; it is never cleared.
     */
    private boolean failed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which only runs later in onStart through show.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        baseUrl = intent.getStringExtra(INTENT_BASE_URL);
        htmlString = intent.getStringExtra(INTENT_HTML);
    }

    @SuppressLint({"RtlHardcoded", "SetJavaScriptEnabled"})
    @Override
    protected void onStart() {
        super.onStart();
        // The views are built in onStart, not onCreate, so each start builds a new frame and
        // WebView, after destroying the WebView of the start before.
        if (webView != null) {
            adFrame.removeView(webView);
            webView.destroy();
        }
        adFrame = new FrameLayout(this);

        webView = new WebView(getApplicationContext());
        webView.setWebViewClient(createWebViewClient());
        webView.getSettings().setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mixed-content setting exists only from Lollipop on, hence the version check.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        // The base URL resolves relative links in the markup; the null last argument means no
        // history URL.
        webView.loadDataWithBaseURL(baseUrl, htmlString, "text/html", "UTF-8", null);

        ImageView closeButtonView = new ImageView(this);
        closeButtonView.setImageDrawable(new CloseDrawable());
        closeButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        });

        adFrame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the WebView so it is drawn above it; Gravity.RIGHT pins it to the right edge
        // even in right-to-left layouts, which the RtlHardcoded suppression covers.
        adFrame.addView(closeButtonView,
                new FrameLayout.LayoutParams(Utils.convertDpToPixel(this, CLOSE_BUTTON_SIZE),
                        Utils.convertDpToPixel(this, CLOSE_BUTTON_SIZE),
                        Gravity.RIGHT | Gravity.TOP
                ));

        show();
    }

    private void show() {
        setContentView(adFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    /**
     * Detaches the WebView from its parent before destroying it; an exception from stopLoading or
     * destroy is logged and swallowed so the finish broadcast and finish still run.
     */
    private void finishActivity() {
        ViewGroup parent = webView != null ? (ViewGroup) webView.getParent() : null;
        if (parent != null) {
            parent.removeView(webView);
        }
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.destroy();
            } catch (Exception e) {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.e(CriteoFullscreenActivity.this, "Exception when destroying WebView.", e);
                }
            }
            // Clearing the field makes later calls skip the WebView teardown.
            webView = null;
        }

        Intent intent = new Intent();
        intent.setAction(ActivityFinish);
        sendBroadcast(intent);
        finish();
    }

    private WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL with an authority part has a host and is handled here; one without, such
                // as a javascript: or data: URL, makes this return false so the WebView loads it
                // itself.
                Uri uri = Uri.parse(url);
                String host = uri.getHost();

                // Links with a host are treated as ad clicks and opened outside the ad
                boolean handled = false;
                if (host != null) {
                    handled = true;
                    Intent intent = new Intent();
                    intent.setAction(AdClicked);
                    sendBroadcast(intent);

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        if (Logger.isLoggable(Log.ERROR)) {
                            Logger.e(CriteoFullscreenActivity.this, "No app can open " + url, e);
                        }
                    }

                    // The ad closes after a click whether or not an app could open the link.
                    finishActivity();
                }
                return handled;
            }

            // This older error callback and the three below share the failed flag, so only the
            // first error from any of them is logged.
            @SuppressWarnings("StringConcatenationMissingWhitespace")
            @SuppressLint("NewApi")
            @Override
            public void onReceivedError(WebView view, int code, String description, String failingUrl) {
                super.onReceivedError(view, code, description, failingUrl);
                if (!failed) {
                    failed = true;
                    if (Logger.isLoggable(Log.ERROR)) {
                        Logger.e(CriteoFullscreenActivity.this, "WebView has encountered an error: " + description);
                    }
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (!failed) {
                    failed = true;
                    if (Logger.isLoggable(Log.ERROR)) {
                        Logger.e(CriteoFullscreenActivity.this, "WebView has encountered an error: " + error.getDescription());
                    }
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (!failed) {
                    failed = true;
                    if (Logger.isLoggable(Log.ERROR)) {
                        Logger.e(CriteoFullscreenActivity.this, "WebView has encountered an error: " + errorResponse.toString());
                    }
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @SuppressWarnings("StringConcatenationMissingWhitespace")
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling the handler stops the request instead of going on over the failing
                // connection.
                handler.cancel();
                if (!failed) {
                    failed = true;
                    if (Logger.isLoggable(Log.ERROR)) {
                        Logger.e(CriteoFullscreenActivity.this, "WebView has encountered an SSL error: " + error.toString());
                    }
                }
            }
        };
    }
}
