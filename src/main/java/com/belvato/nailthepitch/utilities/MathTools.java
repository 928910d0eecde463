package com.belvato.nailthepitch.utilities;

public class MathTools {

    // Number of semitones above A0 (27.5 Hz)
    public static float frequencyToKey(float frequency) {
        // Octaves above A0 times 12 gives semitones; 1200/100 is cents divided by 100. Example:
        // 440 Hz gives log2(16) = 4 octaves, which is 48. A frequency of 0 gives negative infinity
        // and a negative one gives NaN.
        double key = Math.log((frequency / 27.5F)) / Math.log(2) * 1200 / 100;

        return (float)key;
    }
}
