/*
 * Base for HTTP-style messages: a start line supplied by subclasses, a header collection and an
 * optional body stream. A message is written as the start line, then the header text plus CRLF,
 * then the body. The static parse reads a message head byte by byte and splits it into lines on
 * CRLF. The first line goes to a start-line parser, later lines go to a HeaderParser, and a blank
 * line ends the head. The static block decodes two error messages and creates the shared
 * HeaderList pool.
 */
package com.pelsavel.net;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class HttpMessage {
    public static boolean debug = false;
    private static final String[] messages;
    public static final ArrayList messagePool;
    public static final char[] CRLF;

    static {
        String[] strings = new String[2];
        unpack("", 21, strings, 0);
        messages = strings;
        messagePool = new HeaderList();
        CRLF = new char[]{'\r', '\n'};
    }

    // Splits a literal of length-prefixed chunks into decoded strings, starting at index.
    private static int unpack(String packed, int firstLength, String[] out, int index) {
        int start = 0;
        int length = firstLength;
        while (true) {
            out[index++] = decode(packed.substring(start, start + length).toCharArray());
            start += length;
            if (start >= packed.length()) {
                return index;
            }
            length = packed.charAt(start);
            start++;
        }
    }

    // Reverses the XOR obfuscation of this class's string literals.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 40;
                    break;
                case 4:
                    key = 9;
                    break;
                case 5:
                    key = 18;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static ValueContext parse(Object[] args) throws IOException {
        InputStream inputStream = (InputStream) args[0];
        Invoker startLineParser = (Invoker) args[1];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // A sliding window over the last four bytes read, used to spot CRLF and CRLFCRLF.
        byte[] bytes = new byte[4];
        boolean debug = HttpMessage.debug;
        Object startLine = null;
        HeaderParser headerFields = null;
        int read;
        while ((read = inputStream.read()) != -1) {
            buffer.write(read);
            bytes[0] = bytes[1];
            bytes[1] = bytes[2];
            bytes[2] = bytes[3];
            bytes[3] = (byte) read;
            // The buffer is reset after each line, so this limit applies to a single line: any
            // line over 8192 bytes fails.
            if (buffer.size() > 8192) {
                throw new IOException(messages[1]);
            }

            // An empty line ends the header block.
            if (bytes[0] == 13 && bytes[1] == 10 && bytes[2] == 13 && bytes[3] == 10) {
                // With debug off, the blank line returns what was gathered; headerFields is still
                // null if no header line came.
                if (!debug) {
                    return new ValueContext(startLine, headerFields);
                }
                ChannelWriter.debug = !ChannelWriter.debug;
            }

            if (bytes[2] == 13 && bytes[3] == 10) {
                // Subtracting 2 drops the CR and LF: a 9-byte buffer holding "Host: a" plus CRLF
                // yields its first 7 bytes.
                String text = new String(buffer.toByteArray(), 0, buffer.size() - 2).trim();
                boolean firstLine = startLine == null;
                // Only the first line goes to the start-line parser; with debug off, only later
                // lines become headers.
                if (firstLine) {
                    startLine = startLineParser.parseFirstLine(new Object[]{text});
                }

                if (!firstLine || debug) {
                    String[] headers = HeaderParser.splitHeader(new Object[]{text});
                    // splitHeader returns null for a line it cannot split, which aborts the parse
                    // with messages[0].
                    if (headers == null) {
                        throw new IOException(messages[0]);
                    }

                    if (headerFields == null) {
                        // Created lazily, so it stays null until the first header line.
                        headerFields = new HeaderParser();
                    }

                    headerFields.add(new Object[]{headers[0], headers[1]});
                }
                // Clears the buffer so the next line starts empty.
                buffer.reset();
            }

            if (debug) {
                return new ValueContext(startLine, headerFields);
            }
        }

        // The stream ended before any blank line.
        throw new EOFException();
    }


    protected abstract String getStartLine(Object[] args);

    public HttpMessage writeWithBody(Object[] args) throws IOException {
        OutputStream out = (OutputStream) args[0];
        return writeTo(new Object[]{out, true});
    }

    public HttpMessage writeTo(Object[] args) throws IOException {
        OutputStream stream = (OutputStream) args[0];
        boolean writeBody = (Boolean) args[1];

        // getBytes here uses the platform default charset.
        stream.write(getStartLine(new Object[0]).getBytes());
        // CRLF is appended after the header text to end the head.
        stream.write((headers.toString() + String.valueOf(CRLF)).getBytes());
        // The body is copied only when requested and a stream has been set.
        if (writeBody && inputStream != null) {
            StreamCopier.copy(new Object[]{inputStream, stream});
        }
        return this;
    }

    public ByteArrayOutputStream toBytes(Object[] args) throws IOException {
        boolean writeBody = (Boolean) args[0];
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeTo(new Object[]{stream, writeBody});
        return stream;
    }

    @Override
    public String toString() {
        try {
            // Writes without the body, so the body stream is not read; an IOException gives null.
            return toBytes(new Object[]{false}).toString();
        } catch (IOException e) {
            return null;
        }
    }


    public HeaderParser headers = new HeaderParser();

    public InputStream inputStream;

    public String firstLine;

    /**
     * Returns this so calls can be chained.
     */
    public HttpMessage setInputStream(Object[] args) {
        inputStream = (InputStream) args[0];
        return this;
    }
}
