/*
 * Reads and writes unsigned big-endian bit fields, the primitive under the consent record code.
 */
package com.taltator.zalvelin.consentUtil.consent;

/** Unsigned fields in a byte array; bit 0 is the most significant bit of the first byte. */
public final class Bits {

    public static long get(byte[] bytes, int offset, int length) {
        long value = 0;
        for (int i = offset; i < offset + length; i++) {
            // i>>3 picks the byte and 7-(i&7) the bit within it; e.g. byte 0x05 read at offset 0,
            // length 6 gives binary 000001, i.e. 1.
            value = (value << 1) | ((bytes[i >> 3] >> (7 - (i & 7))) & 1);
        }
        return value;
    }

    /** Writes the low length bits of value; higher bits are dropped. */
    public static void set(byte[] bytes, int offset, int length, long value) {
        for (int i = 0; i < length; i++) {
            int pos = offset + i;
            int mask = 0x80 >> (pos & 7);
            if (((value >> (length - 1 - i)) & 1) != 0) {
                bytes[pos >> 3] |= mask;
            } else {
                bytes[pos >> 3] &= ~mask;
            }
        }
    }
}
