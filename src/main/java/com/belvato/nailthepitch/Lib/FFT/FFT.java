/*
 * Computes the magnitude spectrum of a real buffer with an in-place radix-2 FFT. The constructor
 * builds the bit-reversal permutation and twiddle tables once. Each forward call reorders the
 * input by that permutation, runs the butterfly stages on the reused real and imag arrays, and
 * writes magnitudes into one spectrum array. getSpectrum hands back that same array, so the next
 * forward call overwrites what a caller holds.
 */
package com.belvato.nailthepitch.Lib.FFT;

/**
 * Radix-2 FFT of a real signal. timeSize must be a power of two. getSpectrum returns the unscaled
 * magnitudes of bins 0..timeSize/2, where bin i is i * sampleRate / timeSize Hz.
 */
public class FFT {
    private final int timeSize;
    private final int[] reverse;
    private final float[] cosTable;
    private final float[] sinTable;
    private final float[] real;
    private final float[] imag;
    private final float[] spectrum;

    public FFT(int timeSize, float sampleRate) {
        // x & (x - 1) clears the lowest set bit, so it is zero only for powers of two: 8 & 7 = 0
        // passes, 6 & 5 = 4 is rejected.
        if (timeSize < 2 || (timeSize & (timeSize - 1)) != 0) {
            throw new IllegalArgumentException("timeSize must be a power of two");
        }
        this.timeSize = timeSize;
        real = new float[timeSize];
        imag = new float[timeSize];
        spectrum = new float[timeSize / 2 + 1];

        reverse = new int[timeSize];
        int bits = Integer.numberOfTrailingZeros(timeSize);
        for (int i = 0; i < timeSize; i++) {
            // bits is log2(timeSize); reversing all 32 bits and shifting right keeps only the low
            // bits, reversed: for timeSize 8, bits is 3 and i = 1 (001) maps to 4 (100).
            reverse[i] = Integer.reverse(i) >>> (32 - bits);
        }
        cosTable = new float[timeSize / 2];
        sinTable = new float[timeSize / 2];
        for (int i = 0; i < timeSize / 2; i++) {
            // The negative angle gives the forward transform's twiddles e^(-2πik/N); only the
            // first N/2 are ever indexed.
            cosTable[i] = (float) Math.cos(-2 * Math.PI * i / timeSize);
            sinTable[i] = (float) Math.sin(-2 * Math.PI * i / timeSize);
        }
    }

    public void forward(float[] buffer) {
        if (buffer.length != timeSize) {
            throw new IllegalArgumentException("buffer length must be " + timeSize);
        }
        for (int i = 0; i < timeSize; i++) {
            real[i] = buffer[reverse[i]];
            imag[i] = 0;
        }
        for (int half = 1; half < timeSize; half *= 2) {
            // Stages pair sub-transforms of length half; tableStep maps k onto the N-point table,
            // e.g. N = 8 and half = 2 give step 2, so k = 0 and 1 read entries 0 and 2.
            int tableStep = timeSize / (half * 2);
            for (int start = 0; start < timeSize; start += half * 2) {
                for (int k = 0; k < half; k++) {
                    float c = cosTable[k * tableStep];
                    float s = sinTable[k * tableStep];
                    int a = start + k;
                    int b = a + half;
                    // t is b times the twiddle, computed before a changes, so both outputs use the
                    // old a.
                    float tr = real[b] * c - imag[b] * s;
                    float ti = real[b] * s + imag[b] * c;
                    real[b] = real[a] - tr;
                    imag[b] = imag[a] - ti;
                    real[a] += tr;
                    imag[a] += ti;
                }
            }
        }
        // Only bins 0..N/2 are kept, since a real input's upper bins mirror these.
        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i] = (float) Math.sqrt(real[i] * real[i] + imag[i] * imag[i]);
        }
    }

    public float[] getSpectrum() {
        return spectrum;
    }
}
