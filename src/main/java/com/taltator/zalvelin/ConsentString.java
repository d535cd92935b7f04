/*
 * Holds the consent string given to the constructor and hands it to the parent class;
 * reconfiguring saves that string to shared preferences, and toString wraps it in braces.
 */
package com.taltator.zalvelin;

import android.content.Context;
import android.support.annotation.NonNull;

public class ConsentString extends DetailedConsentImplementation {
    public ConsentString(@NonNull String consentString) {
        super(consentString);
    }

    @Override
    public String toString() {
        return "ConsentString{" +
                "consentString='" + getConsentString() + '\'' +
                '}';
    }

    @Override
    void reconfigure(Context context) {
        saveConsentStringToSharedPreferences(context);
    }
}
