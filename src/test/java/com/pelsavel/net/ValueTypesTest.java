/*
 * Plain JUnit checks on small value types. They cover cloning and equality of ConnectionOptions,
 * bit tests on Capabilities.flags and merging Http2Settings over DEFAULT. They also cover byte
 * classing in Utf8Bytes and the values the exceptions carry.
 */
package com.pelsavel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.HashMap;

import org.junit.Test;

public class ValueTypesTest {

    @Test
    public void connectionOptionsCopiesAreEqualButNotTheSame() throws Exception {
        ConnectionOptions options = new ConnectionOptions();
        Object copy = options.clone();
        assertNotSame(options, copy);
        assertEquals(options, copy);
        assertEquals(options.hashCode(), copy.hashCode());
        assertNotEquals(options, "options");
    }

    @Test
    public void capabilityFlagsHoldWhenTheirBitsAreSet() {
        Capabilities capabilities = new Capabilities();
        assertFalse(capabilities.hasFlag1(new Object[0]));
        // 12 is binary 1100: the 8 and 4 bits are set and the 1 bit is clear.
        capabilities.flags = 12;
        assertTrue(capabilities.hasFlag8(new Object[0]));
        assertTrue(capabilities.hasFlag4(new Object[0]));
        assertFalse(capabilities.hasFlag1(new Object[0]));
        // 23 is 16 + 4 + 2 + 1, which holds every bit of 22 (16 + 4 + 2). 6 holds 4 and 2 but not
        // 16, and the test expects false for it.
        capabilities.flags = 23;
        assertTrue(capabilities.hasFlag22(new Object[0]));
        capabilities.flags = 6;
        assertFalse(capabilities.hasFlag22(new Object[0]));
        assertEquals(1, capabilities.getType(new Object[0]));
    }

    @Test
    public void http2SettingsMergeOverridesTheDefaults() {
        HashMap overrides = new HashMap();
        // In HTTP/2, setting 5 is SETTINGS_MAX_FRAME_SIZE, and it is the only one overridden here.
        overrides.put((short) 5, 99);
        Http2Settings merged = Http2Settings.DEFAULT.merge(new Object[]{new Http2Settings(overrides)});
        assertEquals(99, merged.getMaxFrameSize(new Object[0]));
        assertEquals(30000, merged.getInitialWindowSize(new Object[0]));
        // DEFAULT still answers 30000, so merge leaves it unchanged.
        assertEquals(30000, Http2Settings.DEFAULT.getMaxFrameSize(new Object[0]));
        assertEquals(4, merged.getType(new Object[0]));
    }

    @Test
    public void utf8LeadAndContinuationBytesAreToldApart() {
        // The bytes come as Java's signed bytes: 0xE2 is -30 and 0x85 is -123.
        assertTrue(Utf8Bytes.isAscii(new Object[]{0x41}));
        assertFalse(Utf8Bytes.isAscii(new Object[]{(int) (byte) 0xC3}));
        // 0xE2 & 0xE0 is 0xE0, while 0xC3 & 0xE0 is 0xC0. 0x85 & 0xC0 is 0x80, the continuation
        // pattern.
        assertTrue(Utf8Bytes.isHighBitsE0(new Object[]{(int) (byte) 0xE2}));
        assertFalse(Utf8Bytes.isHighBitsE0(new Object[]{(int) (byte) 0xC3}));
        assertTrue(Utf8Bytes.isHighBits80(new Object[]{(int) (byte) 0x85}));
        assertTrue(Utf8Bytes.isNotContinuation(new Object[]{0x41}));
        assertFalse(Utf8Bytes.isNotContinuation(new Object[]{(int) (byte) 0x85}));
    }

    @Test
    public void exceptionsCarryTheirValues() {
        // The number exceeds a long's range, and the message is its full decimal text.
        assertEquals("12345678901234567890", new BigIntegerException(new BigInteger("12345678901234567890")).getMessage());
        assertEquals("not found", new NamedException("not found").getMessage());
        boolean before = RuntimeState.flag;
        // Set only while the exception is built; the test expects RuntimeState.flag to differ
        // afterwards.
        TimedException.pendingReset = 1;
        assertEquals(7, new TimedException(7, 99L).code);
        TimedException.pendingReset = 0;
        assertNotEquals(before, RuntimeState.flag);
    }
}
