/*
 * Holds one detected note as a start time and duration in seconds and an integer pitch; only the
 * duration can change, so a note can be opened with duration 0 and closed later.
 */
package com.belvato.nailthepitch.Utils.MIDIManager;

public class MIDINote {
    private final float startTimeInSec;
    private final int pitch;
    private float durationInSec;
    public MIDINote(float startTimeInSec, float durationInSec, int pitch) {
        this.startTimeInSec = startTimeInSec;
        this.durationInSec = durationInSec;
        this.pitch = pitch;
    }
    public float getDurationInSec() {
        return durationInSec;
    }
    public int getPitch() {
        return pitch;
    }
    public float getStartTimeInSec() {
        return startTimeInSec;
    }
    public void setDurationInSec(float durationInSec) {
        this.durationInSec = durationInSec;
    }
}
