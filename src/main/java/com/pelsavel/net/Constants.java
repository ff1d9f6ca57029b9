/*
 * Shared singletons: a Charset looked up by a decoded name, a ConnectionOptions instance and a
 * CoderConfig, plus a helper that passes a byte array to that CoderConfig. The fields are built at
 * class load in declaration order.
 */
package com.pelsavel.net;

import java.nio.charset.Charset;

public class Constants {
    /**
     * Charset.forName throws if the decoded name is unsupported, and that makes class
     * initialization fail.
     */
    public static final Charset CHARSET = Charset.forName(decode("".toCharArray()));
    public static final ConnectionOptions HOLDER = new ConnectionOptions();
    public static final CoderConfig DECODER = new CoderConfig();

    /**
     * Takes the byte array from args[0] and returns whatever DECODER's createencoder builds from
     * it.
     */
    public static BaseConnection createencoder(Object[] args) {
        byte[] bytes = (byte[]) args[0];
        return DECODER.createencoder(new Object[]{bytes});
    }

    // Reverses the XOR obfuscation of this class's string literals.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Applying the same key a second time restores the original char, because XOR is its
            // own inverse.
            switch (i % 7) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 116;
                    break;
                case 4:
                    key = 115;
                    break;
                case 5:
                    key = 20;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
