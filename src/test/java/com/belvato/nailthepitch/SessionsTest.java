/*
 * Drives MainActivity and SessionListActivity end to end under Robolectric. It records a 440 Hz
 * tone fed to the shadow AudioRecord, saves it under a name, lists, loads and deletes it, and
 * exports the trace as MIDI and the recording as WAV. The list screen's result intent is delivered
 * back to MainActivity by hand with receiveResult. The session is read from AppStates.sessionModel
 * under its read lock. Error cases check the exact toast text for bad names, damaged or newer
 * session files, and empty exports.
 */
package com.belvato.nailthepitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belvato.nailthepitch.Model.AppStates;
import com.belvato.nailthepitch.Utils.FolderAndDiskHelper;
import com.belvato.nailthepitch.Utils.MIDIExporterTest;
import com.belvato.nailthepitch.Utils.WavFileWriter;
import com.belvato.nailthepitch.View.SessionListView.ClickListener;
import com.belvato.nailthepitch.View.SessionListView.SessionListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Through the screens: save, list, load, delete, and the MIDI and WAV exports.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
    private MainActivity activity;
    private AppStates appStates;

    @Before
    public void setUp() {
        // Every test records, so the permission and the tone source are set before MainActivity is
        // built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new AppTestSupport.ToneSource(440));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        appStates = AppStates.getSharedInstance(activity);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    /**
     * The record button toggles: the first click starts recording and the second stops it, leaving
     * the state STOPPED.
     */
    private void record(long ms) {
        activity.findViewById(R.id.recordButton).performClick();
        AppTestSupport.runFor(ms);
        activity.findViewById(R.id.recordButton).performClick();
        assertEquals(AppStates.STATE_STOPPED, appStates.getOperatingState());
    }

    /**
     * Types the name into the save dialog and presses Save; returns the dialog.
     */
    private AlertDialog save(String name) {
        activity.findViewById(R.id.saveButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's text field is found by walking the dialog's view tree.
        findEditText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * A depth-first search that returns the first EditText found, or null if there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String lastMessage() {
        // Throws NullPointerException if no toast has been shown yet, so callers use it right
        // after an action that shows one.
        return ShadowToast.getTextOfLatestToast().toString();
    }

    private ActivityController<SessionListActivity> openSessions() {
        activity.findViewById(R.id.sessionsButton).performClick();
        // Takes the intent that MainActivity passed to startActivityForResult, so the list screen
        // gets the same extras.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<SessionListActivity> list = Robolectric.buildActivity(SessionListActivity.class, intent).setup();
        RecyclerView recyclerView = list.get().findViewById(R.id.sessionListRecyclerView);
        // A RecyclerView binds no rows until it is measured and laid out, so a fixed 480×800
        // layout lets findViewHolderForAdapterPosition return the first rows.
        recyclerView.measure(0, 0);
        recyclerView.layout(0, 0, 480, 800);
        return list;
    }

    private ArrayList<Float> trace() {
        // Copies pitchData while holding the read lock, so another thread can not change the list
        // during the copy.
        appStates.getReadLock();
        ArrayList<Float> pitches = new ArrayList<>(appStates.sessionModel.pitchData);
        appStates.releaseReadLock();
        return pitches;
    }

    private File recordingFile() {
        appStates.getReadLock();
        File file = appStates.sessionModel.getRecordingFile();
        appStates.releaseReadLock();
        return file;
    }

    @Test
    public void aSavedSessionIsListedLoadedBackAndDeleted() throws Exception {
        record(800);
        ArrayList<Float> recordedTrace = trace();
        // The trace and the raw PCM are kept so they can be compared byte for byte after loading.
        byte[] recordedAudio = Files.readAllBytes(recordingFile().toPath());
        AlertDialog dialog = save("Take 1");
        assertEquals("Session saved", lastMessage());
        // Saving under a valid name closes the dialog; a refused name leaves it open.
        assertFalse(dialog.isShowing());

        // Monitoring replaces the session, then loading brings it back.
        activity.findViewById(R.id.monitorButton).performClick();
        AppTestSupport.runFor(200);
        ActivityController<SessionListActivity> list = openSessions();
        RecyclerView recyclerView = list.get().findViewById(R.id.sessionListRecyclerView);
        assertEquals(1, recyclerView.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = recyclerView.findViewHolderForAdapterPosition(0);
        assertEquals("Take 1", ((android.widget.TextView) row.itemView.findViewById(R.id.sessionTitle)).getText().toString());
        row.itemView.findViewById(R.id.sessionLoadButton).performClick();
        // Load finishes the list screen with a result.
        assertTrue(list.get().isFinishing());
        // The list's result intent is delivered to MainActivity as if it had come back from
        // startActivityForResult.
        shadowOf(activity).receiveResult(new Intent(activity, SessionListActivity.class),
                Activity.RESULT_OK, shadowOf(list.get()).getResultIntent());

        // A loaded session is stopped, with the same trace and the same recording bytes.
        assertEquals(AppStates.STATE_STOPPED, appStates.getOperatingState());
        assertEquals(recordedTrace, trace());
        assertArrayEquals(recordedAudio, Files.readAllBytes(recordingFile().toPath()));
        activity.findViewById(R.id.playButton).performClick();
        // Playing the loaded recording moves the cursor past 100 within 2 s.
        assertTrue(AppTestSupport.runUntil(() -> appStates.getCursor() > 100, 2000));

        // Deleting the loaded session clears it.
        list = openSessions();
        recyclerView = list.get().findViewById(R.id.sessionListRecyclerView);
        recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sessionDeleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion's work is posted to the main looper, so the looper runs before the result
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Session deleted", lastMessage());
        assertEquals(0, recyclerView.getAdapter().getItemCount());
        assertFalse(new File(FolderAndDiskHelper.getSavedSessionsFolder(activity), "Take 1.ntpsession").exists());
        // Deleting the loaded session also drops its recording and moves the main screen to paused
        // monitoring.
        assertEquals(AppStates.STATE_MONITORING_PAUSED, appStates.getOperatingState());
        assertNull(recordingFile());
    }

    @Test
    public void badAndTakenNamesAreRefusedWithTheirMessages() {
        activity.findViewById(R.id.saveButton).performClick();
        // Saving before anything is recorded is refused with this message.
        assertEquals("Record something first: only a session with a recording can be saved", lastMessage());

        record(300);
        AlertDialog dialog = save("a/b");
        assertEquals("The name can not contain \\ / : * ? \" < > |", lastMessage());
        // A refused name keeps the dialog open for another try.
        assertTrue(dialog.isShowing());
        save(" padded");
        assertEquals("The name can not begin or end with a space", lastMessage());
        // The first "Take" is saved; the second gets the duplicate-name message.
        save("Take");
        save("Take");
        assertEquals("A session with this name already exists", lastMessage());
    }

    /**
     * Sends the list screen's result without opening that screen. The extra names the session
     * without the .ntpsession ending that the files carry.
     */
    private void load(String name) {
        activity.findViewById(R.id.sessionsButton).performClick();
        shadowOf(activity).receiveResult(new Intent(activity, SessionListActivity.class), Activity.RESULT_OK,
                new Intent().putExtra(SessionListActivity.INTENT_EXTRA_FILENAME, name));
    }

    @Test
    public void damagedAndNewerSessionFilesAreReported() throws Exception {
        File sessions = FolderAndDiskHelper.getSavedSessionsFolder(activity);
        // A file that is not a zip archive.
        Files.write(new File(sessions, "Broken.ntpsession").toPath(), "not a zip".getBytes());
        load("Broken");
        assertEquals("The session file is damaged and can not be opened", lastMessage());

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(sessions, "Future.ntpsession")))) {
            // A valid archive whose manifest declares version 3, which the app reports as made by
            // a newer version.
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write("{\"version\": 3, \"type\": \"ntpsession\", \"recording\": \"r.pcm\", \"pitchData\": [], \"timestamps\": []}".getBytes());
            zip.closeEntry();
        }
        load("Future");
        assertEquals("This session was made by a newer version of the app: update the app to open it", lastMessage());

        // No file of this name exists.
        load("Missing");
        assertEquals("The session could not be opened", lastMessage());
    }

    @Test
    public void theTraceExportsAsMidiAndTheRecordingAsWav() throws Exception {
        // With the session cleared there is no trace, so the MIDI export has nothing to write.
        appStates.clearSession();
        activity.findViewById(R.id.midiButton).performClick();
        assertEquals("There are no notes to export", lastMessage());

        record(1000);
        save("Song");
        // Exports are named after the saved session: Song.mid and Song.wav.
        File exports = FolderAndDiskHelper.getExportFolder(activity);

        activity.findViewById(R.id.midiButton).performClick();
        File midi = new File(exports, "Song.mid");
        assertEquals("Exported to " + midi.getAbsolutePath(), lastMessage());
        ArrayList<float[]> notes = MIDIExporterTest.readNotes(Files.readAllBytes(midi.toPath()));
        assertFalse(notes.isEmpty());
        // A 440 Hz tone is MIDI note 69, so every exported note must carry that number.
        for (float[] note : notes) {
            assertEquals(69, note[0], 0);
        }

        activity.findViewById(R.id.wavButton).performClick();
        File wav = new File(exports, "Song.wav");
        // The WAV is written in the background, so the test waits up to 5 s for the toast that
        // names the file.
        assertTrue(AppTestSupport.runUntil(() -> ShadowToast.getTextOfLatestToast().toString().endsWith("Song.wav"), 5000));
        byte[] pcm = Files.readAllBytes(recordingFile().toPath());
        // The header is read little-endian, as WAV stores it.
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(header.array(), 0, 4));
        // The RIFF size counts the 36 header bytes after it plus the data.
        assertEquals(36 + pcm.length, header.getInt(4));
        assertEquals("WAVEfmt ", new String(header.array(), 8, 8));
        // Offset 22 holds the channel count, 1 for mono.
        assertEquals(1, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        // Offset 34 is the bits per sample.
        assertEquals(16, header.getShort(34));
        // Offset 40 is the data size, equal to the PCM length, so the header is 44 bytes.
        assertEquals(pcm.length, header.getInt(40));
        // The PCM is read in ByteBuffer's default big-endian order and compared with the WAV's
        // little-endian samples, so each sample must be byte-swapped on export; every 97th sample
        // is checked.
        ByteBuffer samples = ByteBuffer.wrap(pcm);
        for (int i = 0; i < pcm.length / 2; i += 97) {
            assertEquals(samples.getShort(i * 2), header.getShort(44 + i * 2));
        }

        // An odd last byte is no sample: it is left out.
        File odd = new File(exports, "odd.pcm");
        // Three bytes: one big-endian sample 0x1234 plus a stray 0x56.
        Files.write(odd.toPath(), new byte[]{0x12, 0x34, 0x56});
        // The synchronous writer is called directly, with a listener that overrides nothing.
        WavFileWriter.createWavSynclyFromMono_44100_Shorts(odd, wav, new WavFileWriter.WavFileWriterListener() {});
        byte[] oddWav = Files.readAllBytes(wav.toPath());
        // 44 header bytes and one two-byte sample.
        assertEquals(46, oddWav.length);
        assertEquals(0x1234, ByteBuffer.wrap(oddWav).order(ByteOrder.LITTLE_ENDIAN).getShort(44));
    }

    @Test
    public void rowTapsSurviveARemovalAndANewListener() throws Exception {
        // An empty file is enough to make a row for A.
        new File(FolderAndDiskHelper.getSavedSessionsFolder(activity), "A.ntpsession").createNewFile();
        ActivityController<SessionListActivity> list = openSessions();
        RecyclerView recyclerView = list.get().findViewById(R.id.sessionListRecyclerView);
        View row = recyclerView.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.sessionDeleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the deletion that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The row is still on screen while it animates out.
        row.findViewById(R.id.sessionLoadButton).performClick();
        // The load tap on the removed row is ignored, so the list screen does not finish.
        assertFalse(list.get().isFinishing());

        // A row made before setListener keeps the listener it was made with.
        SessionListAdapter adapter = new SessionListAdapter(activity, new ArrayList<>(Collections.singletonList("A")));
        // The holder is created before any listener is set.
        SessionListAdapter.ViewHolder holder = adapter.onCreateViewHolder(recyclerView, 0);
        ClickListener listener = mock(ClickListener.class);
        adapter.setListener(listener);
        // The loop runs until a weakly held object has been collected, so at least one garbage
        // collection has happened before the tap.
        WeakReference<Object> collected = new WeakReference<>(new Object());
        while (collected.get() != null) {
            System.gc();
        }
        holder.loadButton.performClick();
        // The listener set afterwards gets no call from that holder's load button.
        verifyNoInteractions(listener);
    }
}
