/*
 * Persists three user settings (fine tuner, note highlight, noise gate threshold) in the app's
 * private preferences file named after the package, through one process-wide instance. Getters
 * fall back to defaults when a key was never written. Setters save with apply(), so the disk write
 * is asynchronous, but later reads in the process already see the new value.
 */
package com.belvato.nailthepitch.Model;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager {
    private static String FINE_TUNER_ON = "fine_tuner_on";
    private static String NOTE_HIGHLIGHT_ON = "note_highlight_on";
    private static String NOISE_GATE_THRESHOLD = "noise_gate_threshold";
    private static SettingsManager singleton;

    public static float NOISE_GATE_THRESHOLD_MIN = 0;
    public static float NOISE_GATE_THRESHOLD_MAX = 5000000;

    /**
     * The context passed on the first call is the one kept; contexts passed on later calls are
     * ignored.
     */
    public static SettingsManager getSharedInstance(Context context) {
        if (singleton == null) {
            singleton = new SettingsManager(context);
        }
        return singleton;
    }

    private SharedPreferences prefs;

    private SettingsManager(Context context) {
        this.prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public boolean getFineTunerOn() {
        return prefs.getBoolean(FINE_TUNER_ON, true);
    }

    public void setFineTunerOn(boolean on) {
        prefs.edit().putBoolean(FINE_TUNER_ON, on).apply();
    }

    public boolean getNoteHighLight() {
        return prefs.getBoolean(NOTE_HIGHLIGHT_ON, true);
    }

    public void setNoteHighLight(boolean on) {
        prefs.edit().putBoolean(NOTE_HIGHLIGHT_ON, on).apply();
    }

    public float getNoiseGateThreshold() {
        float defaultValue = 1000000;
        return prefs.getFloat(NOISE_GATE_THRESHOLD, defaultValue);
    }

    /**
     * The threshold as the 0..1 level that PitchAnalyzer takes.
     */
    public float getNormalizedNoiseGateThreshold() {
        // With the default of 1000000 this gives 1000000 / 5000000 = 0.2; the setter stores values
        // as given, so nothing here clamps to MIN..MAX.
        return getNoiseGateThreshold() / NOISE_GATE_THRESHOLD_MAX;
    }

    public void setNoiseGateThreshold(float threshold) {
        prefs.edit().putFloat(NOISE_GATE_THRESHOLD, threshold).apply();
    }
}
