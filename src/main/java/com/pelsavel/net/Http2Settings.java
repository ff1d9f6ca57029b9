/*
 * Settings held as a map from short ids to Integer values. DEFAULT fills ids 0 to 6, and merge
 * layers another instance's map over a copy of this one. Four getters read ids 5, 6, 3 and 4 on
 * first use and cache them, with -1 as the "not read yet" mark.
 */
package com.pelsavel.net;

import java.util.HashMap;

public class Http2Settings implements Encodable {
    public static int instanceCount = 0;
    public static final Http2Settings DEFAULT = defaults(new Object[0]);
    /**
     * -1 means "not read yet", so a stored value of -1 would be looked up again on every call.
     */
    private int cachedMaxConcurrentStreams = -1;
    private int cachedInitialWindowSize = -1;
    private int cachedMaxFrameSize = -1;
    private int cachedMaxHeaderListSize = -1;
    private HashMap settings;

    public Http2Settings(HashMap settings) {
        this.settings = settings;
    }

    private static Http2Settings defaults(Object[] args) {
        HashMap settings = new HashMap();
        // Keys are cast to short so they box to Short and match the getters' (short) lookups; an
        // Integer key would never be found.
        settings.put((short) 0, 4194304);
        settings.put((short) 1, 4194304);
        settings.put((short) 2, 16384);
        settings.put((short) 3, 15000);
        settings.put((short) 4, 30000);
        settings.put((short) 5, 30000);
        settings.put((short) 6, 30000);
        return new Http2Settings(settings);
    }

    public Http2Settings merge(Object[] args) {
        Http2Settings other = (Http2Settings) args[0];
        // HashMap.clone is a shallow copy, so this instance's map is left unchanged, and on
        // duplicate ids the entries from other win.
        HashMap merged = (HashMap) this.settings.clone();
        merged.putAll(other.settings);
        return new Http2Settings(merged);
    }

    @Override
    public byte getType(Object[] args) {
        return (byte) 4;
    }

    public int getMaxFrameSize(Object[] args) {
        if (this.cachedMaxFrameSize == -1) {
            // With DEFAULT this returns 30000. A missing id unboxes null and throws
            // NullPointerException.
            this.cachedMaxFrameSize = (Integer) this.settings.get((short) 5);
        }
        return this.cachedMaxFrameSize;
    }

    public int getMaxHeaderListSize(Object[] args) {
        if (this.cachedMaxHeaderListSize == -1) {
            this.cachedMaxHeaderListSize = (Integer) this.settings.get((short) 6);
        }
        return this.cachedMaxHeaderListSize;
    }

    public int getMaxConcurrentStreams(Object[] args) {
        if (this.cachedMaxConcurrentStreams == -1) {
            this.cachedMaxConcurrentStreams = (Integer) this.settings.get((short) 3);
        }
        return this.cachedMaxConcurrentStreams;
    }

    public int getInitialWindowSize(Object[] args) {
        if (this.cachedInitialWindowSize == -1) {
            this.cachedInitialWindowSize = (Integer) this.settings.get((short) 4);
        }
        return this.cachedInitialWindowSize;
    }
}
