/*
 * Translates class, method and member names through a digest-keyed table, and returns the input
 * unchanged when no entry matches or any step throws. Each public entry point builds a slash-form
 * lookup key and passes it to lookupMapping. lookupMapping hashes the key with the shared
 * MessageDigest, finds an enciphered name by that hash, and deciphers it in decryptWithDigest
 * using a second digest of the key plus salt. resolveMethod and resolveMemberName fall back to the
 * class's supertypes when the class itself has no entry. All state lives in static fields: per-key
 * results, including misses, go in resolvedCache, and supertype chains go in hierarchyCache.
 */
package com.pelsavel.net;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class SymbolResolver {
    private static final boolean debug = false;

    /**
     * Parallel to decodedStrings: decodeString reads the enciphered entry here and stores its
     * plain form at the same index of decodedStrings.
     */
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;
    private static int counter;
    /**
     * Appended to the lookup key before the second digest in decryptWithDigest, so the cipher key
     * differs from the digest used to find the entry.
     */
    private static String salt;
    /**
     * Encoding used to turn keys into bytes before hashing, in both lookupMapping and
     * decryptWithDigest.
     */
    private static String charsetName;
    /**
     * Delimiter placed between class name, member name and each parameter type when lookup keys
     * are built.
     */
    private static String separator;

    private static MessageDigest digest;
    /**
     * Maps the signed BigInteger form of a key's digest to the enciphered name; parseMappings
     * fills a map of this shape from base-36 digests.
     */
    private static ConcurrentHashMap digestToName;
    /**
     * Per-class names that resolveMethod uses in place of the class's slash form when spelling
     * parameter types.
     */
    private static ConcurrentHashMap classNameOverrides;
    /**
     * Key to deciphered name, or the literal "" for a key known to have no entry, so each key is
     * hashed at most once on the normal path.
     */
    private static ConcurrentHashMap resolvedCache;
    /**
     * Keyed by Class.getName(), so two classes of the same name from different loaders share one
     * cached chain.
     */
    private static ConcurrentHashMap hierarchyCache;

    // The string tables are not shipped; with no digest every name resolves to itself.
    static {
        encodedStrings = new String[0];
        decodedStrings = new String[0];
    }

    // Decodes and caches an entry of the encoded string table; the first char selects the key offset.
    private static String decodeString(int key, int seed) {
        // XOR with 0x26c4 (9924) and a 16-bit mask give the table index; the keys 9925 and 9924
        // passed by populateMappings map to indices 1 and 0.
        int index = (key ^ 0x26c4) & 0xFFFF;
        // A cached entry returns the same interned instance without running the cipher again.
        if (decodedStrings[index] != null) {
            return decodedStrings[index];
        }
        char[] chars = encodedStrings[index].toCharArray();
        int offset;
        // The low 8 bits of the first char pick one of 256 offsets, and the default covers the
        // remaining value 255; the offset is subtracted from both seed bytes below.
        switch (chars[0] & 0xFF) {
            case 0: offset = 250; break;
            case 1: offset = 240; break;
            case 2: offset = 245; break;
            case 3: offset = 237; break;
            case 4: offset = 65; break;
            case 5: offset = 203; break;
            case 6: offset = 229; break;
            case 7: offset = 124; break;
            case 8: offset = 185; break;
            case 9: offset = 198; break;
            case 10: offset = 123; break;
            case 11: offset = 149; break;
            case 12: offset = 206; break;
            case 13: offset = 139; break;
            case 14: offset = 93; break;
            case 15: offset = 164; break;
            case 16: offset = 52; break;
            case 17: offset = 225; break;
            case 18: offset = 90; break;
            case 19: offset = 54; break;
            case 20: offset = 248; break;
            case 21: offset = 223; break;
            case 22: offset = 116; break;
            case 23: offset = 216; break;
            case 24: offset = 165; break;
            case 25: offset = 121; break;
            case 26: offset = 104; break;
            case 27: offset = 71; break;
            case 28: offset = 187; break;
            case 29: offset = 60; break;
            case 30: offset = 68; break;
            case 31: offset = 138; break;
            case 32: offset = 75; break;
            case 33: offset = 220; break;
            case 34: offset = 37; break;
            case 35: offset = 108; break;
            case 36: offset = 115; break;
            case 37: offset = 30; break;
            case 38: offset = 113; break;
            case 39: offset = 140; break;
            case 40: offset = 62; break;
            case 41: offset = 173; break;
            case 42: offset = 249; break;
            case 43: offset = 180; break;
            case 44: offset = 166; break;
            case 45: offset = 18; break;
            case 46: offset = 235; break;
            case 47: offset = 55; break;
            case 48: offset = 47; break;
            case 49: offset = 32; break;
            case 50: offset = 243; break;
            case 51: offset = 38; break;
            case 52: offset = 66; break;
            case 53: offset = 197; break;
            case 54: offset = 29; break;
            case 55: offset = 9; break;
            case 56: offset = 161; break;
            case 57: offset = 192; break;
            case 58: offset = 252; break;
            case 59: offset = 78; break;
            case 60: offset = 131; break;
            case 61: offset = 56; break;
            case 62: offset = 184; break;
            case 63: offset = 25; break;
            case 64: offset = 222; break;
            case 65: offset = 172; break;
            case 66: offset = 24; break;
            case 67: offset = 44; break;
            case 68: offset = 63; break;
            case 69: offset = 153; break;
            case 70: offset = 147; break;
            case 71: offset = 5; break;
            case 72: offset = 83; break;
            case 73: offset = 100; break;
            case 74: offset = 4; break;
            case 75: offset = 99; break;
            case 76: offset = 85; break;
            case 77: offset = 17; break;
            case 78: offset = 247; break;
            case 79: offset = 144; break;
            case 80: offset = 53; break;
            case 81: offset = 212; break;
            case 82: offset = 157; break;
            case 83: offset = 160; break;
            case 84: offset = 129; break;
            case 85: offset = 128; break;
            case 86: offset = 39; break;
            case 87: offset = 42; break;
            case 88: offset = 70; break;
            case 89: offset = 246; break;
            case 90: offset = 57; break;
            case 91: offset = 224; break;
            case 92: offset = 28; break;
            case 93: offset = 27; break;
            case 94: offset = 217; break;
            case 95: offset = 231; break;
            case 96: offset = 58; break;
            case 97: offset = 110; break;
            case 98: offset = 167; break;
            case 99: offset = 221; break;
            case 100: offset = 171; break;
            case 101: offset = 34; break;
            case 102: offset = 209; break;
            case 103: offset = 102; break;
            case 104: offset = 207; break;
            case 105: offset = 89; break;
            case 106: offset = 50; break;
            case 107: offset = 67; break;
            case 108: offset = 120; break;
            case 109: offset = 84; break;
            case 110: offset = 135; break;
            case 111: offset = 35; break;
            case 112: offset = 16; break;
            case 113: offset = 189; break;
            case 114: offset = 61; break;
            case 115: offset = 36; break;
            case 116: offset = 69; break;
            case 117: offset = 107; break;
            case 118: offset = 15; break;
            case 119: offset = 46; break;
            case 120: offset = 10; break;
            case 121: offset = 236; break;
            case 122: offset = 86; break;
            case 123: offset = 168; break;
            case 124: offset = 159; break;
            case 125: offset = 214; break;
            case 126: offset = 182; break;
            case 127: offset = 228; break;
            case 128: offset = 76; break;
            case 129: offset = 6; break;
            case 130: offset = 242; break;
            case 131: offset = 126; break;
            case 132: offset = 77; break;
            case 133: offset = 239; break;
            case 134: offset = 150; break;
            case 135: offset = 118; break;
            case 136: offset = 73; break;
            case 137: offset = 111; break;
            case 138: offset = 7; break;
            case 139: offset = 211; break;
            case 140: offset = 158; break;
            case 141: offset = 238; break;
            case 142: offset = 98; break;
            case 143: offset = 33; break;
            case 144: offset = 244; break;
            case 145: offset = 241; break;
            case 146: offset = 13; break;
            case 147: offset = 101; break;
            case 148: offset = 26; break;
            case 149: offset = 227; break;
            case 150: offset = 81; break;
            case 151: offset = 175; break;
            case 152: offset = 106; break;
            case 153: offset = 59; break;
            case 154: offset = 155; break;
            case 155: offset = 199; break;
            case 156: offset = 156; break;
            case 157: offset = 125; break;
            case 158: offset = 134; break;
            case 159: offset = 82; break;
            case 160: offset = 170; break;
            case 161: offset = 218; break;
            case 162: offset = 251; break;
            case 163: offset = 19; break;
            case 164: offset = 177; break;
            case 165: offset = 151; break;
            case 166: offset = 176; break;
            case 167: offset = 205; break;
            case 168: offset = 234; break;
            case 169: offset = 188; break;
            case 170: offset = 3; break;
            case 171: offset = 194; break;
            case 172: offset = 200; break;
            case 173: offset = 179; break;
            case 174: offset = 96; break;
            case 175: offset = 97; break;
            case 176: offset = 204; break;
            case 177: offset = 119; break;
            case 178: offset = 136; break;
            case 179: offset = 190; break;
            case 180: offset = 178; break;
            case 181: offset = 232; break;
            case 182: offset = 233; break;
            case 183: offset = 254; break;
            case 184: offset = 130; break;
            case 185: offset = 103; break;
            case 186: offset = 142; break;
            case 187: offset = 202; break;
            case 188: offset = 163; break;
            case 189: offset = 31; break;
            case 190: offset = 14; break;
            case 191: offset = 162; break;
            case 192: offset = 12; break;
            case 193: offset = 64; break;
            case 194: offset = 11; break;
            case 195: offset = 226; break;
            case 196: offset = 22; break;
            case 197: offset = 92; break;
            case 198: offset = 74; break;
            case 199: offset = 23; break;
            case 200: offset = 20; break;
            case 201: offset = 21; break;
            case 202: offset = 95; break;
            case 203: offset = 137; break;
            case 204: offset = 210; break;
            case 205: offset = 72; break;
            case 206: offset = 43; break;
            case 207: offset = 255; break;
            case 208: offset = 141; break;
            case 209: offset = 183; break;
            case 210: offset = 143; break;
            case 211: offset = 169; break;
            case 212: offset = 80; break;
            case 213: offset = 148; break;
            case 214: offset = 41; break;
            case 215: offset = 230; break;
            case 216: offset = 186; break;
            case 217: offset = 152; break;
            case 218: offset = 191; break;
            case 219: offset = 215; break;
            case 220: offset = 45; break;
            case 221: offset = 94; break;
            case 222: offset = 0; break;
            case 223: offset = 40; break;
            case 224: offset = 88; break;
            case 225: offset = 49; break;
            case 226: offset = 8; break;
            case 227: offset = 146; break;
            case 228: offset = 117; break;
            case 229: offset = 48; break;
            case 230: offset = 87; break;
            case 231: offset = 127; break;
            case 232: offset = 109; break;
            case 233: offset = 193; break;
            case 234: offset = 145; break;
            case 235: offset = 133; break;
            case 236: offset = 91; break;
            case 237: offset = 201; break;
            case 238: offset = 2; break;
            case 239: offset = 253; break;
            case 240: offset = 112; break;
            case 241: offset = 51; break;
            case 242: offset = 1; break;
            case 243: offset = 219; break;
            case 244: offset = 213; break;
            case 245: offset = 122; break;
            case 246: offset = 114; break;
            case 247: offset = 154; break;
            case 248: offset = 105; break;
            case 249: offset = 132; break;
            case 250: offset = 195; break;
            case 251: offset = 196; break;
            case 252: offset = 79; break;
            case 253: offset = 174; break;
            case 254: offset = 181; break;
            default: offset = 208; break;
        }
        // Both keys are wrapped into 0..255. For seed -13482 (0xFFFFCB56), the low byte is 0x56 =
        // 86 and the next byte is 0xCB = 203, each then reduced by the offset.
        int hiKey = (seed & 0xFF) - offset;
        if (hiKey < 0) {
            hiKey += 256;
        }
        int loKey = ((seed & 0xFFFF) >>> 8) - offset;
        if (loKey < 0) {
            loKey += 256;
        }
        // Even positions use hiKey and odd positions use loKey. After each char its lane key is
        // rotated right by three bits within the byte and XORed with the char just decoded, so
        // each char depends on every earlier char in its lane; the selector char at index 0 is
        // decoded too.
        for (int i = 0; i < chars.length; ++i) {
            if (i % 2 == 0) {
                chars[i] = (char) (chars[i] ^ hiKey);
                hiKey = ((hiKey >>> 3 | hiKey << 5) ^ chars[i]) & 255;
                continue;
            }
            chars[i] = (char) (chars[i] ^ loKey);
            loKey = ((loKey << 5 | loKey >>> 3) ^ chars[i]) & 255;
        }
        // Interning lets equal decoded strings share one instance.
        decodedStrings[index] = new String(chars).intern();
        return decodedStrings[index];
    }

    /**
     * Used only for parameter types. An override wins; otherwise dots become slashes, e.g.
     * java.lang.String gives java/lang/String and the array name [Ljava.lang.String; gives
     * [Ljava/lang/String;.
     */
    private static String resolveClassName(Class cls) {
        String override = (String) classNameOverrides.get(cls);
        return override != null ? override : cls.getName().replace('.', '/');
    }

    /**
     * Tries each supertype in the order getSupertypeChain lists them, reusing the same suffix, and
     * returns the first hit; it returns null when no supertype has an entry.
     */
    private static String findInHierarchy(Class cls, String suffix) {
        ArrayList chain = getSupertypeChain(cls);
        for (int i = 0; i < chain.size(); i++) {
            String candidate = lookupMapping((String) chain.get(i) + suffix);
            if (candidate != null) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Arrays keep their brackets and L...; wrapper, and only the element name is looked up. For
     * "[Ljava.lang.String;", depth is 1 and the key is java/lang/String plus the separator; a hit
     * is turned back to dots and rewrapped as "[L...;". Inputs without dots are looked up and
     * returned without conversion.
     */
    public static String resolveTypeName(String type) {
        if (digest == null) {
            return type;
        }
        try {
            // lastIndexOf plus one counts the leading brackets: "[[I" gives depth 2 and inner "I".
            int depth = type.lastIndexOf("[") + 1;
            String inner = type.substring(depth);
            // A one-char element after brackets is a primitive descriptor such as "[[I", which has
            // no mapping, so it is returned as is.
            if (depth > 0 && inner.length() == 1) {
                return type;
            }
            boolean wrapped = false;
            if (inner.charAt(0) == 'L' && inner.charAt(inner.length() - 1) == ';') {
                inner = inner.substring(1, inner.length() - 1);
                wrapped = true;
            }
            // Keys are always in slash form, and a dotted input gets a dotted result, so the
            // caller sees the style it passed.
            boolean dotted = inner.indexOf('.') > -1;
            String lookup = dotted ? inner.replace('.', '/') : inner;
            lookup = lookupMapping(lookup + separator);
            if (lookup != null) {
                if (dotted) {
                    lookup = lookup.replace('/', '.');
                }
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < depth; i++) {
                    sb.append('[');
                }
                if (wrapped) {
                    sb.append('L');
                }
                sb.append(lookup);
                if (wrapped) {
                    sb.append(';');
                }
                return sb.toString();
            }
        } catch (Throwable t) {
        }
        // Reached on a miss and after any throw, for example charAt(0) on an empty string.
        return type;
    }

    /**
     * XORs each cipher char with a byte of the digest of plain plus salt, repeating the digest
     * cyclically: the ternary picks the same byte as i % length in both branches, so with a
     * 20-byte digest char 22 uses byte 2. A negative byte is sign-extended by the char cast, so it
     * also flips the high eight bits of the char.
     */
    private static String decryptWithDigest(String plain, String cipher) {
        digest.reset();
        byte[] input = null;
        try {
            input = (plain + salt).getBytes(charsetName);
        } catch (UnsupportedEncodingException uee) {
        }
        digest.update(input);
        byte[] digestBytes = digest.digest();
        char[] cipherChars = cipher.toCharArray();
        StringBuilder result = new StringBuilder(cipherChars.length);
        for (int i = 0; i < cipherChars.length; i++) {
            result.append((char) (cipherChars[i] ^ (char) (i < digestBytes.length - 1
                    ? digestBytes[i]
                    : digestBytes[i % digestBytes.length])));
        }
        return result.toString();
    }

    /**
     * Both decoded tables, at indices 1 and 0, are merged into the one map passed in, so a digest
     * found in both tables keeps the name from the second.
     */
    private static void populateMappings(ConcurrentHashMap map) {
        parseMappings(map, decodeString(9925, -13482));
        parseMappings(map, decodeString(9924, 21214));
    }

    // Each record is a length-prefixed name followed by a length-prefixed base-36 digest.
    private static void parseMappings(ConcurrentHashMap map, String data) {
        int total = data.length();
        int pos = 0;
        do {
            int len = data.charAt(pos++);
            String key = data.substring(pos, pos + len);
            pos += len;
            len = data.charAt(pos++);
            String val = data.substring(pos, pos + len);
            pos += len;
            map.put(new BigInteger(val, 36), key);
        } while (pos < total);
    }

    // A cached empty string marks a key with no mapping.
    private static String lookupMapping(String key) {
        // The cache is checked first; on a miss the key's bytes are hashed and the digest bytes
        // are read as a signed two's-complement BigInteger, matching the numbers parseMappings
        // stores.
        String cached = (String) resolvedCache.get(key);
        if (cached == null && cached != "") {
            digest.reset();
            try {
                digest.update(key.getBytes(charsetName));
            } catch (UnsupportedEncodingException ex) {
            }
            byte[] digestBytes = digest.digest();
            BigInteger hash = new BigInteger(digestBytes);
            String encrypted = (String) digestToName.get(hash);
            if (encrypted != null) {
                // The key itself is the plain text for the second digest, so an entry deciphers
                // correctly only for the key that hashed to it.
                cached = decryptWithDigest(key, encrypted);
                resolvedCache.put(key, cached);
            } else {
                // Misses are stored as the literal "" so that later calls skip hashing.
                resolvedCache.put(key, "");
            }
        }
        // The identity test matches the interned "" literal stored on a miss, while a deciphered
        // empty string built by a StringBuilder is a different instance and is returned as is.
        return cached == "" ? null : cached;
    }

    /**
     * The key is class, separator, name, separator, then each parameter type followed by a
     * separator. For method m of a.B taking one String, that is a/B, S, m, S, java/lang/String, S,
     * where S is the separator; with null or no params the key ends at the separator after the
     * name. On a miss the same suffix is tried on each supertype, and any throw yields the
     * original name.
     */
    public static String resolveMethod(String name, Class cls, Class[] params) {
        if (digest == null || cls == null) {
            return name;
        }
        try {
            String className = cls.getName().replace('.', '/');
            StringBuilder sb = new StringBuilder();
            sb.append(separator);
            sb.append(name);
            sb.append(separator);
            if (params != null && params.length > 0) {
                for (int i = 0; i < params.length; i++) {
                    sb.append(resolveClassName(params[i]));
                    sb.append(separator);
                }
            }
            String suffix = sb.toString();
            String result = lookupMapping(className + suffix);
            if (result == null) {
                result = findInHierarchy(cls, suffix);
            }
            if (result != null) {
                return result;
            }
        } catch (Throwable t) {
        }
        return name;
    }

    /**
     * Lists every superclass and interface of cls, excluding cls itself, in slash form. The list
     * is built once per class name and the cached list is returned on later calls.
     */
    private static ArrayList getSupertypeChain(Class cls) {
        String key = cls.getName();
        ArrayList cached = (ArrayList) hierarchyCache.get(key);
        if (cached != null) {
            return cached;
        }
        ArrayList chain = new ArrayList();
        collectSupertypes(cls, chain, new ConcurrentHashMap());
        hierarchyCache.put(key, chain);
        return chain;
    }

    /**
     * Depth-first: the superclass and its own ancestors come before the direct interfaces. seen
     * stops an interface that is reachable along several paths from being added twice. For a plain
     * class, Object comes from the superclass walk.
     */
    private static void collectSupertypes(Class cls, ArrayList result, ConcurrentHashMap seen) {
        Class parent = cls.getSuperclass();
        if (parent != null && !seen.containsKey(parent)) {
            result.add(toInternalName(parent));
            seen.put(parent, parent);
            collectSupertypes(parent, result, seen);
        }
        Class[] ifaces = cls.getInterfaces();
        for (int i = 0; i < ifaces.length; i++) {
            if (!seen.containsKey(ifaces[i])) {
                result.add(toInternalName(ifaces[i]));
                seen.put(ifaces[i], ifaces[i]);
                collectSupertypes(ifaces[i], result, seen);
            }
        }
    }

    private static void prepareMappingsA(ConcurrentHashMap map) {
    }

    private static void prepareMappingsB(ConcurrentHashMap map) {
    }

    private static void prepareMappingsC(ConcurrentHashMap map) {
    }

    private static void prepareMappingsD(ConcurrentHashMap map) {
    }

    private static void prepareMappingsE(ConcurrentHashMap map) {
    }

    private static void prepareMappingsF(ConcurrentHashMap map) {
    }

    private static void prepareMappingsG(ConcurrentHashMap map) {
    }

    private static void prepareMappingsH(ConcurrentHashMap map) {
    }

    private static void prepareMappingsI(ConcurrentHashMap map) {
    }

    private static void prepareMappingsJ(ConcurrentHashMap map) {
    }

    /**
     * Slash form of the class name, as used for the supertype entries in the chain.
     */
    private static String toInternalName(Class cls) {
        return cls.getName().replace('.', '/');
    }

    /**
     * The key is class, separator, name with no trailing separator, which sets it apart from the
     * method keys built by resolveMethod; misses fall back to supertypes, and any throw returns
     * the name.
     */
    public static String resolveMemberName(Class cls, String name) {
        if (digest == null || cls == null) {
            return name;
        }
        try {
            String className = cls.getName().replace('.', '/');
            String suffix = separator + name;
            String result = lookupMapping(className + suffix);
            if (result == null) {
                result = findInHierarchy(cls, suffix);
            }
            if (result != null) {
                return result;
            }
        } catch (Throwable t) {
        }
        return name;
    }
}
