/*
 * Runs the retired-agent cleanup as a WorkManager job. It reads the uninstall script from assets
 * and auto-confirms every spec that has an installation. It then maps the outcome to success, or
 * to retry or failure. The companion's enqueue schedules the job only while the completion flag
 * written by the cleanup is absent.
 */
package cn.com.cyvera.bot.cleanup

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import cn.com.cyvera.baselib.util.OmniLog

internal class RetiredAgentInstallationCleanupWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(appContext, workerParameters) {
    override suspend fun doWork(): Result {
        // The whole script is read once per run before any spec is processed; a missing asset
        // throws out of doWork.
        val script = applicationContext.assets.open("acp/uninstall-agent.cjs")
            .bufferedReader().use { reader -> reader.readText() }
        val cleaned = RetiredAgentInstallationCleanup.cleanup(
            context = applicationContext,
            confirm = { true },
            uninstall = { spec -> AgentSetHandler().uninstall(spec, script) },
        )
        return if (cleaned) {
            Result.success()
        } else {
            OmniLog.w(
                "RetiredAgentCleanup",
                "Retired package cleanup incomplete; unrecognized installations were preserved",
            )
            // runAttemptCount starts at 0, so attempts 0 and 1 retry and the third returns
            // failure, giving at most three runs per enqueue.
            if (runAttemptCount < 2) Result.retry() else Result.failure()
        }
    }

    companion object {
        private const val WORK_NAME = "retired-agent-installation-cleanup"

        /** Enqueues the cleanup once, until a run has removed every retired installation. */
        fun enqueue(context: Context) {
            val preferences = context.getSharedPreferences("retired_agent_installations", Context.MODE_PRIVATE)
            // Same preferences file and key that the cleanup commits once every installation is
            // gone.
            if (preferences.getBoolean("deepseek_v1_complete", false)) return
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<RetiredAgentInstallationCleanupWorker>().build(),
            )
        }
    }
}
