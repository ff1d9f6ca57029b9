/*
 * A frame record holding a type, a stream id and an optional payload buffer. Its toString builds a
 * label from ten strings that the static block decodes from two packed literals, with the second
 * literal's entries placed after the first's.
 */
package com.pelsavel.net;

import java.nio.ByteBuffer;

class Packet {
    private static final String[] labels;
    short type;
    int streamId;
    ByteBuffer payload;

    static {
        String[] strings = new String[10];
        int count = unpack("", 3, strings, 0);
        // count places the second literal's strings right after the first literal's.
        unpack("", 6, strings, count);
        labels = strings;
    }

    /**
     * Leaves payload null, which toString prints as null.
     */
    Packet(short type, int streamId) {
        this.type = type;
        this.streamId = streamId;
    }

    Packet(short type, int streamId, ByteBuffer payload) {
        this.type = type;
        this.streamId = streamId;
        this.payload = payload;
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
                    key = 55;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 82;
                    break;
                case 4:
                    key = 109;
                    break;
                case 5:
                    key = 6;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }

    @Override
    public String toString() {
        int loopFlag = NioSocketConnection.loopFlag;
        String typeName = labels[1] + this.type + labels[3];
        // Each case appends its label and breaks only when loopFlag is 0. With any other loopFlag,
        // cases fall through, so type 1 appends labels 4, 9, 0 and 5. Types outside 0 to 4 add no
        // type label.
        switch (this.type) {
            case 0:
                typeName = typeName + labels[2];
                if (loopFlag == 0) break;
            case 1:
                typeName = typeName + labels[4];
                if (loopFlag == 0) break;
            case 2:
                typeName = typeName + labels[9];
                if (loopFlag == 0) break;
            case 3:
                typeName = typeName + labels[0];
                if (loopFlag == 0) break;
            case 4:
                typeName = typeName + labels[5];
        }
        typeName = typeName + "";
        // The payload goes through ByteBuffer.toString, which shows position, limit and capacity
        // rather than the contents.
        String result = labels[8] + typeName + labels[7] + this.streamId + labels[6] + this.payload + "";
        // When ChannelWriter.debug is set, each call increments the shared
        // NioSocketConnection.loopFlag, which changes how later calls go through the switch.
        if (ChannelWriter.debug) {
            ++loopFlag;
            NioSocketConnection.loopFlag = loopFlag;
        }
        return result;
    }
}
