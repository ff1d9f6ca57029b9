package com.pelsavel.net;

public class ConnectionOptions implements Cloneable {

    private int initialBufferSize = 512;

    private int maxBufferSize = 8192;

    private int chunkSize = 8192;

    private boolean enabled = true;

    public ConnectionOptions() {
        // Use defaults
    }

    private ConnectionOptions(ConnectionOptions copy) {
        this.initialBufferSize = copy.initialBufferSize;
        this.maxBufferSize = copy.maxBufferSize;
        this.chunkSize = copy.chunkSize;
        this.enabled = copy.enabled;
    }

    public ConnectionOptions copy(Object[] o) {
        return new ConnectionOptions(this);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy(new Object[0]);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ConnectionOptions)) return false;
        ConnectionOptions rhs = (ConnectionOptions) other;
        return initialBufferSize == rhs.initialBufferSize
                && maxBufferSize == rhs.maxBufferSize
                && chunkSize == rhs.chunkSize
                && enabled == rhs.enabled;
    }

    @Override
    public int hashCode() {
        int result = initialBufferSize;
        result = 31 * result + maxBufferSize;
        result = 31 * result + chunkSize;
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }
}
