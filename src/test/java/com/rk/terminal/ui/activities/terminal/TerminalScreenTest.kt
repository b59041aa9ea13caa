package com.rk.terminal.ui.activities.terminal

import cn.com.cyvera.bot.terminal.TerminalTestSupport
import com.rk.terminal.ui.screens.terminal.terminalView
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TerminalScreenTest {
    @Test
    fun theScreenShowsTheMainSessionRunningItsShell() {
        TerminalTestSupport.install()
        TerminalTestSupport.bindSessionService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        TerminalTestSupport.idleUntil(20_000) { terminalView.get()?.currentSession?.isRunning == true }
        val view = terminalView.get()!!
        assertTrue(view.isAttachedToWindow)
        assertSame(activity.sessionBinder!!.getSession("main"), view.currentSession)

        view.currentSession.write("echo seen on screen\n")
        TerminalTestSupport.idleUntil(10_000) { "seen on screen" in view.mEmulator.screen.transcriptText }
        assertTrue(view.mEmulator.screen.transcriptText, "seen on screen" in view.mEmulator.screen.transcriptText)
    }
}
