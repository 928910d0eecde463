package unnamed;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Saves each uncaught exception's stack trace as a new file in a folder of the given name under
 * the external storage directory, then hands the exception on to the default handler that was
 * installed before it.
 */
public class CustomizedExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final File folder;

    public CustomizedExceptionHandler(String folderName) {
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.folder = new File(Environment.getExternalStorageDirectory(), folderName);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        folder.mkdirs();
        File file = new File(folder, "stacktrace_" + System.currentTimeMillis() + "_" + thread.getId() + ".txt");
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            throwable.printStackTrace(writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
