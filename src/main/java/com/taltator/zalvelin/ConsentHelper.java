/*
 * Holds the consent settings copied from the last init or reconfigure and answers per network.
 * When a detailed consent string exists and the network has a vendor id, the decoded string
 * decides between OBTAINED and WITHHELD. Otherwise, or when decoding fails, the simple consent
 * applies, and UNKNOWN when that is unset too.
 */
package com.taltator.zalvelin;

import android.content.Context;
import android.util.Log;

import com.taltator.zalvelin.consentUtil.consent.VendorConsentDecoder;
import com.taltator.zalvelin.module.Logger;

import java.util.EnumMap;
import java.util.Map;

/**
 * The consent in force, as the last init or reconfigure set it, answered per network.
 */
public class ConsentHelper {
    /**
     * The networks with adapters or screens here, by their ids in the bundled vendorlist.json.
     */
    private static final Map<AdNetwork, Integer> VENDOR_IDS = new EnumMap<>(AdNetwork.class);

    static {
        // A network missing from this map never uses the detailed string and gets only the simple
        // consent.
        VENDOR_IDS.put(AdNetwork.INNERACTIVE, 1);
        VENDOR_IDS.put(AdNetwork.VUNGLE, 2);
        VENDOR_IDS.put(AdNetwork.THIRDPRESENCE, 3);
        VENDOR_IDS.put(AdNetwork.CRITEO, 4);
        VENDOR_IDS.put(AdNetwork.RUBICON, 5);
    }

    private static boolean consentRequired = true;
    private static AATKit.Consent simpleConsent;
    private static DetailedConsentImplementation detailedConsent;

    /**
     * Consent parts the configuration leaves unset keep their earlier values.
     */
    static void reconfigure(Context context, AATKitRuntimeConfiguration configuration) {
        // Always overwritten, unlike the two consent values below.
        consentRequired = configuration.consentRequired;
        if (configuration.simpleConsent != null) {
            simpleConsent = configuration.simpleConsent;
        }
        if (configuration.detailedConsent != null) {
            detailedConsent = configuration.detailedConsent;
            // The detailed consent refreshes itself at once. For ManagedConsent this may ask its
            // delegate to show the consent screen before init returns.
            detailedConsent.reconfigure(context);
        }
    }

    public static boolean isConsentRequired() {
        return consentRequired;
    }

    public static String getConsentString() {
        return detailedConsent != null ? detailedConsent.getConsentString() : null;
    }

    public static AATKit.Consent getConsentForNetwork(AdNetwork network) {
        String consentString = getConsentString();
        Integer vendorId = VENDOR_IDS.get(network);
        if (consentString != null && vendorId != null) {
            try {
                // Decoded anew on every call. For example, a string that allows vendor 2 gives
                // OBTAINED for VUNGLE.
                boolean allowed = VendorConsentDecoder.fromBase64String(consentString).isVendorAllowed(vendorId);
                return allowed ? AATKit.Consent.OBTAINED : AATKit.Consent.WITHHELD;
            } catch (RuntimeException e) {
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.w(ConsentHelper.class, "The consent string does not decode, so the simple consent applies: " + e);
                }
            }
        }
        return simpleConsent != null ? simpleConsent : AATKit.Consent.UNKNOWN;
    }
}
