/*
 * Provides two suspend helpers for an on-device agent runtime: one reads a workspace text file on
 * the IO dispatcher for an ACP agent request, the other shows the floating execution controls on
 * the main thread. The file reader first checks that the caller's connection is still the
 * runtime's current protocol, then returns either the whole file or a selected line range. The
 * overlay helper replaces any active session under a lock on ExecutionOverlay, picks an
 * accessibility or application window host, adds a feedback view and a bottom control panel, and
 * registers the session only once the controls are attached.
 */
package cn.com.cyvera.bot.agent.tool.handlers

import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager

import cn.com.cyvera.accessibility.service.AssistsService
import cn.com.cyvera.androidgui.AndroidGuiOverlayHandle
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.agent.AgentWorkspaceDescriptor
import cn.com.cyvera.bot.agent.AgentWorkspaceManager
import cn.com.cyvera.bot.agent.DefaultAgentExecutionEnvironment
import cn.com.cyvera.bot.agent.ToolExecutionResult
import cn.com.cyvera.bot.agent.runtime.AcpRuntimeConnection
import cn.com.cyvera.bot.agent.runtime.LocalAcpRuntime
import cn.com.cyvera.bot.omniflow.ui.ExecutionFeedbackView
import cn.com.cyvera.bot.omniflow.ui.ExecutionOverlay
import cn.com.cyvera.bot.omniflow.ui.ExecutionOverlayHost
import cn.com.cyvera.bot.omniflow.ui.ExecutionPhase

import com.agentclientprotocol.agent.RemoteClientSessionOperations
import com.agentclientprotocol.model.ReadTextFileResponse

import java.io.File
import java.security.MessageDigest
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

private const val OVERLAY_LOG_TAG = "OmniFlowOverlay"

internal suspend fun LocalAcpRuntime.readWorkspaceTextFile(
    operations: RemoteClientSessionOperations,
    path: String,
    line: UInt?,
    limit: UInt?,
): ReadTextFileResponse = withContext(Dispatchers.IO) {
    // Compares by identity, so a request arriving on a replaced connection fails with
    // IllegalStateException before any file is touched.
    check(operations.rpc === currentProtocol()) { "The agent's connection is no longer current" }
    val file = resolveWorkspaceFile(path)
    require(file.isFile) { "File does not exist: $path" }
    // With neither line nor limit the whole file is read at once; otherwise lines are streamed,
    // and use closes the reader even if selection throws.
    val content = if (line == null && limit == null) {
        file.readText(Charsets.UTF_8)
    } else {
        file.bufferedReader(Charsets.UTF_8).use { reader ->
            selectAcpTextFileLines(reader.lineSequence(), line, limit)
        }
    }
    ReadTextFileResponse(content)
}

internal suspend fun showExecutionOverlay(
    context: Context,
    message: String,
    phase: ExecutionPhase,
    onPrimaryAction: () -> Unit,
    onSecondaryAction: () -> Unit,
): ExecutionOverlay.Session? = withContext(Dispatchers.Main) {
    // Locking on the ExecutionOverlay object keeps the dismiss-and-replace of activeSession
    // atomic. The old session is dismissed before the new one is built, so it is gone even if the
    // new show fails.
    synchronized(ExecutionOverlay) {
        ExecutionOverlay.activeSession?.dismissLocked()
        ExecutionOverlay.activeSession = null
        val applicationContext = context.applicationContext
        val service = AssistsService.readyInstance()
        // Prefer the accessibility service window; fall back to an application overlay.
        val handle = if (service != null) {
            AndroidGuiOverlayHandle(service, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, true)
        } else {
            AndroidGuiOverlayHandle(
                applicationContext.applicationContext ?: applicationContext,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                false,
            )
        }
        val canDrawOverlays = Settings.canDrawOverlays(applicationContext)
        // A trusted handle wins; without one, overlay permission is needed. With neither, the
        // function returns null and adds no window.
        val host = when {
            handle.trusted -> ExecutionOverlayHost.ACCESSIBILITY
            canDrawOverlays -> ExecutionOverlayHost.APPLICATION
            else -> null
        } ?: return@synchronized null
        OmniLog.d(OVERLAY_LOG_TAG, "show GUI controls with ${host.name.lowercase(Locale.ROOT)} host")
        val windowContext = when (host) {
            ExecutionOverlayHost.ACCESSIBILITY -> handle.context
            ExecutionOverlayHost.APPLICATION -> applicationContext
        }
        val manager = windowContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val session = ExecutionOverlay.Session(
            windowContext,
            manager,
            onPrimaryAction,
            onSecondaryAction,
            phase,
        )
        val feedbackView = ExecutionFeedbackView(windowContext)
        val feedbackParams = ExecutionOverlay.feedbackLayoutParams(host.windowType)
        // A failed feedback view is only logged; the controls are still shown and
        // session.feedbackView stays unset.
        runCatching {
            manager.addView(feedbackView, feedbackParams)
            session.feedbackView = feedbackView
        }.onFailure {
            OmniLog.w(OVERLAY_LOG_TAG, "show GUI feedback failed: ${it.message}", null)
        }
        val controls = ExecutionOverlay.buildView(windowContext, message, session)
        val params = WindowManager.LayoutParams().apply {
            type = host.windowType
            format = PixelFormat.TRANSLUCENT
            // Not focusable and not touch-modal, so key input stays with the app underneath and
            // touches outside the panel pass through to it.
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            // For example, on a 1080 px wide screen where dp(32) gives 88 px, the panel is 992 px
            // wide and sits 88 px above the bottom edge.
            width = windowContext.resources.displayMetrics.widthPixels -
                ExecutionOverlay.dp(windowContext, 32)
            height = WindowManager.LayoutParams.WRAP_CONTENT
            y = ExecutionOverlay.dp(windowContext, 32)
        }
        runCatching {
            manager.addView(controls, params)
            session.view = controls
            session.params = params
            // activeSession is set only after addView succeeds; on failure the partly built
            // session is dismissed and null is returned.
            ExecutionOverlay.activeSession = session
            session
        }.onFailure {
            OmniLog.w(OVERLAY_LOG_TAG, "show GUI controls failed: ${it.message}", null)
            session.dismissLocked()
        }.getOrNull()
    }
}
