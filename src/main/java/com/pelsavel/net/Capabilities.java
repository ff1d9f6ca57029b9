/*
 * A data holder with a label, flag bits and two booleans, reporting type 1 as an Encodable. The
 * hasFlag methods ignore their arguments and test bits of flags.
 */
package com.pelsavel.net;

public class Capabilities implements Encodable {
    public String label;
    public int flags;
    public boolean enabled;
    public boolean deferred;

    @Override
    public byte getType(Object[] args) {
        return (byte) 1;
    }

    public boolean hasFlag8(Object[] args) {
        return (this.flags & 8) == 8;
    }

    public boolean hasFlag4(Object[] args) {
        return (this.flags & 4) == 4;
    }

    /**
     * 22 is bits 2, 4 and 16, so this is true only when all three are set: flags 23 passes, but 6
     * does not.
     */
    public boolean hasFlag22(Object[] args) {
        return (this.flags & 22) == 22;
    }

    public boolean hasFlag1(Object[] args) {
        return (this.flags & 1) == 1;
    }
}
