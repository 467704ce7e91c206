/*
 * Holds one byte array as pending decoder input, where null means empty; copyFrom shares the other
 * buffer's array instead of copying it.
 */
package com.nortetec.play;

public final class DecoderInputBuffer {
    protected byte[] data;

    public DecoderInputBuffer(byte[] data) {
        this.data = data;
    }


    public void copyFrom(DecoderInputBuffer other) {
        this.data = other.data;
    }

    public boolean haveData() {
        return this.data != null;
    }

    public void reset() {
        this.data = null;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
