/*
 * Base for the detailed consent kinds. It keeps one consent string in memory and offers helpers to
 * write it to, and read it from, the app's default shared preferences under one shared key. Each
 * subclass's reconfigure decides where the string comes from.
 */
package com.taltator.zalvelin;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * A detailed (IAB) consent. Its string is kept where every consent screen and ad SDK looks for
 * it: the app's default preferences, under the IAB key.
 */
public abstract class DetailedConsentImplementation {
    static final String CONSENT_STRING_KEY = "IABConsent_ConsentString";

    private String consentString;

    public DetailedConsentImplementation(String consentString) {
        this.consentString = consentString;
    }

    public String getConsentString() {
        return consentString;
    }

    void setConsentString(String consentString) {
        this.consentString = consentString;
    }

    /**
     * Called by AATKit at init and reconfigure.
     */
    abstract void reconfigure(Context context);

    void saveConsentStringToSharedPreferences(Context context) {
        // apply() updates the preferences in memory at once and writes them to disk in the
        // background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(CONSENT_STRING_KEY, consentString).apply();
    }

    static String readConsentStringFromSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(CONSENT_STRING_KEY, null);
    }
}
