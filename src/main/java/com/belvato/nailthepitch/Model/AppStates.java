package com.belvato.nailthepitch.Model;

import android.content.Context;

import com.belvato.nailthepitch.Lib.NativeAudioEngine;
import com.belvato.nailthepitch.Utils.FolderAndDiskHelper;
import com.belvato.nailthepitch.Utils.SessionSaveLoadHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The app's shared state: the session, the cursor and the operating state (0 monitoring, 1
 * monitoring paused, 2 recording, 3 stopped or paused with a recording, 4 playing), over one
 * NativeAudioEngine. sessionModel is read under the read lock and replaced under the write lock.
 */
public class AppStates {
    public static final int STATE_MONITORING = 0;
    public static final int STATE_MONITORING_PAUSED = 1;
    public static final int STATE_RECORDING = 2;
    public static final int STATE_STOPPED = 3;
    public static final int STATE_PLAYING = 4;

    /**
     * How often the trace takes a pitch and the cursor follows the engine.
     */
    private static final long TICK_INTERVAL_MS = 10;

    private static AppStates sharedInstance;

    public static synchronized AppStates getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new AppStates(context.getApplicationContext());
        }
        return sharedInstance;
    }

    private class TickingThread extends Thread {
        @Override
        public void run() {
            while (!isInterrupted()) {
                tick();
                try {
                    Thread.sleep(TICK_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Context appContext;
    private final NativeAudioEngine nativeAudioEngine;
    /**
     * Held weakly, so a listener that is gone (a closed screen's view) drops out by itself.
     */
    private final Set<AppStatesListener> listeners =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public SessionModel sessionModel = newEmptySession();
    private volatile int operatingState = STATE_MONITORING_PAUSED;
    private volatile long cursorInMs = 0;
    /**
     * Monitoring's clock: the cursor was monitoringStartCursorInMs at monitoringStartNanos.
     */
    private long monitoringStartNanos;
    private long monitoringStartCursorInMs;

    private AppStates(Context appContext) {
        this.appContext = appContext;
        nativeAudioEngine = new NativeAudioEngine(appContext);
        TickingThread tickingThread = new TickingThread();
        tickingThread.setDaemon(true);
        tickingThread.start();
    }

    private static SessionModel newEmptySession() {
        return new SessionModel(null, null, new ArrayList<>(), new ArrayList<>());
    }

    public void getReadLock() {
        readWriteLock.readLock().lock();
    }

    public void releaseReadLock() {
        readWriteLock.readLock().unlock();
    }

    public void getWriteLock() {
        readWriteLock.writeLock().lock();
    }

    public void releaseWriteLock() {
        readWriteLock.writeLock().unlock();
    }

    public void addListener(AppStatesListener listener) {
        listeners.add(listener);
    }

    private AppStatesListener[] getListeners() {
        synchronized (listeners) {
            return listeners.toArray(new AppStatesListener[0]);
        }
    }

    public int getOperatingState() {
        return operatingState;
    }

    private void setOperatingState(int newState) {
        int prevState = operatingState;
        if (prevState == newState) {
            return;
        }
        operatingState = newState;
        for (AppStatesListener listener : getListeners()) {
            listener.operatingStateOnChange(prevState, newState);
        }
    }

    public void notifyRestOfTheAppProVersionStatusHasChanged() {
        for (AppStatesListener listener : getListeners()) {
            listener.proVersionStatusChanged();
        }
    }

    public long getCursor() {
        return cursorInMs;
    }

    /**
     * Moves the cursor, kept within the session, and the engine's with it.
     */
    public void setCursor(long ms) {
        getWriteLock();
        try {
            cursorInMs = Math.max(0, Math.min(ms, sessionModel.getSessionLengthInMS()));
            nativeAudioEngine.setCursorPositionInSecond(cursorInMs / 1000.0);
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * The live pitch, in semitones above 27.5 Hz, or -1 when there is none.
     */
    public float getCurrentPitch() {
        return nativeAudioEngine.getCurrentPitch();
    }

    public void activateAudioEngine() {
        nativeAudioEngine.activateEngine();
    }

    /**
     * Pauses monitoring, ends a recording and pauses playback, then stops the engine.
     */
    public void deactivateAudioEngine() {
        switch (operatingState) {
            case STATE_MONITORING:
                pauseMonitoring();
                break;
            case STATE_RECORDING:
                stopRecording();
                break;
            case STATE_PLAYING:
                pausePlayback();
                break;
        }
        nativeAudioEngine.deactivateEngine();
    }

    /**
     * Resumes a paused trace, or starts a new one after a recording.
     */
    public void startMonitoring() {
        getWriteLock();
        try {
            if (operatingState == STATE_STOPPED) {
                sessionModel = newEmptySession();
                cursorInMs = 0;
            } else if (operatingState != STATE_MONITORING_PAUSED) {
                return;
            }
            monitoringStartNanos = System.nanoTime();
            monitoringStartCursorInMs = cursorInMs;
            setOperatingState(STATE_MONITORING);
        } finally {
            releaseWriteLock();
        }
    }

    public void pauseMonitoring() {
        getWriteLock();
        try {
            if (operatingState == STATE_MONITORING) {
                setOperatingState(STATE_MONITORING_PAUSED);
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Starts a new session whose recording goes into the current session folder.
     */
    public void startRecording() {
        getWriteLock();
        try {
            if (operatingState == STATE_RECORDING || operatingState == STATE_PLAYING) {
                return;
            }
            FolderAndDiskHelper.emptyFolder(FolderAndDiskHelper.getCurrentSessionFolder(appContext));
            sessionModel = newEmptySession();
            cursorInMs = 0;
            nativeAudioEngine.record();
            setOperatingState(STATE_RECORDING);
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Puts the engine's file into the session and the cursor back at its start.
     */
    public void stopRecording() {
        getWriteLock();
        try {
            if (operatingState != STATE_RECORDING) {
                return;
            }
            String recordedFileName = nativeAudioEngine.stop();
            File recordingFile = recordedFileName.isEmpty() ? null : new File(recordedFileName);
            sessionModel = new SessionModel(null, recordingFile, sessionModel.pitchData,
                    sessionModel.pitchDataTimestamp);
            cursorInMs = 0;
            nativeAudioEngine.setCursorPosition(0);
            setOperatingState(recordingFile != null ? STATE_STOPPED : STATE_MONITORING_PAUSED);
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Plays the recording from the cursor, or from its start when the cursor is at its end.
     */
    public void play() {
        getWriteLock();
        try {
            if (operatingState != STATE_STOPPED) {
                return;
            }
            if (cursorInMs >= sessionModel.getSessionLengthInMS()) {
                cursorInMs = 0;
            }
            nativeAudioEngine.setPlaybackFile(sessionModel.getRecordingFile());
            nativeAudioEngine.setCursorPositionInSecond(cursorInMs / 1000.0);
            nativeAudioEngine.play();
            setOperatingState(STATE_PLAYING);
        } finally {
            releaseWriteLock();
        }
    }

    public void pausePlayback() {
        getWriteLock();
        try {
            if (operatingState != STATE_PLAYING) {
                return;
            }
            nativeAudioEngine.stop();
            cursorInMs = getEngineCursorInMs();
            setOperatingState(STATE_STOPPED);
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Drops the session; monitoring goes on with an empty trace, any other state pauses it.
     */
    public void clearSession() {
        getWriteLock();
        try {
            if (operatingState == STATE_RECORDING || operatingState == STATE_PLAYING) {
                nativeAudioEngine.stop();
            }
            sessionModel = newEmptySession();
            cursorInMs = 0;
            monitoringStartNanos = System.nanoTime();
            monitoringStartCursorInMs = 0;
            if (operatingState != STATE_MONITORING) {
                setOperatingState(STATE_MONITORING_PAUSED);
            }
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Saves the session with its recording; from then on the session has that name.
     */
    public void saveSession(String sessionName) throws SessionSaveLoadHelper.SaveSessionException {
        getWriteLock();
        try {
            SessionSaveLoadHelper.saveSession(sessionModel,
                    FolderAndDiskHelper.getCurrentSessionFolder(appContext),
                    FolderAndDiskHelper.getSavedSessionsFolder(appContext),
                    FolderAndDiskHelper.getLegacySavedSessionsFolder(appContext),
                    sessionName);
            sessionModel = new SessionModel(sessionName, sessionModel.getRecordingFile(),
                    sessionModel.pitchData, sessionModel.pitchDataTimestamp);
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Replaces the session with a saved one, stopped at its start. The current session folder is
     * emptied first, so the old session is gone even when the load fails.
     */
    public void loadSession(String sessionName) throws SessionSaveLoadHelper.LoadSessionException {
        getWriteLock();
        try {
            clearSession();
            pauseMonitoring();
            File currentSessionFolder = FolderAndDiskHelper.getCurrentSessionFolder(appContext);
            FolderAndDiskHelper.emptyFolder(currentSessionFolder);
            sessionModel = SessionSaveLoadHelper.loadSession(sessionName,
                    FolderAndDiskHelper.getSavedSessionsFolder(appContext),
                    FolderAndDiskHelper.getLegacySavedSessionsFolder(appContext),
                    currentSessionFolder);
            nativeAudioEngine.setCursorPosition(0);
            setOperatingState(STATE_STOPPED);
        } finally {
            releaseWriteLock();
        }
    }

    private long getEngineCursorInMs() {
        return (long) (nativeAudioEngine.getCursorPositionInSecond() * 1000);
    }

    /**
     * Monitoring and recording add the live pitch to the trace at the cursor; recording and
     * playback move the cursor with the engine, and playback stops at the recording's end.
     */
    private void tick() {
        getWriteLock();
        try {
            switch (operatingState) {
                case STATE_MONITORING:
                    cursorInMs = monitoringStartCursorInMs
                            + (System.nanoTime() - monitoringStartNanos) / 1_000_000;
                    addPitchAtCursor();
                    break;
                case STATE_RECORDING:
                    cursorInMs = getEngineCursorInMs();
                    addPitchAtCursor();
                    break;
                case STATE_PLAYING:
                    cursorInMs = getEngineCursorInMs();
                    long sessionLength = sessionModel.getSessionLengthInMS();
                    if (cursorInMs >= sessionLength) {
                        nativeAudioEngine.stop();
                        cursorInMs = sessionLength;
                        setOperatingState(STATE_STOPPED);
                    }
                    break;
            }
        } finally {
            releaseWriteLock();
        }
    }

    private void addPitchAtCursor() {
        sessionModel.pitchDataTimestamp.add(cursorInMs);
        sessionModel.pitchData.add(nativeAudioEngine.getCurrentPitch());
    }
}
