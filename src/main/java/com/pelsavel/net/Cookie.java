package com.pelsavel.net;

import java.util.ArrayList;
import java.util.Arrays;

/** A cookie; stored as a JSON array of [name, value, expiry] strings, one per cookie. */
class Cookie {
    String name;
    String value;
    long expiry;

    static ArrayList parseList(Object[] args) {
        JsonArray stored = (JsonArray) args[0];
        ArrayList cookies = new ArrayList();
        for (int i = 0; i < stored.length(new Object[0]); i++) {
            JsonArray fields = new JsonArray(stored.getString(new Object[]{i}));
            Cookie cookie = new Cookie();
            cookie.name = fields.getString(new Object[]{0});
            cookie.value = fields.getString(new Object[]{1});
            cookie.expiry = Long.parseLong(fields.getString(new Object[]{2}));
            cookies.add(cookie);
        }
        return cookies;
    }

    static Object toValueArray(Object[] args) {
        ArrayList stored = new ArrayList();
        for (Object item : (ArrayList) args[0]) {
            Cookie cookie = (Cookie) item;
            stored.add(new JsonArray(Arrays.asList(cookie.name, cookie.value, String.valueOf(cookie.expiry))).toString());
        }
        return new JsonArray(stored);
    }
}
