/*
 * Turns a pitch track sampled at timestamps into note objects, then serializes notes into a
 * single-track Standard MIDI File held as a byte list. convertPitchDataToMidiNotes groups
 * consecutive samples with the same rounded pitch into notes and drops very short ones.
 * getRawMidiBytesFrom estimates a tempo and beat offset from those notes, builds note-on and
 * note-off events shifted by that offset, and assembles header, track length and track body in
 * that order. The header, the tempo event and the tick conversion all assume 96 ticks per quarter
 * note, so changing one requires changing the others. The class keeps no fields; every method is
 * static and works on its arguments.
 */
package com.belvato.nailthepitch.Utils.MIDIManager;

import java.util.ArrayList;
import java.util.Collections;

public class MIDIExporter {

    /**
     * Boxes each byte in order onto the end of the list; used to splice the fixed event arrays
     * into the growing track.
     */
    private static void addArrayToArrayList(ArrayList<Byte> arrayList, byte[] array) {
        for (byte b : array) {arrayList.add(b);};
    }

    /**
     * Walks the samples once, treating a negative pitch as silence and rounding other pitches to
     * the nearest integer. A note opens at the first non-negative sample and closes when the
     * rounded pitch changes or silence appears; its duration runs to that closing sample's time.
     * Returns null on null, empty, mismatched or unsorted input. Example: timestamps 0, 100, 200,
     * 300 ms with pitches 60.2, 59.9, 61.4, -1 give pitch 60 from 0.0 s lasting 0.2 s, and pitch
     * 61 from 0.2 s lasting 0.1 s.
     */
    public static ArrayList<MIDINote> convertPitchDataToMidiNotes(ArrayList<Long> timestamps, ArrayList<Float> pitchData) {
        if (timestamps == null || pitchData == null || timestamps.isEmpty() || pitchData.isEmpty()) {
            System.out.println("[convertPitchDataToMidiNotes] invalid input data, timestamps and pitchData must not be null");
            return null;
        }
        if (timestamps.size() != pitchData.size()) {
            System.out.println("[convertPitchDataToMidiNotes] invalid input data, timestamps and pitchData must have the same length");
            return null;
        }

        // Equal neighbouring timestamps pass; only a strictly decreasing pair rejects the input.
        long lastTimestamp = Long.MIN_VALUE;
        for (long thisTimestamp : timestamps) {
            if (thisTimestamp < lastTimestamp) {
                System.out.println("[convertPitchDataToMidiNotes] values inside timestamps are not sorted properly");
                return null;
            }
            lastTimestamp = thisTimestamp;
        }

        // The list is sorted, so the first timestamp is the smallest; if it is negative, every
        // time is shifted by its magnitude, so -500 ms becomes 0 and no note starts before zero
        // seconds.
        long timestampsOffsetInMillis = 0;
        if (timestamps.get(0) < 0) {
            timestampsOffsetInMillis = Math.abs(timestamps.get(0));
        }

        ArrayList<MIDINote> notesList = new ArrayList<>();
        MIDINote currentNote = null;
        for (int i=0; i<pitchData.size(); i++) {
            float currentMIDIPitch = pitchData.get(i);
            long currentTimeInMillis = timestamps.get(i) + timestampsOffsetInMillis;
            if (currentNote == null) {
                if (currentMIDIPitch >= 0) { // Start of the note
                    currentNote = new MIDINote(
                            currentTimeInMillis / 1000.0f,
                            0.0f,
                            Math.round(currentMIDIPitch)
                    );
                }
            } else {
                if (currentMIDIPitch >= 0) { // Note continues or the pitch changes
                    // Wobble that rounds to the same integer keeps the current note; a change
                    // closes it at this sample's time and opens the next note at that same
                    // instant, so the two notes touch without a gap.
                    if (Math.round(currentMIDIPitch) != currentNote.getPitch()) {
                        float currentTimeInSec = currentTimeInMillis / 1000.0f;
                        currentNote.setDurationInSec(currentTimeInSec - currentNote.getStartTimeInSec());
                        notesList.add(currentNote);
                        currentNote = new MIDINote(
                                currentTimeInSec,
                                0.0f,
                                Math.round(currentMIDIPitch)
                        );
                    }
                } else { // Previous note ended
                    currentNote.setDurationInSec((currentTimeInMillis / 1000.0f) - currentNote.getStartTimeInSec());
                    notesList.add(currentNote);
                    currentNote = null;
                }
            }
        }
        // A note still open after the last sample is closed at the last shifted timestamp; a note
        // opened on the very last sample gets duration zero and is dropped by the filter below.
        if (currentNote != null) { // Current note ended with timeStamps
            if (timestamps.isEmpty()) {
                return null;
            }
            currentNote.setDurationInSec(((timestamps.get(timestamps.size()-1) + timestampsOffsetInMillis) / 1000.0f) - currentNote.getStartTimeInSec());
            notesList.add(currentNote);
        }
        ArrayList<MIDINote> cleanNotesList = new ArrayList<>();
        for (MIDINote n : notesList) {
            // Keeps only notes longer than 1/50 s (20 ms), which removes single-sample blips; a
            // note of exactly that length or shorter is discarded.
            if (n.getDurationInSec() > (1.0/50.0)) {
                cleanNotesList.add(n);
            }
        }
        return cleanNotesList;
    }

    /**
     * Tempo and beat offset chosen by detectBPM; the offset is added to every event time in
     * getRawMidiBytesFrom.
     */
    private static class BPMDetectionResult {
        private final float bpm;
        private final float offSetInSeconds;

        BPMDetectionResult(float bpm, float offSetInSeconds) {
            this.bpm = bpm;
            this.offSetInSeconds = offSetInSeconds;
        }
    }

    /**
     * Grid search over every integer tempo from 60 to 119 BPM and four offsets within a half-beat
     * step. For each candidate it sums how far each note start, plus the offset, lies past the
     * previous half-beat grid line, and it keeps the lowest sum; strict less-than means ties keep
     * the slower tempo and smaller offset. Example at 100 BPM: beat 0.6 s, step 0.3 s, offsets 0,
     * 0.075, 0.15 and 0.225; a note at 1.0 s with offset 0 adds 1.0 % 0.3 = 0.1.
     */
    private static BPMDetectionResult detectBPM(ArrayList<MIDINote> midiNotes) {

        // Only notes longer than 0.2 s are sampled, and the loop stops once 101 are collected,
        // bounding the cost of the 240 candidates checked below.
        ArrayList<MIDINote> bpmTestingMidiNotes = new ArrayList<>();
        for (MIDINote n : midiNotes) {
            if (n.getDurationInSec() > 0.20) {
                bpmTestingMidiNotes.add(n);
            }
            if (bpmTestingMidiNotes.size() > 100) {
                break;
            }
        }

        BPMDetectionResult bestEstimation = new BPMDetectionResult(120.0f, 0.0f);
        // Starting at Float.MAX_VALUE means the first candidate always replaces the initial
        // estimate; with no qualifying notes every score is 0, and 60 BPM with offset 0 is kept.
        float bestEstimationScore = Float.MAX_VALUE;
        for (int bpm = 60; bpm < 120; bpm ++) {
            float secondsPerBeat = 60.0f / bpm;
            float steps = secondsPerBeat / 2.0f;
            float stepsSearch = steps / 4;
            for (int i=0; i<4; i ++) {
                float offSet = stepsSearch * i;
                float score = 0.0f;
                for (MIDINote n : bpmTestingMidiNotes) {
                    float modulus = (n.getStartTimeInSec() + offSet) %  steps;
                    score += Math.abs(modulus);
                }
                if (score < bestEstimationScore) {
                    bestEstimationScore = score;
                    bestEstimation = new BPMDetectionResult(bpm, offSet);
                }
            }
        }
        return bestEstimation;
    }

    /**
     * Builds the FF 51 03 meta event with the tempo as a 24-bit big-endian count of microseconds
     * per quarter note; at 100 BPM that is 600000 = 0x0927C0, written as 09 27 C0.
     */
    private static byte[] getTempoEvent(float BPM) {
        int tempo_microseconds_per_quarter_note = Math.round((60.0f/BPM)*1000000.0f); // 500,000 = 120 BPM
        int tempo_microseconds_per_quarter_note_HH = 0xFF &(tempo_microseconds_per_quarter_note>>16);
        int tempo_microseconds_per_quarter_note_HL = 0xFF &(tempo_microseconds_per_quarter_note>>8);
        int tempo_microseconds_per_quarter_note_LL = 0xFF &(tempo_microseconds_per_quarter_note);
        return new byte[]{
                (byte)0x00, // Tempo start no delta
                (byte)0xFF, // Tempo event
                (byte)0x51, // Tempo event
                (byte)0x03, // Size of data
                (byte)tempo_microseconds_per_quarter_note_HH, // Set Tempo
                (byte)tempo_microseconds_per_quarter_note_HL,
                (byte)tempo_microseconds_per_quarter_note_LL
        };
    }

    /**
     * Format 0 with one track and 96 ticks per quarter note. It ends with the 'MTrk' marker, so
     * the caller must append the 4-byte track length immediately after it.
     */
    private static byte[] getHeader() {
        return new byte[]{
                /* MThd */               0x4D,  0x54,  0x68,  0x64, // 'MThd'
                /* Header length */      0x00,  0x00,  0x00,  0x06,
                /* MIDI type */          0x00,  0x00,
                /* Number of Tracks */   0x00,  0x01,
                /* Ticks per beat */     0x00,  0x60,                         // 96 PPQ // Pulses Per Quarter (Quarter here not quarter second)
                /* MTrk */               0x4D,  0x54,  0x72,  0x6B};  // 'MTrk' "Begin Track" event;
    }

    /**
     * Eight bytes in all: the FF 58 04 prefix after a zero delta, then four data bytes declaring
     * 4/4 time.
     */
    private static byte[] getTimeSignatureEvent() {
        return new byte[]{
                (byte)0x00, // Time signature start  delta
                (byte)0xFF, // Time signature event
                (byte)0x58, // Time signature event
                (byte)0x04, //size of time signature data
                (byte)0x04, //4 numerator 4 marks per bar (in this case)
                (byte)0x02, //2 denominator 1 = 2, 2 = 4, 3 = 8, 4 = 16, 5 = 32, 6 = 64, 7 = 128, 8 = 256
                (byte)0x18, //24 clocks per metronome click
                (byte)0x08 //8 32nd notes per midi quarter notes
        }; // FF 58 04 nn dd cc bb, Time Signature(FF 58 04 04 02 18 08)

    }

    /**
     * Declares zero sharps or flats in a major key at delta 0, so it applies from the first tick.
     */
    private static byte[] getKeySignatureEvent() {
        return new byte[]{
                (byte)0x00, // Key signature start  delta
                (byte)0xFF, // Key signature event
                (byte)0x59, // Key signature event
                (byte)0x02, //size of key signature data
                (byte)0x00, // -7 = 7 Flats, -1 = 1 Flat, 1 = 1 Sharp, 2 = 2 Sharp
                (byte)0x00, // Major key
        };
    }

    /**
     * Closes the track with FF 2F 00 at zero delta, immediately after the last note event.
     */
    private static byte[] getEndOfTrackEvent() {
        return new byte[]{
                (byte)0x00,// out of measure so always 0  end of a track
                (byte)0xFF,// end of a track
                (byte)0x2F,// end of a track
                (byte)0x00// end of a track
        };
    }

    /**
     * Sorts a copy by time, so the caller's list is unchanged. Collections.sort is stable, so
     * events with equal timestamps keep insertion order; a note-off added before a later note's
     * note-on at the same instant stays ahead of it.
     */
    private static ArrayList<Byte> getNoteEvents(ArrayList<MIDIEvent> midiEvents, float bpm) {

        ArrayList<MIDIEvent> sortedEvents = new ArrayList<>(midiEvents);
        Collections.sort(sortedEvents, ((e1, e2) -> {
            return Float.compare(e1.timestampInSec, e2.timestampInSec); //Collections.sort method is calling this
        }));

        ArrayList<Byte> noteEvents = new ArrayList<>();
        // Starts at zero so the first event's delta is measured from the track start; each event
        // gets the previous event's time and the tick rate.
        float lastMIDIEventSec = 0.0f;
        // The 96 matches the header's ticks per quarter note, with one quarter note per beat, so
        // at 120 BPM this is 2 beats/s × 96 = 192 ticks per second.
        float ticksPerSecond = (bpm / 60.0f) * 96.0f;
        for (MIDIEvent event : sortedEvents) {
            noteEvents.addAll(event.getRawBytes(lastMIDIEventSec, ticksPerSecond));
            lastMIDIEventSec = event.timestampInSec;
        }
        return noteEvents;
    }

    /**
     * Returns null for null or empty input. Events for all notes are created first and ordered by
     * time in getNoteEvents, so the notes may arrive in any order.
     */
    public static ArrayList<Byte> getRawMidiBytesFrom(ArrayList<MIDINote> midiNotes) {
        if (midiNotes == null || midiNotes.isEmpty()) {
            System.out.println("[getRawMidiBytesFrom] invalid input data, midiNotes must not be null or empty");
            return null;
        }

        BPMDetectionResult bpmDetectionResult = detectBPM(midiNotes);

        ArrayList<MIDIEvent> midiEvents = new ArrayList<>();
        for (MIDINote note : midiNotes) {
            // The note number is 0x15 plus the stored pitch, so pitch 0 becomes 21 and pitch 39
            // becomes 60. The same offset shifts the on and off events, which preserves each
            // duration.
            MIDINoteEvent noteOnEvent = new MIDINoteEvent(
                    note.getStartTimeInSec() + bpmDetectionResult.offSetInSeconds,
                    (byte) (0x15 + note.getPitch()),
                    0.7f); // Note on
            MIDINoteEvent noteOffEvent = new MIDINoteEvent(
                    note.getStartTimeInSec() + note.getDurationInSec() + bpmDetectionResult.offSetInSeconds,
                    (byte) (0x15 + note.getPitch()),
                    0.0f); //Power = 0 (0x00 in raw byte)
            midiEvents.add(noteOnEvent);
            midiEvents.add(noteOffEvent);
        }

        byte[] rawHeader = getHeader();
        ArrayList<Byte> rawBody = new ArrayList<>();
        // Tempo then key signature, both at delta 0, so they sit before any note in the track.
        addArrayToArrayList(rawBody, getTempoEvent(bpmDetectionResult.bpm));
        addArrayToArrayList(rawBody, getKeySignatureEvent());

        // add midiEvents here
        rawBody.addAll(getNoteEvents(midiEvents, bpmDetectionResult.bpm));

        addArrayToArrayList(rawBody, getEndOfTrackEvent());

        // MTrk length, big-endian, placed right after the 'MTrk' marker
        int trackSize = rawBody.size();
        // Counts only the track body: the tempo event (7 bytes), the key signature (6), the note
        // events and the end of track (4). It excludes the header and this length field.
        byte[] rawTrackLength = new byte[]{
                (byte)((trackSize>>24)&0xFF),(byte)((trackSize>>16)&0xFF),(byte)((trackSize>>8)&0xFF),(byte)((trackSize)&0xFF)
        };

        // Order matters: the header ending in 'MTrk', then the length, then the body.
        ArrayList<Byte> rawMidi = new ArrayList<>();
        addArrayToArrayList(rawMidi, rawHeader);
        addArrayToArrayList(rawMidi, rawTrackLength);
        rawMidi.addAll(rawBody);

        return rawMidi;
    }
}
