/*
 * Collects the init-only settings on top of the runtime ones. AATKit.init reads it field by field.
 * The application is fixed at construction, and every other field is set through its setter before
 * init.
 */
package com.taltator.zalvelin;

import android.app.Application;

/**
 * Everything AATKit.init takes. A null bundle id means the app's package name, null rules mean
 * the cached ones.
 */
public class AATKitConfiguration extends AATKitRuntimeConfiguration {
    final Application application;
    String alternativeBundleId;
    String initialRules;
    /**
     * Defaults to on, so without initial rules the cached rules are used, and applied rules are
     * stored again.
     */
    boolean shouldCacheRules = true;
    boolean shouldReportUsingAlternativeBundleId = true;
    int testModeAccountId;
    AATKit.Delegate delegate;

    public AATKitConfiguration(Application application) {
        this.application = application;
    }

    public void setAlternativeBundleId(String alternativeBundleId) {
        this.alternativeBundleId = alternativeBundleId;
    }

    public void setInitialRules(String initialRules) {
        this.initialRules = initialRules;
    }

    public void setShouldCacheRules(boolean shouldCacheRules) {
        this.shouldCacheRules = shouldCacheRules;
    }

    public void setShouldReportUsingAlternativeBundleId(boolean shouldReportUsingAlternativeBundleId) {
        this.shouldReportUsingAlternativeBundleId = shouldReportUsingAlternativeBundleId;
    }

    public void setTestModeAccountId(int testModeAccountId) {
        this.testModeAccountId = testModeAccountId;
    }

    public void setDelegate(AATKit.Delegate delegate) {
        this.delegate = delegate;
    }
}
