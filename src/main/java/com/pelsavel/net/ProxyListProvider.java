package com.pelsavel.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProxyListProvider implements PageSource {

    private static final String[] constants;

    static {
        int endIdx = ("".length());
        String[] obfuscatedArray = new String[6];
        String input = "";
        int offset = -1;
        int idx = 0;
        int blockSize = 12;
        outer:
        while (true) {
            offset++;
            String blockStr = input.substring(offset, offset + blockSize);

            int situa = -1;
            while (true) {
                char[] blockChars = blockStr.toCharArray();
                int charIdx = blockChars.length;
                for (int b = 0; charIdx > b; b++) {
                    char c = blockChars[b];
                    char k = '\u000f';
                    switch (b % 7) {
                        case 1:
                            k = 'f';
                            break;
                        case 2:
                            k = '2';
                            break;
                        case 3:
                            k = '(';
                            break;
                        case 4:
                            k = 'M';
                            break;
                        case 5:
                            k = '\n';
                    }
                    blockChars[b] = ((char) (c ^ k));
                }
                String decoded = new String(blockChars).intern();
                if (situa != 0) {
                    obfuscatedArray[idx++] = decoded;

                    offset += blockSize;
                    if (offset < endIdx) {
                        blockSize = input.charAt(offset);
                        continue outer;
                    }
                    input = "";
                    endIdx = "".length();
                    offset = -1;
                    blockSize = 5;
                } else {
                    obfuscatedArray[idx++] = decoded;
                    offset += blockSize;
                    if (offset >= endIdx) {
                        constants = obfuscatedArray;
                        break outer;
                    } else {
                        blockSize = input.charAt(offset);
                    }
                }
                offset++;
                blockStr = input.substring(offset, offset + blockSize);
                situa = 0;
            }
        }

    }

    private RoundRobinList current;

    private long lastRefresh;

    private int refreshInterval;

    private RoundRobinList fallback;

    private List hosts;

    private KeyValueStore store;

    public ProxyListProvider(RoundRobinList fallback, List hosts, KeyValueStore store, int refreshInterval) {
        this.fallback = fallback;
        this.hosts = hosts;
        this.store = store;
        this.refreshInterval = refreshInterval;
    }

    private RoundRobinList loadHostsFromServers(Object[] objs) {
        int stopFlag = PageEntry.stopFlag;
        if (hosts == null) return null;
        Iterator it = hosts.iterator();
        do {
            if (!it.hasNext()) break;
            UrlResult item = (UrlResult) it.next();
            try {
                HttpURLConnection connection = (HttpURLConnection) item.url.openConnection();
                connection.setReadTimeout(20000);
                headers:
                {
                    if (item.headers != null) {
                        Iterator headerIterator = item.headers.entrySet().iterator();
                        while (headerIterator.hasNext()) {
                            Map.Entry entry = (Map.Entry) headerIterator.next();
                            connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                            if (stopFlag != 0) {
                                break headers;
                            }
                        }
                    }
                    connection.setDoInput(true);
                }

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream stream = connection.getInputStream();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] data = new byte[16384];
                    while (true) {
                        int nRead = stream.read(data);
                        if (nRead != -1) {
                            buffer.write(data, 0, nRead);
                            if (stopFlag != 0) {
                                break;
                            }
                            if (stopFlag == 0)
                                continue;
                        }
                        data = buffer.toByteArray();
                        break;
                    }

                    JsonArray array = new JsonArray(new String(data));
                    if (array.length(new Object[0]) != 0 || stopFlag != 0) {
                        List list = new ArrayList<>();
                        int i = 0;
                        while (i < array.length(new Object[0])) {
                            String path = array.getString(new Object[]{i});
                            URL implUrl = new URL(path);
                            String scheme = implUrl.getProtocol();
                            int port = implUrl.getPort();
                            if (port <= 0)
                                port = scheme.contains(constants[4]) ? 443 : 80;
                            list.add(new PageEntry(implUrl.getHost(), port, scheme.contains(constants[2])));
                            i++;
                            if (stopFlag != 0)
                                break;
                        }

                        return new RoundRobinList(list);
                    }
                } else {
                    throw new IOException();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } while (stopFlag == 0);

        return null;
    }

    private RoundRobinList loadCachedHosts(Object[] o) {
        try {
            if (System.currentTimeMillis() > store.getLong(new Object[]{constants[3]})) {
                clearCache(new Object[0]);
                return null;
            }
            JsonArray arr = new JsonArray(store.getString(new Object[]{constants[1]}));
            List entries = PageEntry.fromValueArray(new Object[]{arr});
            if (entries != null && entries.size() > 0) {
                return new RoundRobinList(entries);
            }
        } catch (Exception e) {
            // Ignore errors
        }
        return null;
    }

    private void clearCache(Object[] o) {
        store.remove(new Object[]{constants[5]});
        store.remove(new Object[]{constants[0]});
    }

    private RoundRobinList refreshIfStale(Object[] o) {
        if (lastRefresh + (long) refreshInterval < System.currentTimeMillis()) {
            current = selectHosts(new Object[0]);
            lastRefresh = System.currentTimeMillis();
        }
        return current;
    }

    private void cacheHosts(Object[] o) {
        RoundRobinList fetched = (RoundRobinList) o[0];
        try {
            store.putString(new Object[]{constants[0], PageEntry.serializeAll(new Object[]{fetched.getHosts(new Object[0])}).toString()});
            store.putLong(new Object[]{constants[5], System.currentTimeMillis() + (long) refreshInterval});
        } catch (Exception e) {
            // Ignore cache write errors
        }
    }

    private RoundRobinList selectHosts(Object[] o) {
        RoundRobinList cached = loadCachedHosts(new Object[0]);
        if (cached != null && cached.count(new Object[0]) > 0) {
            return cached;
        }
        RoundRobinList fetched = loadHostsFromServers(new Object[0]);
        if (fetched != null && fetched.count(new Object[0]) > 0) {
            cacheHosts(new Object[]{fetched});
            return fetched;
        }
        return fallback;
    }

    @Override
    public PageEntry fetchPage(Object[] none) {
        RoundRobinList roster = refreshIfStale(new Object[0]);
        if (roster == null) {
            return null;
        }
        return roster.fetchPage(new Object[0]);
    }
}
