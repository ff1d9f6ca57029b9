package com.pelsavel.net;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** A host to connect to; stored as its URL, "https://host:port" when secure. */
public class PageEntry {
    static int stopFlag;

    public final String host;
    public final int port;
    public final boolean secure;

    public PageEntry(String host, int port, boolean secure) {
        this.host = host;
        this.port = port;
        this.secure = secure;
    }

    static List fromValueArray(Object[] args) throws java.net.MalformedURLException {
        JsonArray stored = (JsonArray) args[0];
        List entries = new ArrayList();
        for (int i = 0; i < stored.length(new Object[0]); i++) {
            URL url = new URL(stored.getString(new Object[]{i}));
            entries.add(new PageEntry(url.getHost(), url.getPort(), url.getProtocol().equals("https")));
        }
        return entries;
    }

    static Object serializeAll(Object[] args) {
        List stored = new ArrayList();
        for (Object item : (List) args[0]) {
            PageEntry entry = (PageEntry) item;
            stored.add((entry.secure ? "https" : "http") + "://" + entry.host + ":" + entry.port);
        }
        return new JsonArray(stored);
    }
}
