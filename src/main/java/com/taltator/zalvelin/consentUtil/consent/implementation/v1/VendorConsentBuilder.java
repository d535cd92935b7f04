/*
 * Collects header values, purposes and allowed vendors through chained setters, then build packs
 * them into a fresh record at the same bit offsets VendorConsent reads. Unset numbers stay 0 and
 * unset sets stay empty, but the language has no default and must be set before build. Each value
 * keeps only as many low bits as its field holds.
 */
package com.taltator.zalvelin.consentUtil.consent.implementation.v1;

import com.taltator.zalvelin.consentUtil.consent.Bits;
import com.taltator.zalvelin.consentUtil.consent.VendorConsent;

import java.util.Collections;
import java.util.Set;

/** Builds a version 1 record with the vendors always written as a bit field. */
public class VendorConsentBuilder {

    private long createdOn;
    private long lastUpdatedOn;
    private int cmpId;
    private int cmpVersion;
    private int consentScreenId;
    private String consentLanguage;
    private int vendorListVersion;
    /**
     * The given sets are kept as passed, not copied, until build reads them.
     */
    private Set<Integer> allowedPurposeIds = Collections.emptySet();
    private int maxVendorId;
    private int vendorEncodingType;
    private Set<Integer> bitField = Collections.emptySet();

    public VendorConsentBuilder withConsentRecordCreatedOn(long epochMillis) {
        createdOn = epochMillis;
        return this;
    }

    public VendorConsentBuilder withConsentRecordLastUpdatedOn(long epochMillis) {
        lastUpdatedOn = epochMillis;
        return this;
    }

    public VendorConsentBuilder withCmpID(int cmpId) {
        this.cmpId = cmpId;
        return this;
    }

    public VendorConsentBuilder withCmpVersion(int cmpVersion) {
        this.cmpVersion = cmpVersion;
        return this;
    }

    public VendorConsentBuilder withConsentScreenID(int consentScreenId) {
        this.consentScreenId = consentScreenId;
        return this;
    }

    /** Two upper-case letters, e.g. "EN". */
    public VendorConsentBuilder withConsentLanguage(String consentLanguage) {
        this.consentLanguage = consentLanguage;
        return this;
    }

    public VendorConsentBuilder withVendorListVersion(int vendorListVersion) {
        this.vendorListVersion = vendorListVersion;
        return this;
    }

    public VendorConsentBuilder withAllowedPurposeIds(Set<Integer> allowedPurposeIds) {
        this.allowedPurposeIds = allowedPurposeIds;
        return this;
    }

    public VendorConsentBuilder withMaxVendorId(int maxVendorId) {
        this.maxVendorId = maxVendorId;
        return this;
    }

    /** Only written into the header; the vendors are always a bit field. */
    public VendorConsentBuilder withVendorEncodingType(int vendorEncodingType) {
        this.vendorEncodingType = vendorEncodingType;
        return this;
    }

    public VendorConsentBuilder withBitField(Set<Integer> allowedVendorIds) {
        this.bitField = allowedVendorIds;
        return this;
    }

    public VendorConsent build() {
        // Enough whole bytes for the 173 header bits plus one per vendor: maxVendorId 10 needs 183
        // bits, so (173+10+7)/8 = 23 bytes.
        byte[] bytes = new byte[(173 + maxVendorId + 7) / 8];
        Bits.set(bytes, 0, 6, 1);
        // Times are stored in deciseconds, so 1234 ms becomes 12 and reads back as 1200.
        Bits.set(bytes, 6, 36, createdOn / 100);
        Bits.set(bytes, 42, 36, lastUpdatedOn / 100);
        // Twelve bits hold 0 to 4095; cmpId 5000 keeps only its low bits and is written as 904.
        Bits.set(bytes, 78, 12, cmpId);
        Bits.set(bytes, 90, 12, cmpVersion);
        Bits.set(bytes, 102, 6, consentScreenId);
        // Letters go in as offsets from 'A', so 'EN' is written as 4 and 13.
        Bits.set(bytes, 108, 6, consentLanguage.charAt(0) - 'A');
        Bits.set(bytes, 114, 6, consentLanguage.charAt(1) - 'A');
        Bits.set(bytes, 120, 12, vendorListVersion);
        // Ids out of range would land in neighbouring fields or past the array.
        for (int purposeId : allowedPurposeIds) {
            if (purposeId >= 1 && purposeId <= 24) {
                Bits.set(bytes, 132 + purposeId - 1, 1, 1);
            }
        }
        Bits.set(bytes, 156, 16, maxVendorId);
        Bits.set(bytes, 172, 1, vendorEncodingType);
        // Vendor ids outside 1 to maxVendorId are skipped, as they would fall past the array.
        for (int vendorId : bitField) {
            if (vendorId >= 1 && vendorId <= maxVendorId) {
                Bits.set(bytes, 173 + vendorId - 1, 1, 1);
            }
        }
        return new VendorConsent(bytes);
    }
}
