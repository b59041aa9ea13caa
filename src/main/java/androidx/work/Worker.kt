/*
 * Adapts a synchronous doWork to ListenableWorker's future-based API. Both overrides pass the
 * executor from mWorkerParams and a lambda body to getFuture: startWork's body calls doWork, and
 * getForegroundInfoAsync's body throws.
 */
package androidx.work

import android.content.Context
import androidx.camera.camera2.interop.`CaptureRequestOptions$Builder$Companion$$ExternalSyntheticLambda0`
import androidx.concurrent.futures.CallbackToFutureAdapter
import java.util.concurrent.ExecutorService
import kotlinx.serialization.descriptors.getFuture

public abstract class Worker(
    context: Context,
    workerParams: WorkerParameters
) : ListenableWorker(context, workerParams) {

    /**
     * The declared return type allows only a Success result.
     */
    public abstract fun doWork(): ListenableWorker.Result.Success

    // Runs doWork() on the background executor.
    final override fun startWork(): CallbackToFutureAdapter.SafeFuture<*> {
        val backgroundExecutor: ExecutorService = mWorkerParams.mBackgroundExecutor
        // Id 0 makes the lambda cast its target to Worker and call doWork; another id would run a
        // different branch and fail its cast.
        val work = WorkerLambda0(0, this)
        return getFuture(
            `CaptureRequestOptions$Builder$Companion$$ExternalSyntheticLambda0`(11, backgroundExecutor, work)
        )
    }

    // A plain Worker has no foreground info, so this future always fails on the background executor.
    final override fun getForegroundInfoAsync(): CallbackToFutureAdapter.SafeFuture<*> {
        val backgroundExecutor: ExecutorService = mWorkerParams.mBackgroundExecutor
        // WorkerLambda1 ignores its target, and id 0 always throws IllegalStateException.
        val failure = WorkerLambda1(0, this)
        return getFuture(
            `CaptureRequestOptions$Builder$Companion$$ExternalSyntheticLambda0`(11, backgroundExecutor, failure)
        )
    }
}
