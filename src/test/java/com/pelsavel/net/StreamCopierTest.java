/*
 * Checks that StreamCopier.copy passes every byte through and returns the count, both normally and
 * with Config.debugMode on.
 */
package com.pelsavel.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;

public class StreamCopierTest {

    @Test
    public void copiesTheWholeStreamAcrossSeveralBuffers() throws Exception {
        byte[] data = new byte[50_000];
        // A fixed seed makes the data the same on every run.
        new Random(7).nextBytes(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(data.length, StreamCopier.copy(new Object[]{new ByteArrayInputStream(data), out}));
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    public void debugModeWritesWhatItCounts() throws Exception {
        byte[] data = {1, 2, 3};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The flag is static, so the finally block resets it even when the assertion fails,
        // keeping it from leaking into other tests.
        Config.debugMode = true;
        try {
            assertEquals(3, StreamCopier.copy(new Object[]{new ByteArrayInputStream(data), out}));
        } finally {
            Config.debugMode = false;
        }
        assertArrayEquals(data, out.toByteArray());
    }
}
