/*
 * Turns a consent string into a VendorConsent after checking its alphabet, length and version
 * field.
 */
package com.taltator.zalvelin.consentUtil.consent;

import android.util.Base64;

public final class VendorConsentDecoder {

    /**
     * Accepts URL-safe or standard alphabet, with or without padding. Throws
     * IllegalArgumentException for bad base64, a version other than 1 or a truncated header.
     */
    public static VendorConsent fromBase64String(String consentString) {
        // Mapping '+' and '/' to their URL-safe forms lets one decoder handle both alphabets.
        String urlSafeString = consentString.replace('+', '-').replace('/', '_');
        // java.util.Base64 needs API 26. android.util.Base64 skips characters outside its
        // alphabet instead of failing, so those are rejected here.
        byte[] bytes = urlSafeString.matches("[\\w-]*=*")
                ? Base64.decode(urlSafeString, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) : new byte[0];
        int bits = bytes.length * 8;
        // The header needs 173 bits, or 186 with the range flag: 22 bytes (176 bits) pass the
        // first check, while 23 bytes (184) fail the second.
        if (bits < 173 || (Bits.get(bytes, 172, 1) == 1 && bits < 186) || Bits.get(bytes, 0, 6) != 1) {
            throw new IllegalArgumentException("Not a version 1 consent string: " + consentString);
        }
        return new VendorConsent(bytes);
    }
}
