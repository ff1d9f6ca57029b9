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
        String[] str = names;
        put(200, str[25]);
        put(201, str[20]);
        put(202, str[16]);
        put(203, str[2]);
        put(204, str[32]);
        put(205, str[5]);
        put(206, str[28]);

        put(300, str[29]);
        put(301, str[17]);
        put(302, str[18]);
        put(303, str[0]);
        put(304, str[12]);
        put(305, str[24]);
        put(307, str[4]);

        put(400, str[6]);
        put(401, str[34]);
        put(402, str[22]);
        put(403, str[15]);
        put(404, str[14]);
        put(405, str[8]);
        put(406, str[33]);
        put(407, str[1]);
        put(408, str[7]);
        put(409, str[30]);
        put(410, str[21]);
        put(411, str[3]);
        put(412, str[9]);
        put(413, str[11]);
        put(414, str[10]);

        put(500, str[31]);
        put(501, str[26]);
        put(502, str[13]);
        put(503, str[19]);
        put(504, str[23]);
        put(509, str[27]);
    }
}
