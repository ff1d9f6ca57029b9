package com.pelsavel.net;

import java.nio.ByteBuffer;

public class SortableBuffer extends Packet implements Comparable {
    int secondaryKey;
    int primaryKey;

    SortableBuffer(byte packet, int code, int point) {
        super((short) packet, code);
        this.primaryKey = point;
    }

    SortableBuffer(byte packet, int code, int point, ByteBuffer bb) {
        super((short) packet, code, bb);
        this.primaryKey = point;
    }

    public SortableBuffer(byte packet, int code, int point, byte[] bytes) {
        this(packet, code, point, ByteBuffer.wrap(bytes));
    }

    @Override
    public int compareTo(Object another) {
        return compare(new Object[]{another});
    }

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
