/*
 * Starts with a null string. At each init or reconfigure it takes whatever the default preferences
 * hold under the consent key, null included.
 */
package com.taltator.zalvelin;

import android.content.Context;

/**
 * Takes the consent string that a consent screen, this SDK's or another, has stored.
 */
public class ConsentAutomatic extends DetailedConsentImplementation {
    public ConsentAutomatic() {
        super(null);
    }

    @Override
    void reconfigure(Context context) {
        setConsentString(readConsentStringFromSharedPreferences(context));
    }
}
