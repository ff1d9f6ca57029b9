/*
 * An ArrayList filled on construction with nine names that the static block decodes from two
 * packed literals. The first literal starts with a 3-char chunk. The second starts with a 4-char
 * chunk and is written into the slots after the first literal's entries. HttpMessage keeps one
 * instance as its shared messagePool.
 */
package com.pelsavel.net;

import java.util.ArrayList;

class HeaderList extends ArrayList {
    private static final String[] names;

    static {
        String[] strings = new String[9];
        // count is the first free slot after the first literal, so the second literal fills the
        // rest of the nine-slot array.
        int count = unpack("", 3, strings, 0);
        unpack("", 4, strings, count);
        names = strings;
    }

    /**
     * The names are added in the order 0, 6, 3, 4, 8, 7, 2, 1, 5, so list positions do not match
     * array indexes.
     */
    HeaderList() {
        add(names[0]);
        add(names[6]);
        add(names[3]);
        add(names[4]);
        add(names[8]);
        add(names[7]);
        add(names[2]);
        add(names[1]);
        add(names[5]);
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
            // The char at start gives the next chunk's length and is itself skipped.
            length = packed.charAt(start);
            start++;
        }
    }

    // Reverses the XOR obfuscation of this class's string literals.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on the position mod 7, so the same char decodes differently at
            // different positions.
            switch (i % 7) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 37;
                    break;
                case 4:
                    key = 88;
                    break;
                case 5:
                    key = 57;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
