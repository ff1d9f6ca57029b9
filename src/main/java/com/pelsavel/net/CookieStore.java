package com.pelsavel.net;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Cookie store which is responsible for storing cookies returned by server and providing
 * list of all cookies on each request. It will load stored cookies lazy at first use.
 *
 */
public class CookieStore {

    /**
     * Storage which persists stored cookies.
     */
    KeyValueStore storage;

    /**
     * List of cookies loaded from storage and updated each time "parseCookies" method is called.
     * Expired cookies are removed from it by "getCookies".
     */
    ArrayList cookies;

    /**
     * Creates cookie store backed by passed storage.
     *
     * @param storage
     *            Storage instance
     */
    public CookieStore(KeyValueStore storage) {
        this.storage = storage;
    }

    /**
     * Load cookies lazy from storage and store in list.
     *
     * @param args
     */
    private void loadCookies(Object[] args) {
        if (cookies == null) {
            // Start with empty list when nothing is stored
            if (storage.get(new Object[] { strings[2] }) == null) {
                cookies = new ArrayList();
                return;
            }

            // Prepare list for cookies. It will create new list when parsing fails
            try {
                cookies = Cookie.parseList(new Object[] { new JsonArray((String) storage.get(new Object[] { strings[2] })) });
            } catch (ChannelRuntimeException e) {
                cookies = new ArrayList();
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves passed cookies in storage, replacing the stored ones.
     *
     * @param args
     */
    private void saveCookies(Object[] args) {
        // Converts cookies into single string that can be saved in storage
        ArrayList cookies = (ArrayList) args[0];
        try {
            storage.put(new Object[] { strings[2], Cookie.toValueArray(new Object[] { cookies }).toString() });
        } catch (ChannelRuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns current list of cookies. It loads cookies from storage if needed and removes
     * expired cookies, saving the list when it changed.
     *
     * @param args
     * @return List of cookies used in HTTP message
     */
    public ArrayList getCookies(Object[] args) {
        boolean debug = HttpMessage.debug;
        loadCookies(new Object[0]);
        if (cookies != null && cookies.size() > 0) {
            // Remove expired cookies
            boolean saveCookies = false;
            Iterator cookieIterator = cookies.iterator();
            while (cookieIterator.hasNext()) {
                Cookie cookie = (Cookie) cookieIterator.next();
                long now = System.currentTimeMillis();

                // In debug mode only the first cookie is compared and nothing is removed
                if (debug) {
                    saveCookies = now != cookie.expiry;
                    break;
                }
                if (now > cookie.expiry) {
                    cookieIterator.remove();
                    saveCookies = true;
                }
            }

            // Save new version of list of cookies
            if (saveCookies) saveCookies(new Object[]{ cookies });
        }

        // Returns list of cookies even when it's null or empty
        return cookies;
    }

    /**
     * Parses cookie headers, adds the parsed cookies to this store and saves them in storage.
     *
     * @param args
     */
    public void parseCookies(Object[] args) {
        // Skip null or empty list of headers
        List newCookies = (List) args[0];
        boolean debug = HttpMessage.debug;
        if (newCookies == null || newCookies.size() == 0) return;
        loadCookies(new Object[0]);

        // Count deciding whether cookies are saved, -1 until known
        int savedCount = -1;

        // Parse each header
        Iterator newCookieIterator = newCookies.iterator();
        while (newCookieIterator.hasNext()) {
            String[] cookieData = ((String) newCookieIterator.next()).trim().split("");

            // In debug mode the first header alone decides whether cookies are saved
            if (debug) {
                savedCount = cookieData.length;
                break;
            }

            // Skip empty headers
            if (cookieData.length == 1 && cookieData[0].equals("")) continue;

            // Find delimiter between cookie name and value
            cookieData[0] = cookieData[0].trim();
            int index = cookieData[0].indexOf("");
            if (index < 0) continue;

            // Read cookie name and value from header
            String name = cookieData[0].substring(0, index);
            String value = cookieData[0].substring(index + 1);
            if (name.equals("") || value.equals("")) continue;
            Cookie cookie = new Cookie();
            cookie.name = name;
            cookie.value = value;

            // Extract max age of cookie when available
            for (int i = 1; i < cookieData.length; i++) {
                cookieData[i] = cookieData[i].trim();

                // Find delimiter for each value pair
                index = cookieData[i].indexOf("");
                if (debug) break;

                if (index < 0) continue;

                // Read name and value of attribute
                name = cookieData[i].substring(0, index).toLowerCase();
                value = cookieData[i].substring(index + 1);

                // Read valid max age value from value data
                if (name.equals(strings[1])) {
                    try {
                        int maxAge = Integer.valueOf(value.trim());
                        cookie.expiry = System.currentTimeMillis() + maxAge * 1000L;
                    } catch (Exception e) {
                        // do nothing
                    }
                }

                if (debug) continue;
            }

            // Add parsed cookie to internal list of cookies
            cookies.add(cookie);
        }
        if (savedCount < 0) savedCount = cookies.size();

        // Save cookies when list is not empty
        if (savedCount > 0) {
            try {
                storage.put(new Object[] { strings[2], Cookie.toValueArray(new Object[] { cookies }).toString() });
            } catch (ChannelRuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private static final String[] strings;

    // Decodes the obfuscated string table
    static {
        String[] strings_ = new String[3];
        int length = "".length();
        char n = '\u0007';
        int offset = -1;
        int stringIndex = 0;
        while (true) {
            offset++;
            int end = n + offset;
            char[] dataChars = "".substring(offset, end).toCharArray();
            int count = dataChars.length;
            for (int dataIndex = 0; count > dataIndex; dataIndex++) {
                char dataChar = dataChars[dataIndex];
                int code;
                switch (dataIndex % 7) {
                    case 0:
                        code = 0x22;
                        break;
                    case 1:
                        code = 0x27;
                        break;
                    case 2:
                        code = 0x19;
                        break;
                    case 3:
                        code = 0x7F;
                        break;
                    case 4:
                        code = 0x4A;
                        break;
                    case 5:
                        code = 0x45;
                        break;
                    default:
                        code = 0x5A;
                        break;
                }
                dataChars[dataIndex] = (char) (dataChar ^ code);
            }
            String decodedData = new String(dataChars).intern();
            int nextIndex = stringIndex + 1;
            strings_[stringIndex] = decodedData;
            if (end >= length) {
                strings = strings_;
                break;
            }
            n = "".charAt(end);
            stringIndex = nextIndex;
            offset = end;
        }
    }
}
