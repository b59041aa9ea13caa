package cn.com.cyvera.bot.terminal

import android.content.Intent
import com.rk.terminal.runtime.EmbeddedRuntimeInstaller
import com.rk.terminal.runtime.TerminalDistribution
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmbeddedTerminalInstallServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun retryActionInstallsTheSelectedDistribution() {
        TerminalTestSupport.pointAtMirror()
        assertFalse(EmbeddedRuntimeInstaller.isDistributionInstalled(app, TerminalDistribution.alpine))
        val service = Robolectric.buildService(
            EmbeddedTerminalInstallService::class.java,
            Intent("cn.com.cyvera.bot.terminal.RETRY_INSTALLATION"),
        ).create().startCommand(0, 1).get()

        TerminalTestSupport.idleUntil(60_000) { EmbeddedTerminalInitCoordinator.buildSnapshot()["completed"] == true }
        val snapshot = EmbeddedTerminalInitCoordinator.buildSnapshot()
        assertEquals(true, snapshot["success"])
        assertEquals("ready", snapshot["stage"])
        assertEquals("alpine", snapshot["distribution"])
        val rootfs = EmbeddedRuntimeInstaller.rootfsDir(app, TerminalDistribution.alpine)
        assertTrue(File(rootfs, "bin/busybox").canExecute())
        assertTrue(File(rootfs, "root/.npm-global/bin").isDirectory)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aRedirectToPlainHttpFailsTheInstall() {
        TerminalTestSupport.pointAtMirror("moved/{id}.tar.gz")
        val result = runBlocking { EmbeddedTerminalInitCoordinator.prepareDistribution(app, TerminalDistribution.alpine) }

        assertFalse(result.success)
        assertEquals("终端运行时下载拒绝非 HTTPS 重定向。", result.message)
        assertEquals("failed", EmbeddedTerminalInitCoordinator.buildSnapshot()["stage"])
        assertFalse(EmbeddedRuntimeInstaller.isDistributionInstalled(app, TerminalDistribution.alpine))
    }
}
