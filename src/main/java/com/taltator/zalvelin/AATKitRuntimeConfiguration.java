/*
 * Holds the settings that AATKit.reconfigure applies. consentRequired and useGeoLocation are
 * always copied and default to true; the consent values are copied only when set.
 */
package com.taltator.zalvelin;

/**
 * Settings that can change after init through AATKit.reconfigure. Unset consent parts (null)
 * leave the earlier ones in force.
 */
public class AATKitRuntimeConfiguration {
    AATKit.Consent simpleConsent;
    boolean consentRequired = true;
    DetailedConsentImplementation detailedConsent;
    boolean useGeoLocation = true;

    public void setSimpleConsent(AATKit.Consent simpleConsent) {
        this.simpleConsent = simpleConsent;
    }

    public void setConsentRequired(boolean consentRequired) {
        this.consentRequired = consentRequired;
    }

    public void setDetailedConsent(DetailedConsentImplementation detailedConsent) {
        this.detailedConsent = detailedConsent;
    }

    public void setUseGeoLocation(boolean useGeoLocation) {
        this.useGeoLocation = useGeoLocation;
    }
}
