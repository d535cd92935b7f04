/*
 * Shows HTML ad markup from the launching intent full screen in a WebView, with a close button in
 * the top-right corner. onCreate only reads the markup, while onStart rebuilds the frame and
 * WebView on every start, so the page reloads each time the activity comes back to the foreground.
 * The close button, the back key and any link navigation all go through finishActivity, which
 * tears down the WebView, broadcasts ActivityFinish and finishes. A link navigation also
 * broadcasts AdClicked and opens the URL externally. Load, HTTP and SSL errors only set the failed
 * flag and log the first one.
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

public class RubiconFullscreenActivity extends Activity {

	/**
	 * Action of the broadcast sent on every finishActivity call, after the WebView has been torn
	 * down; the intent carries no extras.
	 */
	public static final String ActivityFinish = "RUBICON_ACTIVITY_FINISH";
	/**
	 * Action of the broadcast sent when the page navigates to a URL that has a host, before the
	 * external view intent is started.
	 */
	public static final String AdClicked = "RUBICON_AD_CLICKED";

	/**
	 * Intent extra key for the HTML markup; onCreate reads it and each onStart loads it again.
	 */
	public static final String INTENT_HTML = "Intent_HTML";

	private WebView webView;
	private FrameLayout adFrame;
	private String htmlString;
	/**
	 * Shared by all four error callbacks so that only the first error is logged; it is never
	 * reset, not even when onStart builds a new WebView.
	 */
	private boolean failed;
	private static final int CLOSE_BUTTON_SIZE = 44; //dp units


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A missing extra leaves htmlString null, and onStart still passes that value to loadData.
		htmlString = getIntent().getStringExtra(INTENT_HTML);
	}

	@SuppressLint({ "RtlHardcoded", "SetJavaScriptEnabled" })
	@Override
	protected void onStart() {
		super.onStart();

		// onStart also runs after onStop, so the WebView from the previous start is detached from
		// its old frame and destroyed before a new one replaces it.
		if (webView != null) {
			adFrame.removeView(webView);
			webView.destroy();
		}
		adFrame = new FrameLayout(this);
		// The WebView is built on the application context, while the frame and the close button
		// use the activity.
		webView = new WebView(getApplicationContext());
		webView.setWebViewClient(createWebViewClient());
		webView.getSettings().setLoadWithOverviewMode(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Mixed-content mode exists only from API 21, hence the version guard; compatibility
			// mode lets an HTTPS page load some HTTP resources.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadData(htmlString, "text/html", "UTF-8");

		ImageView closeButtonView = new ImageView(this);
		closeButtonView.setImageDrawable(new CloseDrawable());
		closeButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishActivity();
			}
		});

		// The WebView is added first so that the close button, added second, is drawn above it.
		adFrame.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		adFrame.addView(closeButtonView, new FrameLayout.LayoutParams(Utils.convertDpToPixel(this, CLOSE_BUTTON_SIZE), Utils.convertDpToPixel(this, CLOSE_BUTTON_SIZE), Gravity.TOP | Gravity.RIGHT));

		show();
	}

	private void show() {
		// Replaces any frame set by an earlier onStart with the newly built one.
		setContentView(adFrame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onBackPressed() {
		finishActivity();
	}

	/**
	 * Close button, back press and clicks all end here. The WebView is detached, stopped and
	 * destroyed first, then ActivityFinish is broadcast, then the activity finishes.
	 */
	private void finishActivity() {
		// Removal clears the parent, so this check stops a second call from removing and
		// destroying the same WebView again.
		ViewGroup parent = (ViewGroup) webView.getParent();
		if (parent != null) {
			webView.stopLoading();
			parent.removeView(webView);
			webView.destroy();
		}

		Intent intent = new Intent();
		intent.setAction(ActivityFinish);
		sendBroadcast(intent);
		finish();
	}

	/**
	 * Each WebView from onStart gets a new client, but every client writes the activity's single
	 * failed flag.
	 */
	private WebViewClient createWebViewClient() {
		return new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL itself, and false lets it
				// navigate in place.
				boolean result = false;
				final String host = Uri.parse(url).getHost();
				// URLs without a host, such as about:blank or a javascript: URI, stay in the
				// WebView, and any URL with a host counts as a click.
				if (host != null) {
					//report the click via broadcast, as this activity is closed right away
					Intent intent = new Intent();
					intent.setAction(AdClicked);
					sendBroadcast(intent);

					Intent intentActionView = new Intent(Intent.ACTION_VIEW);
					intentActionView.setData(Uri.parse(url));
					// If no app can handle the URL, the error is only logged; the click broadcast
					// has already been sent and the activity still closes.
					try {
						startActivity(intentActionView);
					} catch (ActivityNotFoundException e) {
						if (Logger.isLoggable(Log.ERROR)) {
							Logger.e(RubiconFullscreenActivity.this, "No app can open " + url, e);
						}
					}
					result = true;
					finishActivity();
				}
				return result;
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Later errors are ignored once failed is set, so only the first error is logged.
				if (!failed) {
					failed = true;
					if (Logger.isLoggable(Log.ERROR)) {
						Logger.e(RubiconFullscreenActivity.this, "WebView has encountered an error: " + description);
					}
				}
			}

			// On API 23 and above this overload is called, and its base implementation forwards
			// main-frame errors to the deprecated overload; the failed check keeps such an error
			// from being logged twice.
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				if (!failed) {
					failed = true;
					if (Logger.isLoggable(Log.ERROR)) {
						Logger.e(RubiconFullscreenActivity.this, "WebView has encountered an error: " + error.getDescription());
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
						Logger.e(RubiconFullscreenActivity.this, "WebView has encountered an error: " + errorResponse.toString());
					}
				}
			}

			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Cancelling stops the load of the resource with the certificate error instead of
				// proceeding.
				handler.cancel();
				if (!failed) {
					failed = true;
					if (Logger.isLoggable(Log.ERROR)) {
						Logger.e(RubiconFullscreenActivity.this, "WebView has encountered an SSL error: " + error.toString());
					}
				}
			}
		};
	}
}
