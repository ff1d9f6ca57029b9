package com.pelsavel.net;

import java.util.HashMap;

class HttpStatusCodes extends HashMap {

    private static final String[] names;

    static {
        // Each packed part is a run of XOR-masked segments; every segment after
        // the first is prefixed by a char holding its length.
        String[] decoded = new String[35];
        String[] packedParts = {"", ""};
        int[] firstLengths = {9, 14};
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
                            mask = 83;
                            break;
                        case 1:
                            mask = 59;
                            break;
                        case 2:
                            mask = 120;
                            break;
                        case 3:
                            mask = 60;
                            break;
                        case 4:
                            mask = 117;
                            break;
                        case 5:
                            mask = 79;
                            break;
                        default:
                            mask = 105;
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
        names = decoded;
    }

    HttpStatusCodes() {
        super();
        put(200, names[25]);
        put(201, names[20]);
        put(202, names[16]);
        put(203, names[2]);
        put(204, names[32]);
        put(205, names[5]);
        put(206, names[28]);

        put(300, names[29]);
        put(301, names[17]);
        put(302, names[18]);
        put(303, names[0]);
        put(304, names[12]);
        put(305, names[24]);
        put(307, names[4]);

        put(400, names[6]);
        put(401, names[34]);
        put(402, names[22]);
        put(403, names[15]);
        put(404, names[14]);
        put(405, names[8]);
        put(406, names[33]);
        put(407, names[1]);
        put(408, names[7]);
        put(409, names[30]);
        put(410, names[21]);
        put(411, names[3]);
        put(412, names[9]);
        put(413, names[11]);
        put(414, names[10]);

        put(500, names[31]);
        put(501, names[26]);
        put(502, names[13]);
        put(503, names[19]);
        put(504, names[23]);
        put(509, names[27]);
    }
}
