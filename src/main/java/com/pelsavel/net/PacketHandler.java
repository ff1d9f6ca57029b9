package com.pelsavel.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.logging.Level;

class PacketHandler implements Writer {

    private static final String[] strings;
    final NioSocketConnection connection;

    static {
        // Each packed part is a run of XOR-masked segments; every segment after
        // the first is prefixed by a char holding its length.
        String[] decoded = new String[6];
        String[] packedParts = {"", ""};
        int[] firstLengths = {25, 41};
        int count = 0;
        for (int part = 0; part < packedParts.length; part++) {
            String packed = packedParts[part];
            int length = firstLengths[part];
            int pos = 0;
            while (true) {
                char[] chars = packed.substring(pos, pos + length).toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 7;
                            break;
                        case 1:
                            mask = 46;
                            break;
                        case 2:
                            mask = 110;
                            break;
                        case 3:
                            mask = 70;
                            break;
                        case 4:
                            mask = 52;
                            break;
                        case 5:
                            mask = 27;
                            break;
                        default:
                            mask = 94;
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
        }
        strings = decoded;
    }

    PacketHandler(NioSocketConnection connection) {
        this.connection = connection;
    }

    @Override
    public void write(Object[] args) throws IOException {
        int kind = (Integer) args[0];
        int length = (Integer) args[1];
        int streamId = (Integer) args[2];
        ByteBuffer payload = (ByteBuffer) args[3];

        System.out.println(MessageFormat.format(strings[3],
                (short) kind, streamId, length));
        int loopFlag = NioSocketConnection.loopFlag;

        NioSocketConnection.logger.log(Level.FINE, strings[4], new Object[] {
                (short) kind,
                streamId,
                length
        });

        // While loopFlag is non-zero each case falls through into the next one.
        switch (kind) {
            case 0:
                ChannelWriter stream = new ChannelWriter(streamId,
                        connection,
                        connection.config.chunkSize);
                NioSocketConnection.getStreams(new Object[] {
                        connection
                }).put(streamId, stream);

                NioSocketConnection.doEnqueueStream(new Object[] {
                        connection,
                        stream
                });

                if (loopFlag == 0) {
                    break;
                }
                ChannelWriter.stateFlag = !ChannelWriter.stateFlag;

            case 2:
                final ChannelWriter reader = (ChannelWriter) NioSocketConnection.getStreams(new Object[] {
                        connection
                }).get(streamId);

                if (reader == null) {
                    break;
                }
                reader.onData(new Object[] {
                        payload
                });

                if (loopFlag == 0) {
                    break;
                }

            case 1:
                short errorCode = payload.getShort();
                connection.closeStreamById(new Object[] {
                        streamId,
                        (int) errorCode
                });

                if (loopFlag == 0) {
                    break;
                }

            case 3:
                ChannelWriter writer = (ChannelWriter) NioSocketConnection.getStreams(new Object[] {
                        connection
                }).get(streamId);

                if (writer == null) {
                    break;
                }
                writer.addCredit(new Object[] {
                        payload.getInt()
                });

                if (loopFlag == 0) {
                    break;
                }

            case 4: {
                if (payload != null) {
                    final int flag = payload.get();
                    if (flag == 0) {
                        System.out.println(MessageFormat.format(strings[5], streamId));
                        NioSocketConnection.logger.log(Level.FINE, strings[1], streamId);
                        connection.sendAckFlag(new Object[] {
                                streamId,
                                true
                        });

                        if (loopFlag == 0) {
                            break;
                        }
                    }
                    System.out.println(MessageFormat.format(strings[0], streamId));
                    NioSocketConnection.logger.log(Level.FINE, strings[2], streamId);
                    NioSocketConnection.setStalled(new Object[] {
                            connection,
                            false
                    });

                    break;
                }
                throw new ProxyException();
            }
        }
    }
}
