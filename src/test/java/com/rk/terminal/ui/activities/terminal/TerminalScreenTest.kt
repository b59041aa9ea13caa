package com.rk.terminal.ui.activities.terminal

import cn.com.cyvera.bot.terminal.TerminalTestSupport
import com.rk.terminal.ui.screens.terminal.terminalView
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.platform.app.InstrumentationRegistry
import com.rk.libcommons.localDir
import com.rk.settings.Preference
import com.termux.terminal.TerminalColors
import com.termux.view.TerminalView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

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

    /** The screen's semantics nodes (merged), read from the Compose roots of the activity's window and of a sheet shown over it. */
    private fun nodes(activity: MainActivity): List<SemanticsNode> {
        val windows = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        fun roots(view: View): List<ViewRootForTest> =
            if (view is ViewRootForTest) listOf(view) else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return windows.flatMap(::roots).flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun tap(activity: MainActivity, label: String) {
        nodes(activity).first { SemanticsActions.OnClick in it.config && label in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
            .config[SemanticsActions.OnClick].action!!()
        TerminalTestSupport.idleUntil(2_000) { false }
    }

    private fun textSize(view: TerminalView) = (TerminalView::class.java.getDeclaredField("mPaint").apply { isAccessible = true }.get(view) as Paint).textSize

    @Test
    fun theFontSizeChosenInTheCustomizationIsTheTerminalViewsWhenItShowsAgain() {
        TerminalTestSupport.install()
        TerminalTestSupport.bindSessionService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TerminalTestSupport.idleUntil(20_000) { terminalView.get()?.currentSession?.isRunning == true }
        val before = terminalView.get()!!

        tap(activity, "设置")
        tap(activity, "外观")
        nodes(activity).first { SemanticsActions.SetProgress in it.config }.config[SemanticsActions.SetProgress].action!!(20.6f)
        assertEquals(20, Preference.getInt("terminal_font_size", 0))

        // Back to the terminal: its new view takes the stored size (in pixels).
        repeat(2) { activity.onBackPressedDispatcher.onBackPressed(); TerminalTestSupport.idleUntil(2_000) { false } }
        TerminalTestSupport.idleUntil(5_000) { terminalView.get().let { it != null && it !== before && it.isAttachedToWindow } }
        assertEquals(Math.round(20 * activity.resources.displayMetrics.density).toFloat(), textSize(terminalView.get()!!))
        assertSame(activity.sessionBinder!!.getSession("main"), terminalView.get()!!.currentSession)
    }

    @Test
    fun theSessionsSheetListsTheSessionsSwitchesToOneAndMakesANewOne() {
        // Touch mode, as on a phone in hand: else the sheet's focused drag handle shows its tooltip, whose popup asks for frames forever.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        TerminalTestSupport.install()
        TerminalTestSupport.bindSessionService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TerminalTestSupport.idleUntil(20_000) { terminalView.get()?.currentSession?.isRunning == true }
        val binder = activity.sessionBinder!!

        // A new session from the sheet becomes the shown one.
        tap(activity, "会话")
        tap(activity, "新建会话")
        TerminalTestSupport.idleUntil(10_000) { terminalView.get()?.currentSession === binder.getSession("session_1") }
        assertSame(binder.getSession("session_1"), terminalView.get()!!.currentSession)

        // The sheet lists both running sessions; a row switches back to its session.
        tap(activity, "会话")
        val rows = nodes(activity).filter { SemanticsActions.OnClick in it.config }.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        assertTrue(rows.toString(), rows.containsAll(listOf("main", "session_1")))
        tap(activity, "main")
        assertSame(binder.getSession("main"), terminalView.get()!!.currentSession)
        assertEquals("main", binder.getService().currentSession.value.first)
    }
}
