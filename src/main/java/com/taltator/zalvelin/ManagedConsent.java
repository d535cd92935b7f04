/*
 * Reads any stored consent string at reconfigure and asks its delegate for the consent screen when
 * none is stored. presentConsentDialog registers a close listener with ConsentActivity and then
 * starts it. When the screen closes, the listener stores the encoded string in memory and in the
 * default preferences, together with the purpose and vendor parts, and runs the caller's
 * completion.
 */
package com.taltator.zalvelin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Consent asked through this SDK's own screen, ConsentActivity. Without a stored answer it asks
 * its delegate to show the screen.
 */
public class ManagedConsent extends DetailedConsentImplementation {
    private static final String PURPOSE_CONSENTS_KEY = "IABConsent_ParsedPurposeConsents";
    private static final String VENDOR_CONSENTS_KEY = "IABConsent_ParsedVendorConsents";

    private final ManagedConsentDelegate delegate;

    public interface ManagedConsentDelegate {
        void managedConsentNeedsUserInterface(ManagedConsent consent);
    }

    /**
     * The languages the consent screen has labels for.
     */
    public enum Language {
        ENGLISH("en"),
        GERMAN("de"),
        FRENCH("fr");

        private final String languageCode;

        Language(String languageCode) {
            this.languageCode = languageCode;
        }

        public String getLanguageCode() {
            return languageCode;
        }
    }

    public ManagedConsent(ManagedConsentDelegate delegate) {
        super(null);
        this.delegate = delegate;
    }

    @Override
    void reconfigure(Context context) {
        setConsentString(readConsentStringFromSharedPreferences(context));
        if (getConsentString() == null) {
            // Runs inside AATKit.init or reconfigure, so the delegate is called before they
            // return.
            delegate.managedConsentNeedsUserInterface(this);
        }
    }

    public void presentConsentDialog(Activity activity, final Runnable completion) {
        // The application context is captured so the preferences can still be written after the
        // passed activity is gone.
        final Context context = activity.getApplicationContext();
        // Set before the activity starts, so the listener is in place when the screen closes.
        ConsentActivity.setOnCloseListener(new ConsentActivity.OnCloseListener() {
            @Override
            public void onClosed(String encodedString, String purposeSubstr, String vendorSubstr) {
                setConsentString(encodedString);
                saveConsentStringToSharedPreferences(context);
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString(PURPOSE_CONSENTS_KEY, purposeSubstr)
                        .putString(VENDOR_CONSENTS_KEY, vendorSubstr)
                        .apply();
                completion.run();
            }
        });
        activity.startActivity(new Intent(activity, ConsentActivity.class));
    }
}
