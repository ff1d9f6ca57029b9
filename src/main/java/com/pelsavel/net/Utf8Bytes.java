/*
 * Bit tests on a byte value boxed as an Integer in args[0]. Most mask the high bits and compare
 * with a negative constant, so they expect sign-extended bytes.
 */
package com.pelsavel.net;

public final class Utf8Bytes {
    public static final boolean isHighBitsE0(Object[] args) {
        // -32 keeps the top three bits: (byte)0xE5 is -27, and -27 & -32 is -32, so the result is
        // true.
        return (((Integer) args[0]).intValue() & -32) == -32;
    }

    public static final boolean isHighBits80(Object[] args) {
        return (((Integer) args[0]).intValue() & -16) == -128;
    }

    public static final boolean isHighBitsA0(Object[] args) {
        return (((Integer) args[0]).intValue() & -32) == -96;
    }

    public static final boolean isAscii(Object[] args) {
        return (((Integer) args[0]).intValue() & -128) == 0;
    }

    public static final boolean isHighBits90(Object[] args) {
        return (((Integer) args[0]).intValue() & -16) == -112;
    }

    public static final boolean isNotContinuation(Object[] args) {
        // The value is masked to 0..255 first, so signed and unsigned input give the same answer.
        // The result is true for 0 to 127 and for 224 and above, and false for 128 to 223.
        int h = ((Integer) args[0]).intValue() & 255;
        return h <= 127 || h >= 224;
    }
}
