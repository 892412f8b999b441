/*
 * Releases a resource by its runtime type: close for AutoCloseable, shutdown-and-wait for
 * ExecutorService, and recycle or release for the listed Android classes. Any other type throws
 * IllegalArgumentException. ManagementAccess uses it to remove the Shizuku permission listener.
 */
package local.codex.carlauncher.manage;

import android.content.ContentProviderClient;
import android.content.res.TypedArray;
import android.drm.DrmManagerClient;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/** 按类型关闭或释放资源；不支持的类型抛出 IllegalArgumentException。 */
public final class ResourceCloser {
    public static void close(Object resource) throws Exception {
        // Checked first, so any listed class that also implements AutoCloseable is closed here and
        // not released below.
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable) resource).close();
        } else if (resource instanceof ExecutorService) {
            shutdownAndAwait((ExecutorService) resource);
        } else if (resource instanceof TypedArray) {
            ((TypedArray) resource).recycle();
        } else if (resource instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) resource).release();
        } else if (resource instanceof MediaDrm) {
            ((MediaDrm) resource).release();
        } else if (resource instanceof DrmManagerClient) {
            ((DrmManagerClient) resource).release();
        } else if (resource instanceof ContentProviderClient) {
            ((ContentProviderClient) resource).release();
        } else {
            unsupported(resource);
        }
    }

    // API 23 以上不关闭共享的 common pool。
    private static void shutdownAndAwait(ExecutorService pool) {
        // The common ForkJoinPool is left running when SDK_INT is above 23.
        if (Build.VERSION.SDK_INT > 23 && pool == ForkJoinPool.commonPool()) return;
        if (pool.isTerminated()) return;
        // Queued tasks may still finish; new tasks are rejected.
        pool.shutdown();
        boolean done = false;
        boolean interrupted = false;
        while (!done) {
            try {
                // Waits in one-day steps and only stops once the pool has terminated.
                done = pool.awaitTermination(1, TimeUnit.DAYS);
            } catch (InterruptedException ignored) {
                // The first interrupt triggers shutdownNow once; later interrupts just keep
                // waiting.
                if (!interrupted) {
                    pool.shutdownNow();
                    interrupted = true;
                }
            }
        }
        // Restores the interrupt flag that the waiting loop swallowed.
        if (interrupted) Thread.currentThread().interrupt();
    }

    private static void unsupported(Object ignored) {
        throw new IllegalArgumentException();
    }
}
