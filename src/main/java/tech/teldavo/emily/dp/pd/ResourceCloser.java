/*
 * Releases an arbitrary resource by checking its runtime type in a fixed order. AutoCloseable is
 * checked first, so any type implementing it is closed rather than reaching a later branch. A type
 * matching none of the branches raises IllegalArgumentException.
 */
package tech.teldavo.emily.dp.pd;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ResourceCloser {
  public static void releaseResource(Object res) throws Exception {
    if (res instanceof AutoCloseable) {
        ((AutoCloseable) res).close();
    } else if (res instanceof ExecutorService) {
        shutdownExecutor((ExecutorService) res);
    } else if (res instanceof TypedArray) {
        ((TypedArray) res).recycle();
    } else if (res instanceof MediaMetadataRetriever) {
        ((MediaMetadataRetriever) res).release();
    } else if (res instanceof MediaDrm) {
        ((MediaDrm) res).release();
    } else {
        rejectUnknown(res);
    }
  }
  public static void shutdownExecutor(ExecutorService executor) {
    // The common pool is never shut down.
    if (executor != ForkJoinPool.commonPool()){
        if (!executor.isTerminated()){
            executor.shutdown();
            boolean interrupted = false;
            while (true){
                try {
                    // Waits in one-day slices until the executor has terminated.
                    if (executor.awaitTermination(1, TimeUnit.DAYS)) {
                        break;
                    }
                }
                catch (InterruptedException ignored){
                    // The first interrupt escalates to shutdownNow, later interrupts are ignored,
                    // and the interrupt status is restored after waiting ends.
                    if (!interrupted){
                        executor.shutdownNow();
                        interrupted = true;
                    }
                }
            }
            if (interrupted){
                Thread.currentThread().interrupt();
            }
        }
    }
  }
  public static void rejectUnknown(Object res) {
    throw new IllegalArgumentException();
  }
}
