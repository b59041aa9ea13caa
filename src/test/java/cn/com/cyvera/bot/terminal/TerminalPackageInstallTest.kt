package cn.com.cyvera.bot.terminal

import cn.com.cyvera.bot.manager.AssistsCoreManager
import cn.com.cyvera.bot.start.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stand-in Alpine rootfs is busybox without apk, so installing nodejs fails with apk's absence in the output. */
@RunWith(RobolectricTestRunner::class)
class TerminalPackageInstallTest {
    private val dart = DartSide()

    private fun core(method: String, vararg args: Pair<String, Any?>) =
        dart.call(AssistsCoreManager.CHANNEL, method, hashMapOf(*args), 120_000).result as Map<*, *>

    @Test
    fun installRunsTheCommandsInTheTerminalAndReportsTheirOutput() {
        TerminalTestSupport.install()
        val result = core("installTerminalPackages", "packages" to listOf(" nodejs ", "nodejs", ""))
        assertEquals(false, result["success"])
        assertTrue(result.toString(), (result["message"] as String).startsWith("环境配置失败："))
        assertTrue(result.toString(), (result["log"] as String).contains("apk"))
    }

    @Test
    fun installSessionRunsUntilItEndsAndDismissalClearsIt() {
        TerminalTestSupport.install()
        val started = core("startTerminalPackageInstall", "packages" to listOf("git"))
        assertEquals(true, started["running"])
        var now = started
        TerminalTestSupport.idleUntil(60_000) { now = core("getTerminalPackageInstall"); now["state"] == 1 }
        assertEquals(listOf(false, listOf("git"), false), listOf(now["success"], now["packages"], now["running"]))
        val dismissed = core("dismissTerminalPackageInstall")
        assertEquals(listOf(0, null), listOf(dismissed["state"], dismissed["sessionId"]))
    }
}
