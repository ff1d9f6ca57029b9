/*
 * Runnable that opens a new stream on a NioSocketConnection and reports the result to a callback.
 * If the connection is closed or its selection key is invalid, it passes the connection's stored
 * failure to onFailure. Otherwise it calls addToState with 2 and builds a ChannelWriter from the
 * resulting state and the configured chunk size. It then queues a type-0 frame for the writer's
 * id, registers the writer in the stream map, prints and logs it, and hands it to onSuccess. The
 * static block decodes the two message strings once.
 */
package com.pelsavel.net;

import java.text.MessageFormat;
import java.util.logging.Level;

class ConnectionTask implements Runnable {
    private static final String[] messages;
    final NioSocketConnection owner;
    final Callback callback;

    static {
        String[] strings = new String[2];
        unpack("", 12, strings, 0);
        messages = strings;
    }

    ConnectionTask(NioSocketConnection owner, Callback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    // Splits a literal of length-prefixed chunks into decoded strings, starting at index.
    private static int unpack(String packed, int firstLength, String[] out, int index) {
        int start = 0;
        int length = firstLength;
        while (true) {
            out[index++] = decode(packed.substring(start, start + length).toCharArray());
            start += length;
            // Stops once the running offset reaches the end and returns the next free slot, so a
            // second call can append after the first call's entries.
            if (start >= packed.length()) {
                return index;
            }
            // Each later chunk is preceded by one char whose code is that chunk's length; a prefix
            // char of code 5 takes the next five chars.
            length = packed.charAt(start);
            start++;
        }
    }

    // Reverses the XOR obfuscation of this class's string literals.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles every seven chars, so position 8 uses the same key as position 1.
            switch (i % 7) {
                case 0:
                    key = 62;
                    break;
                case 1:
                case 5:
                    key = 113;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 85;
                    break;
                case 4:
                    key = 86;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    @Override
    public void run() {
        if (NioSocketConnection.isClosed(new Object[]{owner}) || !NioSocketConnection.getKey(new Object[]{owner}).isValid()) {
            callback.onFailure(new Object[]{NioSocketConnection.getFailure(new Object[]{owner}), null});
            return;
        }
        // The state is updated before getState is read for the writer, so the writer is built from
        // the changed value.
        NioSocketConnection.addToState(new Object[]{owner, 2});
        ChannelWriter writer = new ChannelWriter(NioSocketConnection.getState(new Object[]{owner}), owner, owner.config.chunkSize);
        // The frame is queued before the writer goes into the stream map.
        NioSocketConnection.doQueueFrame(new Object[]{owner, new SortableBuffer((byte) 0, writer.connectionId, 0)});
        NioSocketConnection.getStreams(new Object[]{owner}).put(writer.connectionId, writer);
        // messages[1] is used as a MessageFormat pattern, with the writer as argument {0}.
        System.out.println(MessageFormat.format(messages[1], writer));
        NioSocketConnection.logger.log(Level.INFO, messages[0], writer);
        callback.onSuccess(new Object[]{writer, null});
    }
}
