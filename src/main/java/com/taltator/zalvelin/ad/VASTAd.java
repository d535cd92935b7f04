/*
 * Loads a VAST ad: load builds a GET URL from default, adapter and app parameters, fetches it on a
 * background thread and, back on the main thread, keeps the XML if it holds an Ad element.
 * Subclasses supply the base URL and the parameter sets, and setRequestParameters takes effect
 * only when called before load. getAdData then exposes the XML until unload clears it.
 */
package com.taltator.zalvelin.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taltator.zalvelin.BannerSize;
import com.taltator.zalvelin.VASTRequestParameters;
import com.taltator.zalvelin.http.GetRequest;
import com.taltator.zalvelin.module.Logger;
import com.taltator.zalvelin.module.TargetingInformation;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Requests a VAST document from the network's server. The app plays it, so it is never shown
 * here.
 */
public abstract class VASTAd extends FullscreenAd {
    /**
     * Milliseconds, used for both the connect and the read timeout, so a request can wait up to
     * about 5 s for each.
     */
    private static final int TIMEOUT = 5000;

    private VASTRequestParameters requestParameters;
    private VASTAdData adData;

    protected abstract void putSDKRequestParameters(Map<String, String> requestParametersMap, String adId);

    protected abstract void putDefaultRequestParameters(Map<String, String> requestParametersMap);

    protected abstract String getBaseUrl();

    /**
     * A null map from the app adds nothing; its entries overwrite same-named default or adapter
     * values.
     */
    protected void putGeneralRequestParametersMap(Map<String, String> requestParametersMap, VASTRequestParameters parameters) {
        Map<String, String> values = parameters.getRequestParameters();
        if (values != null) {
            requestParametersMap.putAll(values);
        }
    }

    public void setRequestParameters(VASTRequestParameters requestParameters) {
        this.requestParameters = requestParameters;
    }

    public VASTAdData getAdData() {
        return adData;
    }

    @Override
    public boolean load(Activity activity, String adId, BannerSize size, TargetingInformation targetingInformation) {
        super.load(activity, adId, size, targetingInformation);
        // LinkedHashMap keeps insertion order, so the URL lists defaults first; a later put for an
        // existing key replaces the value but keeps its first position.
        Map<String, String> parameters = new LinkedHashMap<>();
        putDefaultRequestParameters(parameters);
        putSDKRequestParameters(parameters, adId);
        // App parameters are added last so they win, and only when they were set for this ad's
        // network.
        if (requestParameters != null && requestParameters.getAdNetwork() == getConfig().getNetwork()) {
            putGeneralRequestParametersMap(parameters, requestParameters);
        }
        StringBuilder url = new StringBuilder(getBaseUrl());
        // The separator changes only after a parameter is written, so a skipped null value never
        // leaves a stray '&': {a='x y', b=null, c='1'} gives base?a=x+y&c=1.
        char separator = '?';
        try {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                // Values the device does not have, such as an IP address, are left out.
                if (parameter.getValue() != null) {
                    url.append(separator).append(URLEncoder.encode(parameter.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
                    separator = '&';
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new GetRequest(url.toString(), null, new GetRequest.GetRequestListener() {
            @Override
            public void onGetRequestResponse(final String body) {
                // GetRequest calls back on its own thread; posting moves parsing, state changes
                // and listener calls to the main thread, where the listener expects them.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (holdsAd(body)) {
                            adData = new VASTAdData(body);
                            notifyListenerThatAdWasLoaded();
                        } else {
                            notifyListenerThatAdFailedToLoad("The VAST answer holds no ad.");
                        }
                    }
                });
            }

            @Override
            public void onGetRequestError() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListenerThatAdFailedToLoad("The VAST request failed.");
                    }
                });
            }
        }, TIMEOUT, TIMEOUT);
        return true;
    }

    private boolean holdsAd(String vastXml) {
        try {
            // Counts any element named Ad anywhere in the document; malformed XML counts as no ad.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(vastXml.getBytes("UTF-8")))
                    .getElementsByTagName("Ad").getLength() > 0;
        } catch (Exception e) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, "Failed to parse the VAST answer.", e);
            }
            return false;
        }
    }

    @Override
    public boolean showInternal() {
        return false;
    }

    @Override
    protected void unloadInternal() {
        adData = null;
    }
}
