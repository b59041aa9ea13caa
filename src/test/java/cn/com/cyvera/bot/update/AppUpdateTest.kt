package cn.com.cyvera.bot.update

import android.content.Intent
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import cn.com.cyvera.baselib.account.OmniAccount
import cn.com.cyvera.bot.App
import cn.com.cyvera.bot.start.DartSide
import cn.com.cyvera.bot.ui.channel.AccountChannel
import cn.com.cyvera.bot.ui.channel.AppUpdateChannel
import com.google.common.util.concurrent.Futures
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AccountCloudServer

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val dart = DartSide()
    private val app = App.getInstance()

    /** Waits for the start-up check, so it can't write the update state over the test's. */
    private fun settle() = runBlocking { app.appScope.coroutineContext.job.children.toList().joinAll() }

    @Test
    fun forcedCheckAnswersTheLatestReleaseAndPolicy() {
        val state = dart.call(AppUpdateChannel.CHANNEL, "checkAppUpdate", hashMapOf("force" to true)).result as Map<*, *>

        assertEquals(15, state.size)
        assertEquals(listOf("1.0.0", "1.1.0", true), listOf(state["currentVersion"], state["latestVersion"], state["hasUpdate"]))
        assertEquals(listOf("cyvera-1.1.0.apk", true, true), listOf(state["apkName"], state["cloudServicePolicyEnabled"], state["cloudServiceAccessAllowed"]))
    }

    @Test
    fun installsTheDownloadedApkThroughTheInstaller() {
        dart.call(AppUpdateChannel.CHANNEL, "checkAppUpdate", hashMapOf("force" to true))

        val result = dart.call(AppUpdateChannel.CHANNEL, "installLatestApk").result as Map<*, *>
        assertArrayEquals(apk.readBytes(), File(result["filePath"] as String).readBytes())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", started.action to started.type)
        assertEquals("content://cn.com.cyvera.bot.fileprovider/cache/updates/cyvera-1.1.0.apk", started.data.toString())
    }

    @Test
    fun theWorkerEnqueuedAtStartRunsTheCheck() {
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(AppUpdateManager.WORK_NAME).get()
        assertEquals(WorkInfo.State.ENQUEUED, infos.single().state)
        settle()
        app.getSharedPreferences("app_update", 0).edit().clear().commit()

        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            Dispatchers.Default, WorkManagerTaskExecutor(executor), app.workManagerConfiguration.workerFactory,
            { _, _, _ -> Futures.immediateVoidFuture() }, { _, _, _ -> Futures.immediateVoidFuture() },
        )
        assertEquals(ListenableWorker.Result.success(), runBlocking { AppUpdateWorker(app, params).doWork() })
        assertEquals("1.1.0", AppUpdateManager.readState(app, "1.0.0", false).latestVersion)
    }

    @Test
    fun aVersionBelowThePolicyMinimumCannotUseTheAccount() {
        val strict = AccountCloudServer(0, releases, "2.0.0")
        try {
            settle()
            OmniAccount.configure(app, strict.baseUrl(), app::cloudServiceAccess)
            val state = dart.call(AppUpdateChannel.CHANNEL, "checkAppUpdate", hashMapOf("force" to true)).result as Map<*, *>
            assertEquals(false, state["cloudServiceAccessAllowed"])

            val refused = dart.call(AccountChannel.CHANNEL, "requestRegistrationCode", hashMapOf("email" to "old@example.com"))
            assertEquals("cloud_service_unavailable" to "Cloud services need version 2.0.0 or newer", refused.code to refused.message)
        } finally {
            strict.stop()
        }
    }

    companion object {
        lateinit var cloud: AccountCloudServer
        lateinit var releases: File
        lateinit var apk: File

        @BeforeClass
        @JvmStatic
        fun startCloud() {
            releases = Files.createTempDirectory("releases").toFile()
            apk = File(releases, "cyvera-1.1.0.apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
            File(releases, "cyvera-1.2.0-beta.1.apk").writeBytes(ByteArray(16))
            cloud = AccountCloudServer(0, releases, "1.0.0")
            System.setProperty(App.CLOUD_URL_SETTING, cloud.baseUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopCloud() {
            System.clearProperty(App.CLOUD_URL_SETTING)
            cloud.stop()
            releases.deleteRecursively()
        }
    }
}
