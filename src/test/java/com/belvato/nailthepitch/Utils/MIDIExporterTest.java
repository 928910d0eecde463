/*
 * Turns a made-up pitch trace into MIDI bytes with MIDIExporter, then parses them back through
 * javax.sound.midi to check note numbers, lengths and spacing. readNotes walks the first track,
 * turns ticks into seconds with the tempo in force, and closes the open note at the next message
 * that is not a sounding note-on.
 */
package com.belvato.nailthepitch.Utils;

import static org.junit.Assert.assertEquals;

import com.belvato.nailthepitch.Utils.MIDIManager.MIDIExporter;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * A pitch trace becomes a MIDI file that a standard reader parses back to the same notes, in
 * order, with their lengths.
 */
public class MIDIExporterTest {

    /**
     * Reads the notes back as {MIDI note, start in s, length in s}, timed by the file's tempo.
     */
    public static ArrayList<float[]> readNotes(byte[] midi) throws Exception {
        Sequence sequence = MidiSystem.getSequence(new ByteArrayInputStream(midi));
        Track track = sequence.getTracks()[0];
        // Until a set-tempo event appears, the MIDI default of 0.5 s per quarter note holds; at a
        // resolution of 480 ticks per quarter, a tick is about 1.04 ms.
        double secondsPerTick = 0.5 / sequence.getResolution();
        ArrayList<float[]> notes = new ArrayList<>();
        float[] open = null;
        for (int i = 0; i < track.size(); i++) {
            MidiEvent event = track.get(i);
            if (event.getMessage() instanceof MetaMessage && ((MetaMessage) event.getMessage()).getType() == 0x51) {
                byte[] t = ((MetaMessage) event.getMessage()).getData();
                // The tempo is three big-endian bytes of microseconds per quarter, so 0x07A120
                // gives 500000 µs, or 0.5 s.
                int microsecondsPerQuarter = ((t[0] & 0xFF) << 16) | ((t[1] & 0xFF) << 8) | (t[2] & 0xFF);
                secondsPerTick = microsecondsPerQuarter / 1e6 / sequence.getResolution();
            } else if (event.getMessage() instanceof ShortMessage) {
                ShortMessage message = (ShortMessage) event.getMessage();
                float time = (float) (event.getTick() * secondsPerTick);
                // A note-on with velocity 0 counts as a note-off, as in MIDI; only one note is
                // held, so each must close before the next opens.
                if (message.getCommand() == ShortMessage.NOTE_ON && message.getData2() > 0) {
                    open = new float[]{message.getData1(), time, 0};
                } else {
                    open[2] = time - open[1];
                    notes.add(open);
                }
            }
        }
        return notes;
    }

    static byte[] toArray(ArrayList<Byte> bytes) {
        byte[] array = new byte[bytes.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = bytes.get(i);
        }
        return array;
    }

    @Test
    public void theTraceParsesBackToItsNotes() throws Exception {
        ArrayList<Long> timestamps = new ArrayList<>();
        ArrayList<Float> pitches = new ArrayList<>();
        // A4 for 0.5 s, B4 for 1 s, a gap, then C5 for 0.3 s; a 10 ms blip is dropped.
        for (long t = 0; t <= 2500; t += 10) {
            timestamps.add(t);
            // The expected notes are these pitches rounded plus 21: 48.2 gives 69, 49.9 gives 71,
            // and 51 gives 72; -1 marks silence.
            pitches.add(t < 500 ? 48.2f : t < 1500 ? 49.9f : t < 2000 ? -1f : t < 2010 ? 40f : t < 2300 ? 51f : -1f);
        }
        byte[] midi = toArray(MIDIExporter.getRawMidiBytesFrom(
                MIDIExporter.convertPitchDataToMidiNotes(timestamps, pitches)));

        ArrayList<float[]> notes = readNotes(midi);
        assertEquals(3, notes.size());
        // C5 lasts 0.29 s because its samples run from 2010 ms, after the blip, to the silence at
        // 2300 ms.
        float[][] expected = {{69, 0.5f}, {71, 1.0f}, {72, 0.29f}};
        for (int i = 0; i < 3; i++) {
            assertEquals(Arrays.toString(notes.get(i)), expected[i][0], notes.get(i)[0], 0);
            assertEquals(Arrays.toString(notes.get(i)), expected[i][1], notes.get(i)[2], 0.02f);
        }
        assertEquals(notes.get(0)[1] + 0.5f, notes.get(1)[1], 0.02f);
        // B4's second plus the 0.5 s gap puts C5 1.5 s after B4's start, and the 10 ms blip stays
        // inside the 0.02 s tolerance.
        assertEquals(notes.get(1)[1] + 1.5f, notes.get(2)[1], 0.02f);
    }
}
