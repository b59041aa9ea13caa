/*
 * Renders a browser tab's WebView to a JPEG file, and optionally to a data URL, reporting the
 * rendered size back through `Ref` holders. It also obtains a terminal session from the
 * `ReTerminalSessionBridge` service. An explicitly named session is reused only when its working
 * directory matches and it is running; otherwise a session is looked up or created under a cleaned
 * id. The chosen session is then registered in the service's `sessions` and `sessionList` maps and
 * marked current.
 */
package cn.com.cyvera.bot.agent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import cn.com.cyvera.bot.terminal.ReTerminalSessionBridge
import cn.com.cyvera.bot.terminal.ReTerminalSessionBridge.SessionAccessResult
import com.rk.terminal.ui.screens.terminal.HeadlessTerminalSessionClient
import com.rk.terminal.ui.screens.terminal.MkSession
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * The caller reads its outputs from the `Ref` holders: the width and height come from the pair
 * `layoutWebView` returns, and `imageDataUrl` is set only when `request.readImage` is true.
 */
private suspend fun captureScreenshot(
    tab: BrowserUseEngine.BrowserTab,
    vpWidth: Int,
    vpHeight: Int,
    captureWidth: Ref.IntRef,
    captureHeight: Ref.IntRef,
    screenshotFile: File,
    request: BrowserUseRequest,
    imageDataUrl: Ref.ObjectRef<String?>
) {
    val webView = tab.webView
    BrowserUseEngine.layoutWebView(webView, vpWidth, vpHeight).let { size ->
        captureWidth.element = size.first
        captureHeight.element = size.second
    }
    // A detached WebView has no hardware surface, so draw it in software.
    if (webView.windowToken == null) {
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }
    val bitmap = Bitmap.createBitmap(
        captureWidth.element,
        captureHeight.element,
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    // The white fill comes first so that transparent page areas come out white, since JPEG stores
    // no alpha.
    canvas.drawColor(Color.WHITE)
    webView.draw(canvas)
    FileOutputStream(screenshotFile).use { out ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
    }
    if (request.readImage) {
        imageDataUrl.element = BrowserUseEngine.bitmapToDataUrl(bitmap, 1280, 75)
    }
    // The bitmap is recycled only after both the file and the data URL have been produced from it.
    bitmap.recycle()
}
/**
 * The third value of the result is true only when this call created the session.
 */
private suspend fun acquireSession(
    context: Context,
    requestedSessionId: String?,
    requestedWorkingDir: Int,
    requestedSessionTitle: String?
): SessionAccessResult {
    val binder = ReTerminalSessionBridge.awaitBinder(context)
    // A null, empty or whitespace-only id counts as no id.
    val explicitSessionId = requestedSessionId?.trim().orEmpty().takeIf { it.isNotEmpty() }

    if (explicitSessionId != null) {
        val existing = binder.getSession(explicitSessionId)
        if (existing != null) {
            val existingWorkingDir = binder.getService().sessionList[explicitSessionId]
            // A working-directory mismatch ends the old session and falls through to the lookup
            // and creation below.
            if (existingWorkingDir != requestedWorkingDir) {
                binder.terminateSession(explicitSessionId)
            } else {
                // The session is reused only if it is running already or starts while being
                // awaited; otherwise it is terminated.
                if (existing.isRunning || ReTerminalSessionBridge.awaitSessionRunning(existing)) {
                    return SessionAccessResult(explicitSessionId, existing, false)
                }
                binder.terminateSession(explicitSessionId)
            }
        }
    }

    val service = binder.getService()
    val sessions = service.sessions
    val sessionList = service.sessionList
    val currentSession = service.currentSession
    // Sanitize the requested id, or fall back to a fresh unique one.
    val resolvedSessionId = explicitSessionId
        ?.replace(Regex("[^A-Za-z0-9._-]"), "_")
        ?.trim('_')
        ?.take(48)
        ?.takeIf { it.isNotEmpty() }
        ?: generateSequence { "session_${UUID.randomUUID().toString().take(8)}" }
            .first { !sessions.containsKey(it) }

    val desiredTitle = requestedSessionTitle?.trim().orEmpty().ifEmpty { null }
    // The cleaned id can match a stored session even when the raw id did not. That session is
    // reused without the running or directory checks, and its directory is overwritten.
    val existingSession = sessions[resolvedSessionId]
    if (existingSession != null) {
        // The current name is kept when no title is given.
        existingSession.mSessionName = desiredTitle ?: existingSession.mSessionName
        sessionList[resolvedSessionId] = requestedWorkingDir
        currentSession.value = resolvedSessionId to requestedWorkingDir
        service.updateNotification()
        return SessionAccessResult(resolvedSessionId, existingSession, false).also { access ->
            ReTerminalSessionBridge.awaitSessionRunning(access.session)
        }
    }

    val terminalEnv = linkedMapOf(
        "OMNIBOT_HEADLESS" to "1",
        "HOME" to "/root",
        "PAGER" to "cat",
        "GIT_PAGER" to "cat"
    ).apply {
        putAll(emptyMap())
    }

    val createdSession = MkSession.createSession(
        context.applicationContext,
        resolvedSessionId,
        requestedWorkingDir,
        terminalEnv,
        null
    )
    createdSession.mSessionName = desiredTitle ?: "Agent Session"
    createdSession.mClient = HeadlessTerminalSessionClient
    createdSession.mEmulator?.mClient = HeadlessTerminalSessionClient
    createdSession.mEmulator?.setCursorStyle()
    // A session with no emulator gets an explicit size set here.
    if (createdSession.mEmulator == null) {
        createdSession.updateSize(120, 40, 10, 20)
    }
    // Registration mirrors the reuse path: both maps are updated, the session is made current, and
    // the notification is refreshed.
    sessions[resolvedSessionId] = createdSession
    sessionList[resolvedSessionId] = requestedWorkingDir
    currentSession.value = resolvedSessionId to requestedWorkingDir
    service.updateNotification()
    val access = SessionAccessResult(resolvedSessionId, createdSession, true)
    // The wait's outcome is not checked, so `access` is returned either way.
    ReTerminalSessionBridge.awaitSessionRunning(access.session)
    return access
}
