/*
 * Answers purpose and vendor questions by reading bits straight from the record bytes; the
 * constructor keeps the given array without copying it.
 */
package com.taltator.zalvelin.consentUtil.consent;

/** A version 1 consent record; fields are read from the bytes on each call. */
public final class VendorConsent {

    private final byte[] bytes;

    public VendorConsent(byte[] bytes) {
        this.bytes = bytes;
    }

    public boolean isPurposeAllowed(int purposeId) {
        // Purposes 1 to 24 map to bits 132 to 155; other ids are false without reading.
        return purposeId >= 1 && purposeId <= 24 && bit(132 + purposeId - 1);
    }

    public boolean isVendorAllowed(int vendorId) {
        if (vendorId < 1 || vendorId > getMaxVendorId()) {
            return false;
        }
        // Bit 172 selects the vendor layout: clear means one bit per vendor starting at bit 173.
        if (!bit(172)) {
            return bit(173 + vendorId - 1);
        }
        // In the range layout the listed ids are exceptions to the default: with default 1, a
        // range 5-9 denies vendor 7.
        boolean defaultConsent = bit(173);
        int entries = (int) Bits.get(bytes, 174, 12);
        int pos = 186;
        for (int i = 0; i < entries; i++) {
            boolean range = bit(pos);
            long start = Bits.get(bytes, pos + 1, 16);
            long end = range ? Bits.get(bytes, pos + 17, 16) : start;
            if (vendorId >= start && vendorId <= end) {
                return !defaultConsent;
            }
            // Each entry is a flag bit plus a 16-bit start and, for ranges, a 16-bit end: 33 or 17
            // bits.
            pos += range ? 33 : 17;
        }
        return defaultConsent;
    }

    public int getMaxVendorId() {
        return (int) Bits.get(bytes, 156, 16);
    }

    /** Epoch milliseconds; the record stores deciseconds. */
    public long getConsentRecordCreated() {
        return Bits.get(bytes, 6, 36) * 100;
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    private boolean bit(int offset) {
        return Bits.get(bytes, offset, 1) == 1;
    }
}
