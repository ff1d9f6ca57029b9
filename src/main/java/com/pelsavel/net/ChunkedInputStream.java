package com.pelsavel.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChunkedInputStream extends InputStream {

    private static final String[] strings;

    private final HeaderParser headers;
    private InputStream in;
    private int chunkSize;
    private int chunkPos;
    private int bytesRead;
    private int limit;
    private boolean buffering;
    private ByteArrayOutputStream lineBuffer;
    private boolean chunkHeaderRead = false;

    static {
        // A run of XOR-masked segments; every segment after the first is
        // prefixed by a char holding its length.
        String[] decoded = new String[3];
        String packed = "";
        int length = 17;
        int count = 0;
        int pos = 0;
        while (true) {
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 58;
                        break;
                    case 1:
                        mask = 47;
                        break;
                    case 2:
                        mask = 90;
                        break;
                    case 3:
                        mask = 12;
                        break;
                    case 4:
                        mask = 74;
                        break;
                    case 5:
                        mask = 56;
                        break;
                    default:
                        mask = 106;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            decoded[count++] = new String(chars).intern();
            pos += length;
            if (pos >= packed.length()) {
                break;
            }
            length = packed.charAt(pos);
            pos++;
        }
        strings = decoded;
    }

    public ChunkedInputStream(InputStream in, final HeaderParser headers, int limit) {
        this.in = in;
        this.headers = headers;
        this.limit = limit;
        String value = headers.getHeader(new Object[] {
                strings[0]
        });
        if (value != null && value.equals(strings[2])) {
            this.buffering = true;
        }
        if (buffering) {
            lineBuffer = new ByteArrayOutputStream();
        }
    }

    private int readChunkSize(Object[] args) throws IOException {
        boolean debug = RuntimeFlags.debug;
        lineBuffer.reset();
        if (chunkHeaderRead) {
            readCrlf(new Object[] {});
        }
        for (;;) {
            int c = in.read();
            if (c < 0) {
                if (!debug) {
                    return -1;
                } else {
                    c = -1;
                }
            }
            if (c == '\r' && (!debug)) {
                continue;
            }
            if (c == '\n' && (!debug)) {
                break;
            }
            lineBuffer.write(c);
            if (!debug) {
                continue;
            }
            break;
        }
        try {
            int i = Integer.parseInt(lineBuffer.toString(), 16);
            if (i == 0) {
                readCrlf(new Object[] {});
                i = -1;
            }
            chunkHeaderRead = true;
            return i;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void readCrlf(Object[] args) throws IOException {
        if (in.read() != '\r' || in.read() != '\n') {
            throw new IOException(strings[1]);
        }
    }

    @Override
    public int read() throws IOException {
        if (limit >= 0 && bytesRead >= limit) {
            return -1;
        }
        if (buffering) {
            if (chunkSize < 0) {
                return -1;
            }
            if (chunkPos == chunkSize) {
                chunkSize = readChunkSize(new Object[] {});
                if (chunkSize <= 0) {
                    return -1;
                }
                chunkPos = 0;
            }
        }
        int c = in.read();
        if (c >= 0) {
            bytesRead++;
            chunkPos++;
        }
        return c;
    }
}
