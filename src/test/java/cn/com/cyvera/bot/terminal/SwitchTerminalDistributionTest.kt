package cn.com.cyvera.bot.terminal

import cn.com.cyvera.bot.start.DartSide
import com.rk.terminal.runtime.EmbeddedRuntimeInstaller
import com.rk.terminal.runtime.TerminalDistribution
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SwitchTerminalDistributionTest {
    @Test
    fun switchInstallsAndSelectsTheDistributionAndRefusesAnUnknownOne() {
        val dart = DartSide()
        TerminalTestSupport.pointAtMirror()
        val channel = "cn.com.cyvera.bot/assists_core"

        val switched = dart.call(channel, "switchTerminalDistribution", hashMapOf("distribution" to " Ubuntu "), 120_000)
        assertEquals("ubuntu", switched.result)
        assertEquals(TerminalDistribution.ubuntu, TerminalDistribution.selected())
        assertTrue(EmbeddedRuntimeInstaller.isDistributionInstalled(RuntimeEnvironment.getApplication(), TerminalDistribution.ubuntu))

        val unknown = dart.call(channel, "switchTerminalDistribution", hashMapOf("distribution" to "fedora"))
        assertEquals("TERMINAL_DISTRIBUTION_ERROR", unknown.code)
        assertEquals(TerminalDistribution.ubuntu, TerminalDistribution.selected())
    }
}
