package com.belvato.nailthepitch.Lib;

import com.belvato.nailthepitch.Lib.FFT.FFT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The PitchAnalyzer uses FFT and harmonic scoring to get the pitch in the input audio samples.
 */
public class PitchAnalyzer {
    /**
     * The upper threshold of the noise gate
     */
    private static final float NOISE_THRESHOLD_UPPER = -5f;

    /**
     * The lower threshold of the noise gate
     */
    private static final float NOISE_THRESHOLD_LOWER = -55f;

    /**
     * The number of bins in the moving average window for spectrum calculations.
     */
    private static final int SPECTRUM_MA_WINDOW_SIZE = 31;

    /**
     * The minimum frequency considered for pitch detection.
     */
    private static final float MIN_FREQ = 55f;

    /**
     * The maximum frequency considered for pitch detection.
     */
    private static final float MAX_FREQ = 4200f;  // Hz

    /**
     * The minimum peak in the spectrum (in dB) relative to the maximum peak
     * for it to be considered.
     */
    private static final float MIN_PEAK_DB_RELATIVE_TO_MAX_PEAK = -35;  // dB

    /**
     * Weights of the positive harmonics when computing the harmonic score of a candidate.
     * The fundamental gets a higher weight than the other harmonics.
     */
    private static final float[] POSITIVE_HARMONIC_WEIGHTS =
            new float[]{2.1f, 1f, 1f, 1f, 1f, 1f};

    /**
     * Harmonics, including the fundamental (first harmonic), to use for getting the
     * pitch's harmonic scores.
     * Musically, 2f = f + an octave, 3f = f + a perfect 5th + an octave, so on and so
     * forth.
     */
    private static final float[] POSITIVE_HARMONICS =
            new float[]{1f, 2f, 3f, 4f, 5f, 6f};

    /**
     * Weights for the sub-harmonic (negative) part of the harmonic score.
     */
    private static final float[] NEGATIVE_HARMONIC_WEIGHTS =
            new float[]{1.8f, 1f, 1f, 1.8f, 1f, 1f, 1f, 1f, 1f, 1f};

    /**
     * Multiples of the candidate whose energy is subtracted from its harmonic score:
     * 1. 0.5x and its odd multiples, to suppress a candidate that is really twice the pitch.
     * 2. Thirds, to suppress a candidate that is really three times the pitch.
     * 3. Fifths for the rest.
     */
    private static final float[] NEGATIVE_HARMONICS =
            new float[]{0.5f, 1.5f, 2.5f, 1f/3, 2f/3, 4f/3, 1.6666667f, 0.2f, 0.4f, 0.6f};

    /**
     * The negative harmonics are only applied to candidates above this frequency.
     */
    private static final float MIN_FREQ_FOR_APPLYING_NEGATIVE_HARMONIC = 110f;

    /**
     * The number of harmonics to use for calculating the harmonic-to-noise ratios (HNR).
     */
    private static final int NUM_OF_HARMONICS_FOR_HNR_CALCULATION = 11;

    /**
     * The harmonic-to-noise ratio (HNR) threshold to use for filtering out pitch candidates.
     */
    private static final float HNR_THRESHOLD = 0.13f;

    /**
     * The HNR threshold the selected candidate must reach for there to be a pitch output.
     */
    private static final float HNR_THRESHOLD_FINAL = 0.22f;

    /**
     * This many recent frames are averaged by getSmoothedPitch, and -1 entries among them are
     * ignored.
     */
    private static final int DATA_SMOOTHING_WINDOW_SIZE = 6;

    /**
     * The lock used to protect the pitchCache and lastRawPitch against concurrent reads/writes.
     */
    private final ReentrantLock pitchCacheLock = new ReentrantLock();

    /**
     * The cache used to hold recent pitch detections.
     */
    private List<Float> pitchCache;
    /**
     * The last detected raw pitch.
     */
    private float lastRawPitch = -1;

    /**
     * The FFT obj for turning the input audio samples into a frequency spectrum.
     */
    private final FFT fft;
    private final int fftWindowSize;
    private final int sampleRate;
    private final float[] analysisWindow;
    private final float analysisWindowSum;
    private final int startBinIndex;
    private final int endBinIndex;
    private final float minFreqInBinForApplyingNegativeHarmonic;

    /**
     * The constructor for PitchAnalyzer.
     *
     * @param fftWindowSize The size of the desired FFT window.
     * @param sampleRate    The sample rate of the signal.
     */
    public PitchAnalyzer(int fftWindowSize, int sampleRate) {
        // Create the FFT instance with the given window size and sample rate.
        fft = new FFT(fftWindowSize, sampleRate);

        this.fftWindowSize = fftWindowSize;
        this.sampleRate = sampleRate;

        // Precompute a analysis window (using a Hann window)
        // to be applied on the raw wave before FFT
        analysisWindow = new float[fftWindowSize];
        float sum = 0f;
        for (int i = 0; i < fftWindowSize; ++i) {
            // This is a symmetric Hann window over fftWindowSize - 1, so both end samples are 0.
            // fftWindowSize must be greater than 1, or the divisor is zero.
            float windowVal = (float) (0.5 * (1 - Math.cos((2 * Math.PI * i) / (fftWindowSize - 1))));
            analysisWindow[i] = windowVal;
            sum += windowVal;
        }
        analysisWindowSum = sum;

        // Calculate the start and end bin indices corresponding to the min and max frequencies.
        this.startBinIndex = Math.round((MIN_FREQ / sampleRate) * fftWindowSize);
        // Example with 4096 and 48000 Hz: the bin width is 11.71875 Hz, the start bin is
        // round(4.69) = 5, and the end bin is round(358.4) = 358. At 8000 Hz, 4200 Hz maps to bin
        // 2150, which is above 2048, so it is clamped to half the window.
        int endBinCandidate = Math.round((MAX_FREQ / sampleRate) * fftWindowSize);
        // Ensure endIndex does not exceed half the fftWindowSize
        this.endBinIndex = (endBinCandidate > fftWindowSize / 2) ? (fftWindowSize / 2) : endBinCandidate;

        // The same threshold expressed in bins, so it can be compared with bin-valued candidates.
        // This is about 9.39 bins at 48 kHz with 4096.
        this.minFreqInBinForApplyingNegativeHarmonic =
                MIN_FREQ_FOR_APPLYING_NEGATIVE_HARMONIC / ((float) sampleRate / fftWindowSize);

        // Set up the pitch cache.
        this.pitchCache =
                new ArrayList<>(Collections.nCopies(DATA_SMOOTHING_WINDOW_SIZE, -1f));
    }

    /**
     * Converts the bin magnitude into the scaled bin magnitude in dB for analysis purpose.
     *
     * @param binMag The bin magnitude to be converted and returned.
     * @return The bin magnitude in dB.
     */
    private float convertBinMagToBinMagInDBFS(float binMag) {
        // Non-positive magnitudes map to a -150 dB floor, so log10 never sees a non-positive
        // argument.
        if (binMag <= 0) {
            return -150;
        }
        return 20 * (float) Math.log10(2 * binMag / analysisWindowSum);
    }

    /**
     * Convert noise gate level (0-1) to threshold (in dBFS)
     *
     * @param noiseGateLevel the noise gate level of an audio stream ranged from 0 to 1
     * @return the noise gate threshold in dBFS
     */
    private float convertNoiseGateLevelToDBFS(float noiseGateLevel) {
        if (noiseGateLevel >= 1) {
            return NOISE_THRESHOLD_UPPER;
        } else if (noiseGateLevel <= 0) {
            return NOISE_THRESHOLD_LOWER;
        } else {
            // The threshold is linear between the two limits. For example, level 0.5 gives -55 +
            // 50 * 0.5 = -30 dBFS.
            return NOISE_THRESHOLD_LOWER + (NOISE_THRESHOLD_UPPER - NOISE_THRESHOLD_LOWER)
                    * noiseGateLevel;
        }
    }

    /**
     * The helper method for finding peaks in the spectrum.
     *
     * @param magnitude       The spectrum array.
     * @param startIndex      The starting index to search for peaks.
     * @param endIndex        The ending index to search for peaks.
     * @param relativeIntercept The threshold relative to the maximum value of the spectrum.
     * @return A list of indices where peaks are found.
     */
    private List<Integer> findPeaksInIndex(float[] magnitude, int startIndex, int endIndex,
                                           float relativeIntercept) {
        List<Integer> peaksInIndex = new ArrayList<>();

        // Ensure the search range is valid.
        int searchStart = Math.max(startIndex, 1);
        // Clamping to [1, length - 2] keeps magnitude[i - 1] and magnitude[i + 1] in range.
        int searchEnd = Math.min(endIndex, magnitude.length - 2);

        float maxPeakMag = Float.NEGATIVE_INFINITY;
        // The maximum is taken over the whole array, not just the search range, so a loud bin
        // outside the range still raises the threshold.
        for (float freqAmplitude : magnitude) {
            if (freqAmplitude > maxPeakMag) {
                maxPeakMag = freqAmplitude;
            }
        }
        float intercept = maxPeakMag + relativeIntercept;

        for (int i = searchStart; i <= searchEnd; ++i) {
            float freqAmplitude = magnitude[i];
            // Both comparisons are strict, so a plateau of two equal bins yields no peak.
            if (freqAmplitude > magnitude[i - 1]
                    && freqAmplitude > magnitude[i + 1]
                    && freqAmplitude >= intercept) {
                peaksInIndex.add(i);
            }
        }
        return peaksInIndex;
    }

    /**
     * Calculates the pitch from the frequency, in semitones relative to 27.5Hz, with decimals
     * for the pitch to use as to detect out-of-tuneness
     *
     * @param frequency the frequency to be mapped to the pitch
     */
    private float frequencyToPitch(float frequency) {
        float pitch = -1;
        if (frequency > 0) {
            // There are 12 semitones per octave from 27.5 Hz; for example, 440 Hz gives 12 *
            // log2(16) = 48. Any non-positive frequency, including the -1 no-frequency result,
            // maps to -1.
            double pitchInCents = 1200 * (Math.log(frequency / 27.5f) / Math.log(2));
            pitch = (float) (pitchInCents / 100);
        }
        return pitch;
    }

    /**
     * Calculates the dB full scale (dBFS) of an audio input
     *
     * @return the average dBFS of the audio
     */
    private float getAverageDBFS(float[] input) {
        float sum = 0;
        for (float sample : input) {
            sum += Math.abs(sample);
        }
        // Silence gives an average of 0 and log10(0) = -Infinity, which is below every gate
        // threshold, so the frame is rejected.
        float avg = input.length > 0 ? (sum / input.length) : 0;
        return 20 * (float) Math.log10(avg);
    }

    /**
     * Get the fundamental frequency of the given audio samples. Result is -1 if no F is detected
     *
     * @return the fundamental frequency of the given audio samples
     */
    private float getFundamentalFrequency(float[] audioSamples, float noiseGateThreshold) {
        // Check whether the input audioSamples length matches with the FFT size
        // of this object, return -1 if it doesn't match.
        if (audioSamples.length != fftWindowSize) {
            // The length must match because analysisWindow and the FFT were sized for
            // fftWindowSize.
            return -1;
        }

        // If the dBFS is smaller than the noise gate threshold, return -1.
        float noiseGateThresholdInDBFS = convertNoiseGateLevelToDBFS(noiseGateThreshold);
        if (getAverageDBFS(audioSamples) < noiseGateThresholdInDBFS) {
            return -1;
        }

        // Apply the Hann analysis window to the input audio samples.
        float[] windowedAudioSamples = new float[fftWindowSize];
        for (int i = 0; i < fftWindowSize; ++i) {
            windowedAudioSamples[i] = audioSamples[i] * analysisWindow[i];
        }

        // Perform FFT on the windowed audio samples.
        fft.forward(windowedAudioSamples);
        // Get the spectrum of the FFT result.
        float[] spectrum = fft.getSpectrum();

        // Convert the spectrum to dBFS.
        float[] spectrumDBFS = new float[spectrum.length];
        for (int i = 0; i < spectrum.length; ++i) {
            spectrumDBFS[i] = convertBinMagToBinMagInDBFS(spectrum[i]);
        }

        // Calculate the magnitude peak differential (MPD) by subtracting the moving average
        // from the spectrum.
        float[] meanDifferential = new float[spectrumDBFS.length];
        // Peaks are found on the absolute dBFS spectrum, but scoring uses this differential: how
        // far each bin rises above its 31-bin local mean.
        float[] smoothedSpectrum = getMagnitudeMovingAverage(spectrumDBFS, SPECTRUM_MA_WINDOW_SIZE);
        for (int i = 0; i < meanDifferential.length; ++i) {
            meanDifferential[i] = spectrumDBFS[i] - smoothedSpectrum[i];
        }

        // Find the peaks in the spectrum that are greater than a certain
        // threshold dB amount relative to the max peak amount.
        List<Integer> peaks = findPeaksInIndex(spectrumDBFS, startBinIndex, endBinIndex,
                MIN_PEAK_DB_RELATIVE_TO_MAX_PEAK);

        // If the peaks are empty, return -1.
        if (peaks.isEmpty()) return -1;

        // Calculate the supposed fundamental frequency from the initial peaks,
        // convert them to bins.
        List<Float> candidateBins = new ArrayList<>();
        // Candidates stay fractional bin indices until the final conversion. For example, 37.55
        // bins at 48000 Hz with 4096 becomes about 440 Hz.
        float fBinSupposedRange = 1f;
        for (int i = 0; i < peaks.size(); ++i) {
            // Calculate the quadratic bin estimation.
            float qBinEst = getQuadraticBinEstimation(spectrumDBFS, peaks.get(i));

            // Each peak yields seven candidates, spread from -0.6 to +0.6 bins in 0.2 steps around
            // the interpolated peak. Non-positive bins are dropped.
            for (int j = 0; j <= 6; ++j) {
                float candidateBin = (qBinEst - 0.6f) + j * (fBinSupposedRange / 5);
                if (candidateBin > 0) candidateBins.add(candidateBin);
            }
        }

        // Loop through the raw f candidates for calculating the confidence
        float candidatePitch = -1;
        float candidateScore = Float.NEGATIVE_INFINITY;
        float lastCandidateHNR = 0;
        for (Float p : candidateBins) {
            // HNR is measured on the linear spectrum, while the harmonic score uses the dB
            // differential.
            float hnr = computeHarmonicToNoiseRatio(p, spectrum, NUM_OF_HARMONICS_FOR_HNR_CALCULATION);
            // If the HNR is less than the threshold, skip it.
            if (hnr < HNR_THRESHOLD) continue;

            float score = getHarmonicScore(meanDifferential, p);
            // The comparison is strict. A -Infinity score never replaces the initial -Infinity, so
            // candidatePitch stays -1 when every candidate fails. On ties the earliest candidate
            // wins.
            if (score > candidateScore) {
                candidatePitch = p;
                candidateScore = score;
                // The winner's HNR is kept for the stricter 0.22 check after the loop. A candidate
                // that passes 0.13 but not 0.22 can still displace the others and then cause a -1
                // result.
                lastCandidateHNR = hnr;
            }
        }

        // If no candidate is found, return -1.
        if (candidatePitch <= 0) return -1;

        // If the last HNR is less than the threshold, return -1.
        if (lastCandidateHNR < HNR_THRESHOLD_FINAL) return -1;

        // Convert from bin to actual frequency.
        return candidatePitch * sampleRate / fftWindowSize;
    }

    /**
     * Gets the harmonic score of a frequency in the spectrum to compare between different candidates.
     *
     * @param meanDifferential The mean differential spectrum to evaluate.
     * @param f                The potential fundamental frequency in bin.
     * @return The harmonic score of the given f.
     */
    private float getHarmonicScore(float[] meanDifferential, float f) {
        // Interpolate the energy at the fundamental frequency.
        float fundamentalEnergy = linearInterpolation(meanDifferential, f);
        // If the energy is less than 1.5, return -inf
        if (fundamentalEnergy < 1.5) return Float.NEGATIVE_INFINITY;
        // Sum fundamental energy with harmonic energy
        float totalHarmonicEnergy = 0;
        // The gate above only checks the fundamental. Its energy enters the total here, as the
        // first entry with weight 2.1. Harmonics past the last bin contribute 0.
        for (int i = 0; i < POSITIVE_HARMONICS.length; ++i) {
            float binHarmonic = f * POSITIVE_HARMONICS[i];
            float harmonicEnergy = linearInterpolation(meanDifferential, binHarmonic);
            totalHarmonicEnergy += harmonicEnergy * POSITIVE_HARMONIC_WEIGHTS[i];
        }

        // Also subtract the sub-harmonic energy if the current pitch is larger than the
        // threshold min freq for applying negative harmonic
        if (f > minFreqInBinForApplyingNegativeHarmonic) {
            for (int i = 0; i < NEGATIVE_HARMONICS.length; ++i) {
                float binHarmonic = f * NEGATIVE_HARMONICS[i];
                float harmonicEnergy = linearInterpolation(meanDifferential, binHarmonic);
                // Only bins above their local mean are subtracted, so bins below it never raise
                // the score. This step only applies to candidates above 110 Hz in bins.
                if (harmonicEnergy > 0) {
                    totalHarmonicEnergy -= harmonicEnergy * NEGATIVE_HARMONIC_WEIGHTS[i];
                }
            }
        }

        return totalHarmonicEnergy;
    }

    /**
     * Performs a moving average filter on the given spectrum.
     * It gets the rectangular moving average with the given (odd) window size.
     *
     * @param spectrumBinAmps The spectrum to which the moving average is applied.
     * @param windowSize      The size of the moving average window.
     * @return The smoothed spectrum after applying the moving average filter.
     */
    private float[] getMagnitudeMovingAverage(float[] spectrumBinAmps, int windowSize) {
        final int length = spectrumBinAmps.length;
        if (length == 0) return new float[0];

        // Validate window size
        if (windowSize % 2 == 0)
            throw new IllegalArgumentException("windowSize must be odd");
        // Mirroring needs halfWindow < length, so with a window of 31 the input needs at least 16
        // bins.
        final int halfWindow = windowSize / 2;
        if (halfWindow >= length) {
            throw new IllegalArgumentException("windowSize too large for input length");
        }

        // Create padded array
        final float[] padded = new float[length + 2 * halfWindow];

        // Pad the left edge by mirroring
        for (int i = 0; i < halfWindow; i++) {
            // padded[0 .. halfWindow-1]
            padded[i] = spectrumBinAmps[halfWindow - i];
        }

        // Copy in the original samples
        System.arraycopy(spectrumBinAmps, 0, padded, halfWindow, length);

        // Pad the right edge by mirroring
        for (int i = 0; i < halfWindow; i++) {
            // The mirror excludes the edge bin itself. With length 10 and halfWindow 2, padded is
            // x2 x1 x0 … x9 x8 x7.
            padded[halfWindow + length + i] = spectrumBinAmps[length - 2 - i];
        }

        // Compute sums for the first output position
        float windowSum = 0.0f;
        for (int i = 0; i < windowSize; i++) {
            windowSum += padded[i];
        }

        final float[] result = new float[length];
        final float windowSizeFloat = (float) windowSize;
        result[0] = windowSum / windowSizeFloat;

        for (int i = 1; i < length; i++) {
            // Add the entering element, subtract the leaving one
            windowSum = windowSum + padded[i + windowSize - 1] - padded[i - 1];
            result[i] = windowSum / windowSizeFloat;
        }

        return result;
    }

    /**
     * Performs a quadratic bin estimation on the given spectrum.
     * The quadratic interpolation is used for estimating the frequency of the peak more accurately
     * using the magnitude of the bins surrounding the peak.
     *
     * @param spectrumBinAmps The bin amp of the spectrum to evaluate.
     * @param binIndex        The index of the peak in the spectrum.
     * @return The estimated peak frequency.
     */
    private float getQuadraticBinEstimation(float[] spectrumBinAmps, int binIndex) {
        if (binIndex <= 0 || binIndex >= spectrumBinAmps.length - 1) return binIndex;

        // Get the magnitude of the bin before, at, and after the peak.
        float s0, s1, s2;
        s0 = spectrumBinAmps[binIndex - 1];
        s1 = spectrumBinAmps[binIndex];
        s2 = spectrumBinAmps[binIndex + 1];

        // Zero curvature (three collinear values) has no vertex, so the integer bin is kept.
        if ((s0 - 2 * s1 + s2) == 0) {
            return binIndex;
        }

        // This is the vertex of the parabola through the three bins. For example, s0 = -20, s1 =
        // -10, s2 = -14 gives an offset of -3 / -14 ≈ +0.21, which leans toward the louder right
        // neighbour.
        return binIndex + (s0 - s2) * 0.5f / (s0 - 2 * s1 + s2);
    }

    /**
     * Calculates and returns the smoothed pitch signal using the last raw pitch signals.
     * Meanwhile, thread-safe-ly updates the lastRawPitch with the given raw pitch.
     *
     * @param rawPitch The raw pitch value to be added to the cache.
     * @return The smoothed pitch value from the cache.
     */
    private float getSmoothedPitch(float rawPitch) {
        // The lock is needed because resetPitchCacheUsedForSmoothing may run on another thread.
        pitchCacheLock.lock();

        float correctedRawPitch = rawPitch;
        // Verify if there is a discontinuity in terms of the variation of the
        // current rawPitch
        if (lastRawPitch > 0 && rawPitch > 0
                && Math.abs(rawPitch - lastRawPitch) >= 10) {
            // A jump of 10 semitones or more from the previous raw pitch is reported as -1 for
            // this frame only. lastRawPitch still takes the new value, so a held new note is
            // accepted from the next frame on.
            correctedRawPitch = -1; // Discontinuity detected, report an non-pitch
        }
        lastRawPitch = rawPitch;

        // Slide the data cache
        pitchCache.remove(0);
        pitchCache.add(correctedRawPitch);

        float sum = 0;
        int validCount = 0;
        // Only non-negative entries are averaged. For example, [-1, -1, 48, 48.2, 48.1, -1] gives
        // 48.1. If no entry is valid the result is -1. A pitch of exactly 0 (27.5 Hz) counts as
        // valid.
        for (float pitch : pitchCache) {
            // Skip the invalid places in the cache
            if (pitch < 0) continue;
            sum += pitch;
            validCount++;
        }

        pitchCacheLock.unlock();
        return validCount > 0 ? (sum / validCount) : -1;
    }

    /**
     * Perform linear interpolation on a given real-valued index in an array.
     */
    private float linearInterpolation(float[] array, float index) {
        // Handle out-of-bounds and edge cases
        if (index < 0 || index >= array.length - 1) {
            // The last element is returned for the last index, 0 for anything out of bounds
            return (index == (array.length - 1)) ? array[array.length - 1] : 0;
        }

        // The floor of index for the lower index
        int lowerIndex = (int) Math.floor(index);

        // Value at the lower index
        float lowerValue = array[lowerIndex];

        // The fractional part of index
        float t = index - lowerIndex;

        // Return the linearly interpolated value
        return (lowerValue + t * (array[lowerIndex + 1] - lowerValue));
    }

    /**
     * Computes the Harmonic-to-Noise Ratio (HNR) for a candidate pitch.
     *
     * @param pitch          The pitch candidate (in bins).
     * @param spectrumAmps   The FFT spectrum magnitude array, where index i corresponds to the frequency i * (samplingRate / length).
     * @param numHarmonics   The number of harmonics to include in the HNR calculation.
     * @return The HNR ratio (harmonic energy / total energy).
     */
    public float computeHarmonicToNoiseRatio(float pitch, float[] spectrumAmps, int numHarmonics) {
        // A non-positive pitch, or a spectrum with no energy, gives 0. That is below
        // HNR_THRESHOLD, so the candidate is skipped.
        if (pitch <= 0) return 0f;

        float totalEnergy = 0f;
        float harmonicEnergy = 0f;

        // 1. Compute total energy across the entire spectrum.
        for (float v : spectrumAmps) {
            totalEnergy += v * v;
        }
        if (totalEnergy <= 0f) return 0f;

        // 2. Compute harmonic energy at integer multiples of the pitch (up to numHarmonics or the end of the spectrum).
        for (int h = 1; h <= numHarmonics; ++h) {
            float hBin = h * pitch; // Fractional bin index for the h-th harmonic.
            // Harmonics past the spectrum end stop the sum, so high candidates are judged on fewer
            // harmonics.
            if (hBin >= spectrumAmps.length) break;

            int bin = Math.round(hBin); // Nearest integer bin for the harmonic.
            // The bins next to the nearest bin are searched as well.
            final int distance = 1;
            // Simplified local peak search: take the maximum magnitude within bins [bin-distance, bin+distance].
            float peak = 0f;
            int start = Math.max(bin - distance, 0);
            // Each harmonic takes the largest magnitude among the nearest bin and its two
            // neighbours, clamped to the array edges.
            int end = Math.min(bin + distance, spectrumAmps.length - 1);
            if (end >= start) {
                peak = spectrumAmps[start];
                for (int k = start; k <= end; ++k) {
                    float v = spectrumAmps[k];
                    if (v > peak) peak = v;
                }
            }

            harmonicEnergy += peak * peak;
        }

        // 3. Return the HNR.
        return harmonicEnergy / totalEnergy;
    }

    /**
     * Retrieves a pitch based on the given audio samples and noise gate threshold.
     *
     * @param audioSamples The audio samples to be processed.
     * @param noiseGateThreshold The noise gate threshold.
     * @return The detected pitch value.
     */
    public float getPitch(float[] audioSamples, float noiseGateThreshold) {
        // A failed detection still enters the smoothing cache, as a -1 slot.
        float rawPitch = frequencyToPitch(getFundamentalFrequency(audioSamples, noiseGateThreshold));
        return getSmoothedPitch(rawPitch);
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void resetPitchCacheUsedForSmoothing() {
        pitchCacheLock.lock();
        // This creates a fresh list of six -1 entries. Setting lastRawPitch to -1 disables the
        // jump check for the next frame.
        pitchCache = new ArrayList<>(Collections.nCopies(DATA_SMOOTHING_WINDOW_SIZE, -1f));
        lastRawPitch = -1;
        pitchCacheLock.unlock();
    }
}
