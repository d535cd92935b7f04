/*
 * Encodes a record as unpadded URL-safe base64 on one line, which fromBase64String reads back to
 * the same bytes.
 */
package com.taltator.zalvelin.consentUtil.consent;

import android.util.Base64;

public final class VendorConsentEncoder {

    public static String toBase64String(VendorConsent consent) {
        // java.util.Base64 needs API 26, hence android.util.Base64.
        return Base64.encodeToString(consent.toByteArray(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
