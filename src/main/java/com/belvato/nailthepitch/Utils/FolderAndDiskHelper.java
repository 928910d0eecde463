package com.belvato.nailthepitch.Utils;

import android.content.Context;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;
import java.io.IOException;

/**
 * The app's folders, each created when missing, under the app's own storage.
 */
public class FolderAndDiskHelper {

    private static File folder(File parent, String name) {
        File f = new File(parent, name);
        f.mkdirs();
        return f;
    }

    /**
     * Where .ntpsession files are saved.
     */
    public static File getSavedSessionsFolder(Context context) {
        return folder(context.getFilesDir(), "sessions");
    }

    /**
     * Where older versions of the app kept their .audio and .ntpv1 files.
     */
    public static File getLegacySavedSessionsFolder(Context context) {
        return folder(context.getFilesDir(), "audio");
    }

    /**
     * Holds the files of the session in use: the recording being made, or a loaded session's
     * extracted files.
     */
    public static File getCurrentSessionFolder(Context context) {
        return folder(context.getFilesDir(), "current_session");
    }

    /**
     * Where MIDI and WAV exports are written.
     */
    public static File getExportFolder(Context context) {
        return folder(context.getExternalFilesDir(null), "exports");
    }

    /**
     * Deletes everything inside folder, leaving the folder itself.
     */
    public static void emptyFolder(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                emptyFolder(f);
            }
            f.delete();
        }
    }

    /**
     * True when the exception, or one of its causes, is the platform's no-space error (ENOSPC).
     */
    public static boolean ioExceptionCausedByNoDiskSpace(IOException e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ErrnoException && ((ErrnoException) t).errno == OsConstants.ENOSPC) {
                return true;
            }
            String message = t.getMessage();
            if (message != null && (message.contains("ENOSPC") || message.contains("No space left on device"))) {
                return true;
            }
        }
        return false;
    }
}
