package com.belvato.nailthepitch.Utils.MIDIManager;

import java.util.ArrayList;

/**
 * One timed event of a MIDI track. Its bytes start with the delta time from the previous event.
 */
public abstract class MIDIEvent {
    public final float timestampInSec;

    protected MIDIEvent(float timestampInSec) {
        this.timestampInSec = timestampInSec;
    }

    /**
     * The event's bytes, its delta time from lastEventSec first.
     */
    public abstract ArrayList<Byte> getRawBytes(float lastEventSec, float ticksPerSecond);

    /**
     * The ticks between the two times as a MIDI variable-length quantity: 7 bits a byte, most
     * significant first, the top bit set on all but the last. Both times are rounded to whole
     * ticks first, so rounding does not add up over a track.
     */
    protected ArrayList<Byte> getDeltaTimeBytes(float lastEventSec, float ticksPerSecond) {
        long ticks = Math.round(timestampInSec * ticksPerSecond) - Math.round(lastEventSec * ticksPerSecond);
        ticks = Math.max(0, ticks);
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add((byte) (ticks & 0x7F));
        ticks >>= 7;
        while (ticks > 0) {
            bytes.add(0, (byte) (0x80 | (ticks & 0x7F)));
            ticks >>= 7;
        }
        return bytes;
    }
}
