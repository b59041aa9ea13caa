/*
 * Runs the app update check as WorkManager background work, mapping failure to a retry.
 */
package cn.com.cyvera.bot.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import cn.com.cyvera.baselib.util.OmniLog

class AppUpdateWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        return try {
            AppUpdateManager.checkNow(applicationContext, true)
            Result.success()
        } catch (t: Throwable) {
            OmniLog.w(
                "AppUpdateWorker",
                "Periodic app update check failed: ${t.message}"
            )
            // Any Throwable from the check is logged and mapped to retry, letting WorkManager run
            // the work again under its backoff policy.
            Result.retry()
        }
    }
}
