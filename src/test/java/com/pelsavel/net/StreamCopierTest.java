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
        new Random(7).nextBytes(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(data.length, StreamCopier.copy(new Object[]{new ByteArrayInputStream(data), out}));
        assertArrayEquals(data, out.toByteArray());
    }
}
