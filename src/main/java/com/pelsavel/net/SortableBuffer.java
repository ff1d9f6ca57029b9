/*
 * A Packet that also orders itself against other SortableBuffer instances, so that sorted
 * collections can arrange packets by priority. Constructors narrow the byte type to short before
 * passing it on.
 */
package com.pelsavel.net;

import java.nio.ByteBuffer;

public class SortableBuffer extends Packet implements Comparable {
    int secondaryKey;
    int primaryKey;

    SortableBuffer(byte type, int streamId, int priority) {
        super((short) type, streamId);
        this.primaryKey = priority;
    }

    SortableBuffer(byte type, int streamId, int priority, ByteBuffer payload) {
        super((short) type, streamId, payload);
        this.primaryKey = priority;
    }

    public SortableBuffer(byte type, int streamId, int priority, byte[] bytes) {
        this(type, streamId, priority, ByteBuffer.wrap(bytes));
    }

    @Override
    public int compareTo(Object another) {
        return compare(new Object[]{another});
    }

    /**
     * Orders by primaryKey ascending and breaks ties with secondaryKey, which no constructor sets,
     * so it stays 0 unless assigned elsewhere. Example: priorities 2 and 5 give -3; equal
     * priorities with secondaries 7 and 4 give 3.
     */
    public int compare(Object[] args) {
        SortableBuffer another = (SortableBuffer) args[0];

        int indexA, indexB;
        if (primaryKey == another.primaryKey) {
            indexA = secondaryKey;
            indexB = another.secondaryKey;
        }
        else {
            indexA = primaryKey;
            indexB = another.primaryKey;
        }

        return indexA - indexB;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
