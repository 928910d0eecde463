/*
 * Main screen that wires the UI to the shared AppStates. Buttons call AppStates' start, stop and
 * pause methods, and state changes come back through the listener to relabel the buttons. While
 * the activity is resumed, a main-thread handler loop repaints the tuner and piano roll from the
 * cursor and pitch. Dialogs cover settings and saving, an activity result triggers loading, and
 * MIDI and WAV exports go to the export folder. Every read of sessionModel is wrapped in
 * AppStates' read lock, because AppStates replaces that model under its write lock.
 */
package com.belvato.nailthepitch;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belvato.nailthepitch.Model.AppStates;
import com.belvato.nailthepitch.Model.AppStatesListener;
import com.belvato.nailthepitch.Model.SettingsManager;
import com.belvato.nailthepitch.Model.UserExperienceManager;
import com.belvato.nailthepitch.Utils.FolderAndDiskHelper;
import com.belvato.nailthepitch.Utils.MIDIManager.MIDIExporter;
import com.belvato.nailthepitch.Utils.MIDIManager.MIDINote;
import com.belvato.nailthepitch.Utils.SessionSaveLoadHelper;
import com.belvato.nailthepitch.Utils.UITools;
import com.belvato.nailthepitch.Utils.WavFileWriter;
import com.belvato.nailthepitch.View.FineTunerView;
import com.belvato.nailthepitch.View.PianoRoll.PianoRollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The main screen: the fine tuner over the piano roll, refreshed about 30 times a second, and the
 * buttons that drive AppStates.
 */
public class MainActivity extends AppCompatActivity implements AppStatesListener {
    /**
     * Request codes tell the permission and session-list results apart in their callbacks.
     */
    private static final int REQUEST_RECORD_AUDIO = 1;
    private static final int REQUEST_LOAD_SESSION = 2;
    /**
     * 1000 / 33 ≈ 30 refreshes a second.
     */
    private static final long REFRESH_INTERVAL_MS = 33;

    private AppStates appStates;
    private SettingsManager settingsManager;
    private FineTunerView fineTunerView;
    private PianoRollView pianoRollView;
    private Button monitorButton;
    private Button recordButton;
    private Button playButton;
    private Button proButton;
    private ProgressBar wavProgressBar;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each refresh, so one post from onResume starts a loop that runs until
     * onPause removes it.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshViews();
            handler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The shared instance outlives this activity, so state such as a finished recording is
        // still there when the screen is recreated.
        appStates = AppStates.getSharedInstance(this);
        settingsManager = SettingsManager.getSharedInstance(this);

        fineTunerView = findViewById(R.id.fineTunerView);
        pianoRollView = findViewById(R.id.pianoRollView);
        monitorButton = findViewById(R.id.monitorButton);
        recordButton = findViewById(R.id.recordButton);
        playButton = findViewById(R.id.playButton);
        proButton = findViewById(R.id.proButton);
        wavProgressBar = findViewById(R.id.wavProgressBar);

        // Each toggle picks its action from the current state; the AppStates methods also return
        // without effect in states they do not apply to.
        monitorButton.setOnClickListener(v -> {
            if (appStates.getOperatingState() == AppStates.STATE_MONITORING) {
                appStates.pauseMonitoring();
            } else {
                appStates.startMonitoring();
            }
        });
        recordButton.setOnClickListener(v -> {
            if (appStates.getOperatingState() == AppStates.STATE_RECORDING) {
                appStates.stopRecording();
            } else {
                appStates.startRecording();
            }
        });
        playButton.setOnClickListener(v -> {
            if (appStates.getOperatingState() == AppStates.STATE_PLAYING) {
                appStates.pausePlayback();
            } else {
                appStates.play();
            }
        });
        findViewById(R.id.settingsButton).setOnClickListener(v -> showSettingsDialog());
        findViewById(R.id.saveButton).setOnClickListener(v -> showSaveDialog());
        findViewById(R.id.sessionsButton).setOnClickListener(v ->
                startActivityForResult(new Intent(this, SessionListActivity.class), REQUEST_LOAD_SESSION));
        findViewById(R.id.midiButton).setOnClickListener(v -> exportMidi());
        findViewById(R.id.wavButton).setOnClickListener(v -> exportWav());
        proButton.setOnClickListener(v -> startActivity(new Intent(this, PurchaseActivity.class)));

        // The listener set holds entries weakly, so registering does not keep this activity alive.
        appStates.addListener(this);
        applySettings();
        // Called directly once so the pro button starts out correct; later changes arrive through
        // the listener.
        proVersionStatusChanged();
        // Without the permission the engine is not activated here; activation waits for
        // onRequestPermissionsResult or a later onResume.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }
        // Monitoring paused is AppStates' initial state, so a fresh start begins monitoring at
        // once; a stopped session with a recording is left as it is.
        if (appStates.getOperatingState() == AppStates.STATE_MONITORING_PAUSED) {
            appStates.startMonitoring();
        }
        // The listener fires only on a change, and the state may have been set before this screen
        // registered, so the buttons are set from the current state here.
        updateButtons(appStates.getOperatingState());
        UserExperienceManager.getInstance(this).requestForReviewIfConditionsAreMet();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UITools.enterFullScreenMode(this);
        UITools.keepScreenOn(this);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.navigationBackground));
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            appStates.activateAudioEngine();
        }
        // Removing the callback in onPause keeps repeated onResume calls from stacking up parallel
        // refresh loops.
        handler.post(refreshRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array is treated as a denial.
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            appStates.activateAudioEngine();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data loads nothing.
        if (requestCode == REQUEST_LOAD_SESSION && resultCode == Activity.RESULT_OK && data != null) {
            loadSession(data.getStringExtra(SessionListActivity.INTENT_EXTRA_FILENAME));
        }
    }

    /**
     * The live pitch while monitoring or recording, otherwise the stored pitch at the cursor.
     */
    private void refreshViews() {
        int state = appStates.getOperatingState();
        long cursor = appStates.getCursor();
        pianoRollView.update(cursor);
        float pitch;
        if (state == AppStates.STATE_MONITORING || state == AppStates.STATE_RECORDING) {
            pitch = appStates.getCurrentPitch();
        } else {
            // The read lock keeps sessionModel from being swapped or appended to by the ticking
            // thread during the lookup.
            appStates.getReadLock();
            // Uses the 100 ms window ending at the cursor, e.g. 2400..2500 ms for a cursor at
            // 2500.
            pitch = appStates.sessionModel.getAveragePitch(cursor - 100, cursor, 1, false);
            appStates.releaseReadLock();
        }
        fineTunerView.update(pitch);
    }

    /**
     * Example: while recording, monitor is disabled, record reads stop and stays enabled, and play
     * is disabled; play is enabled only when stopped or playing.
     */
    private void updateButtons(int state) {
        monitorButton.setText(state == AppStates.STATE_MONITORING ? R.string.pause : R.string.monitor);
        monitorButton.setEnabled(state != AppStates.STATE_RECORDING && state != AppStates.STATE_PLAYING);
        recordButton.setText(state == AppStates.STATE_RECORDING ? R.string.stop : R.string.record);
        recordButton.setEnabled(state != AppStates.STATE_PLAYING);
        playButton.setText(state == AppStates.STATE_PLAYING ? R.string.pause : R.string.play);
        playButton.setEnabled(state == AppStates.STATE_STOPPED || state == AppStates.STATE_PLAYING);
    }

    @Override
    public void operatingStateOnChange(int prevState, int newState) {
        // State changes can come from AppStates' ticking thread, e.g. when playback reaches the
        // end, so the views are touched on the UI thread.
        runOnUiThread(() -> updateButtons(newState));
    }

    @Override
    public void proVersionStatusChanged() {
        boolean proVersion = UserExperienceManager.getInstance(this).getIfProVersion();
        // The pro status is read on the calling thread; only the visibility change is posted to
        // the UI thread.
        runOnUiThread(() -> proButton.setVisibility(proVersion ? View.GONE : View.VISIBLE));
    }

    private void applySettings() {
        fineTunerView.setVisibility(settingsManager.getFineTunerOn() ? View.VISIBLE : View.GONE);
        pianoRollView.setNoteHighlight(settingsManager.getNoteHighLight());
    }

    private void showSettingsDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_settings, null);
        Switch fineTunerSwitch = view.findViewById(R.id.fineTunerSwitch);
        fineTunerSwitch.setChecked(settingsManager.getFineTunerOn());
        // The listener is attached after setChecked, so showing the dialog does not write the
        // setting back.
        fineTunerSwitch.setOnCheckedChangeListener((button, on) -> {
            settingsManager.setFineTunerOn(on);
            applySettings();
        });
        Switch noteHighlightSwitch = view.findViewById(R.id.noteHighlightSwitch);
        noteHighlightSwitch.setChecked(settingsManager.getNoteHighLight());
        noteHighlightSwitch.setOnCheckedChangeListener((button, on) -> {
            settingsManager.setNoteHighLight(on);
            applySettings();
        });
        SeekBar noiseGateSeekBar = view.findViewById(R.id.noiseGateSeekBar);
        // The seek bar starts at 0, so the threshold range is shifted by its minimum: progress p
        // stores MIN + p, and the current value shows as value − MIN.
        noiseGateSeekBar.setMax((int) (SettingsManager.NOISE_GATE_THRESHOLD_MAX - SettingsManager.NOISE_GATE_THRESHOLD_MIN));
        noiseGateSeekBar.setProgress((int) (settingsManager.getNoiseGateThreshold() - SettingsManager.NOISE_GATE_THRESHOLD_MIN));
        // As with the switches, the listener comes after setProgress, so the initial position is
        // not saved again; later changes are saved on every move.
        noiseGateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                settingsManager.setNoiseGateThreshold(SettingsManager.NOISE_GATE_THRESHOLD_MIN + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Settings apply as they change, so the done button only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings)
                .setView(view)
                .setPositiveButton(R.string.done, null)
                .show();
    }

    private boolean hasRecording() {
        appStates.getReadLock();
        boolean hasRecording = appStates.sessionModel.getRecordingFile() != null;
        appStates.releaseReadLock();
        return hasRecording;
    }

    private void showMessage(int stringId) {
        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
    }

    /**
     * The name field holds a unique default name; the dialog stays open until a save succeeds.
     */
    private void showSaveDialog() {
        // Only a session with a recording file can be saved.
        if (!hasRecording()) {
            showMessage(R.string.only_recorded_sessions_can_be_saved);
            return;
        }
        EditText nameField = new EditText(this);
        nameField.setSingleLine();
        // The default name is made unique across both the current and legacy saved-session
        // folders.
        nameField.setText(SessionSaveLoadHelper.getUniqueDefaultSessionName(
                FolderAndDiskHelper.getSavedSessionsFolder(this),
                FolderAndDiskHelper.getLegacySavedSessionsFolder(this)));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.save_session)
                .setView(nameField)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        // The click handler is replaced after show(), since buttons exist only then and a builder
        // listener would always close the dialog. Here the dialog closes only when saveSession
        // returns true, so a bad name leaves it open for editing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (saveSession(nameField.getText().toString())) {
                dialog.dismiss();
            }
        });
    }

    private boolean saveSession(String sessionName) {
        // A result not listed here falls through to the name-taken check.
        switch (SessionSaveLoadHelper.validateSessionName(sessionName)) {
            case CAN_NOT_BE_EMPTY:
                showMessage(R.string.session_name_empty);
                return false;
            case CAN_NOT_HAVE_LEADING_TRAILING_SPACES:
                showMessage(R.string.session_name_spaces);
                return false;
            case CONTAIN_ILLEGAL_CHARS:
                showMessage(R.string.session_name_illegal_chars);
                return false;
            case CONTAIN_ILLEGAL_WORDS:
                showMessage(R.string.session_name_reserved);
                return false;
            case CAN_NOT_START_OR_END_WITH_DOT:
                showMessage(R.string.session_name_dots);
                return false;
            case TOO_LONG:
                showMessage(R.string.session_name_too_long);
                return false;
        }
        // Taken names are checked in both saved-session folders.
        if (SessionSaveLoadHelper.isSessionNameTaken(sessionName,
                FolderAndDiskHelper.getSavedSessionsFolder(this),
                FolderAndDiskHelper.getLegacySavedSessionsFolder(this))) {
            showMessage(R.string.session_name_taken);
            return false;
        }
        try {
            appStates.saveSession(sessionName);
            showMessage(R.string.session_saved);
            return true;
        } catch (SessionSaveLoadHelper.SaveSessionException e) {
            // Lack of space gets its own message; any other save error gets the generic one.
            showMessage(e.errorType == SessionSaveLoadHelper.SaveSessionExceptionType.FAILED_DUE_TO_LACK_OF_SPACE
                    ? R.string.not_enough_space : R.string.session_save_failed);
            return false;
        }
    }

    private void loadSession(String sessionName) {
        try {
            appStates.loadSession(sessionName);
        } catch (SessionSaveLoadHelper.LoadSessionException e) {
            // An error type not listed shows no message.
            switch (e.errorType) {
                case CORRUPTED_SESSION_FILE:
                    showMessage(R.string.session_file_corrupted);
                    break;
                case UNSUPPORTED_VERSION:
                    showMessage(R.string.session_version_unsupported);
                    break;
                case FAILED_DUE_TO_LACK_OF_SPACE:
                    showMessage(R.string.not_enough_space);
                    break;
                case UNEXPECTED_ERROR:
                    showMessage(R.string.session_load_failed);
                    break;
            }
        }
    }

    /**
     * Exports are named after the session, or a unique default name when it has none yet.
     */
    private File getExportFile(String sessionName, String extension) {
        // A session gets a name only through saveSession, so an unsaved session is exported under
        // a default name generated as in the save dialog.
        if (sessionName == null) {
            sessionName = SessionSaveLoadHelper.getUniqueDefaultSessionName(
                    FolderAndDiskHelper.getSavedSessionsFolder(this),
                    FolderAndDiskHelper.getLegacySavedSessionsFolder(this));
        }
        // FileOutputStream replaces any existing file of the same name.
        return new File(FolderAndDiskHelper.getExportFolder(this), sessionName + extension);
    }

    private void exportMidi() {
        // Name and notes are taken under the read lock, so the ticking thread cannot append to the
        // pitch lists while they are converted.
        appStates.getReadLock();
        String sessionName = appStates.sessionModel.getSessionName();
        ArrayList<MIDINote> notes = MIDIExporter.convertPitchDataToMidiNotes(
                appStates.sessionModel.pitchDataTimestamp, appStates.sessionModel.pitchData);
        appStates.releaseReadLock();
        // Building the bytes happens after the lock is released; a null result means there were no
        // notes.
        ArrayList<Byte> midiBytes = MIDIExporter.getRawMidiBytesFrom(notes);
        if (midiBytes == null) {
            showMessage(R.string.no_notes_to_export);
            return;
        }
        // The List<Byte> is unboxed into a byte[] for the stream.
        byte[] bytes = new byte[midiBytes.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = midiBytes.get(i);
        }
        File midiFile = getExportFile(sessionName, ".mid");
        // try-with-resources closes the stream whether the open or the write fails.
        try (FileOutputStream out = new FileOutputStream(midiFile)) {
            out.write(bytes);
            Toast.makeText(this, getString(R.string.exported_to, midiFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            // A full disk gets its own message; any other IOException gets the generic export
            // error.
            showMessage(FolderAndDiskHelper.ioExceptionCausedByNoDiskSpace(e) ? R.string.not_enough_space : R.string.export_failed);
        }
    }

    private void exportWav() {
        // Only the name and file reference are read under the lock; the conversion itself runs
        // without it.
        appStates.getReadLock();
        String sessionName = appStates.sessionModel.getSessionName();
        File recordingFile = appStates.sessionModel.getRecordingFile();
        appStates.releaseReadLock();
        // A null recording file means the session holds only a monitored trace, with no audio.
        if (recordingFile == null) {
            showMessage(R.string.only_recordings_can_be_exported);
            return;
        }
        File wavFile = getExportFile(sessionName, ".wav");
        // The bar is reset before it is shown, so it does not start from a previous export's
        // value.
        wavProgressBar.setProgress(0);
        wavProgressBar.setVisibility(View.VISIBLE);
        // Callbacks may arrive off the UI thread, so each one goes through runOnUiThread, which
        // also runs at once when already on it.
        WavFileWriter.createWavAsynclyFromMono_44100_Shorts(recordingFile, wavFile, new WavFileWriter.WavFileWriterListener() {
            @Override
            public void onProgressUpdate(float progressRatio) {
                // The 0..1 ratio becomes a percentage, e.g. 0.374 rounds to 37.
                runOnUiThread(() -> wavProgressBar.setProgress(Math.round(progressRatio * 100)));
            }

            @Override
            public void onComplete(boolean success) {
                runOnUiThread(() -> {
                    // The bar is hidden whether the export succeeds or fails.
                    wavProgressBar.setVisibility(View.GONE);
                    if (success) {
                        Toast.makeText(MainActivity.this, getString(R.string.exported_to, wavFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                    } else {
                        showMessage(R.string.export_failed);
                    }
                });
            }
        });
    }
}
