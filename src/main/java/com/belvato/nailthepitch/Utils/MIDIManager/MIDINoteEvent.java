package com.belvato.nailthepitch.Utils.MIDIManager;

import java.util.ArrayList;

/**
 * A note-on on channel 1 with a velocity of power x 127; power 0 makes it the note's off.
 */
public class MIDINoteEvent extends MIDIEvent {
    private final byte note;
    private final float power;

    public MIDINoteEvent(float timestampInSec, byte note, float power) {
        super(timestampInSec);
        this.note = note;
        this.power = power;
    }

    @Override
    public ArrayList<Byte> getRawBytes(float lastEventSec, float ticksPerSecond) {
        ArrayList<Byte> bytes = getDeltaTimeBytes(lastEventSec, ticksPerSecond);
        bytes.add((byte) 0x90);
        bytes.add(note);
        bytes.add((byte) Math.round(power * 127));
        return bytes;
    }
}
