/*
 * Frees a resource by choosing the cleanup call that matches its runtime type: close for
 * AutoCloseable, orderly shutdown for executors, recycle for TypedArray, and release for
 * MediaMetadataRetriever. Any other type raises IllegalArgumentException. The AutoCloseable check
 * runs first, so a resource that matches more than one type is closed.
 */
package unnamed;

import android.content.res.TypedArray;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ResourceReleaser {
    public static void release(Object resource) throws Exception{
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable) resource).close();
        } else if (resource instanceof ExecutorService) {
            shutdownExecutor( (ExecutorService) resource);
        } else if (resource instanceof TypedArray) {
            ((TypedArray) resource).recycle();
        } else if (resource instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) resource).release();
        } else {
            rejectUnknown(resource);
        }
    }

    public static void shutdownExecutor(ExecutorService exec) {
        // The process-wide common pool is shared, so it is left running.
        if (exec == ForkJoinPool.commonPool()) {
            return;
        }
        boolean terminated = exec.isTerminated();

        if (!terminated) {
            exec.shutdown();
            boolean interrupted = false;

            // Waits until termination; a one-day timeout just repeats the wait.
            while (!terminated) {
                try {
                    terminated = exec.awaitTermination(1L, TimeUnit.DAYS);
                } catch (InterruptedException e) {
                    // The first interrupt escalates to shutdownNow, and later interrupts are
                    // absorbed while the wait goes on.
                    if (!interrupted) {
                        exec.shutdownNow();
                        interrupted = true;
                    }
                }
            }

            if (interrupted) {
                // Restores the interrupt status that catching the exception cleared, so callers
                // can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void rejectUnknown(Object resource) {
        // Always throws, so release never silently ignores an unsupported type.
        throw new IllegalArgumentException();
    }
}
