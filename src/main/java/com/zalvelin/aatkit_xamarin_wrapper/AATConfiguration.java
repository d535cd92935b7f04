/*
 * Holds the settings that the configuration-based init copies into the SDK configuration; empty
 * bundle ID or rules strings mean unset, and the consent integers select cases.
 */
package com.zalvelin.aatkit_xamarin_wrapper;

public class AATConfiguration {
    public String alternativeBundleID = "";
    public String initialRules = "";
    public Boolean shouldCacheRules = true;
    public Boolean shouldReportMetricsUsingAlternativeBundleID = true;
    public int testModeAccountID = 0;
    public Boolean consentRequired = true;
    public int simpleConsent = 0;
    public int detailedConsent = 0;
    public String consentString = null;
    public boolean useGeoLocation = true;
}
