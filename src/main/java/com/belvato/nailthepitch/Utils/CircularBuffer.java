/*
 * Keeps the most recent samples in a fixed ring of floats, overwriting the oldest, and returns
 * them in time order.
 */
package com.belvato.nailthepitch.Utils;

public class CircularBuffer {
    private final float[] internalBuffer;
    int index = 0;

    public CircularBuffer(int size) {
        internalBuffer = new float[size];
    }

    /**
     * Copy runs oldest to newest: with size 8 and index 3, buf[3..7] fill copy[0..4] and buf[0..2]
     * fill copy[5..7].
     */
    public synchronized float[] getAllData() {
        float[] copy = new float[internalBuffer.length];
        if (copy.length <= internalBuffer.length - index) {
            System.arraycopy(internalBuffer, index, copy,0, copy.length);
        } else {
            System.arraycopy(internalBuffer, index, copy,0,internalBuffer.length - index);
            System.arraycopy(internalBuffer, 0, copy,copy.length - index,copy.length - (internalBuffer.length - index));
        }

        return copy;
    }

    public synchronized void storeData(short[] data) {
        for (int i=0 ; i < data.length; i ++) {
            internalBuffer[index] = data[i];
            index = (index + 1 < internalBuffer.length) ? index + 1: 0;
        }
    }
}
