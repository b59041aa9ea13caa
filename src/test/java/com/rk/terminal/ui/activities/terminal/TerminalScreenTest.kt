package com.rk.terminal.ui.activities.terminal

import cn.com.cyvera.bot.terminal.TerminalTestSupport
import com.rk.terminal.ui.screens.terminal.terminalView
import android.view.View
import com.rk.libcommons.localDir
import com.termux.terminal.TerminalColors
import java.io.File
import org.junit.Assert.assertEquals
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
        File(localDir(), "colors.properties").writeText("background=#102030\ncolor1=#ff0000\n")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        TerminalTestSupport.idleUntil(20_000) { terminalView.get()?.currentSession?.isRunning == true }
        val view = terminalView.get()!!
        assertTrue(view.isAttachedToWindow)
        assertSame(activity.sessionBinder!!.getSession("main"), view.currentSession)
        // colors.properties over the defaults; without a cursor colour a dark background gets a white one.
        val colors = TerminalColors.COLOR_SCHEME.mDefaultColors
        assertEquals(listOf(0xff102030.toInt(), 0xffff0000.toInt(), -1), listOf(colors[257], colors[1], colors[258]))
        assertTrue(view.hasFocus())

        view.currentSession.write("echo seen on screen\n")
        TerminalTestSupport.idleUntil(10_000) { "seen on screen" in view.mEmulator.screen.transcriptText }
        assertTrue(view.mEmulator.screen.transcriptText, "seen on screen" in view.mEmulator.screen.transcriptText)

        // The virtual Tab key reaches the shell between the two words.
        val keys = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, "TAB", View.FIND_VIEWS_WITH_TEXT) }
        view.currentSession.write("echo virtual")
        keys.single().performClick()
        view.currentSession.write("key\n")
        TerminalTestSupport.idleUntil(10_000) { "virtual key" in view.mEmulator.screen.transcriptText }
        assertTrue(view.mEmulator.screen.transcriptText, "virtual key" in view.mEmulator.screen.transcriptText)
    }
}
