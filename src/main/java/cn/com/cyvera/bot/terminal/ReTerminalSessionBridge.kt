package cn.com.cyvera.bot.terminal

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.rk.terminal.service.SessionService
import com.rk.terminal.ui.screens.terminal.HeadlessTerminalSessionClient
import com.rk.terminal.ui.screens.terminal.MkSession
import com.termux.terminal.TerminalSession
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/** Reaches the terminal's session service (the one the terminal screen shows) from the app's own code. */
object ReTerminalSessionBridge {
    /** A session with its id; created is true only when this call made it. */
    data class SessionAccessResult(val id: String, val session: TerminalSession, val created: Boolean)

    private val bindLock = Mutex()

    @Volatile
    private var bound: Pair<Context, SessionService.SessionBinder>? = null

    /** Binds the session service, creating it, and returns its binder; the binding lasts as long as the app. */
    suspend fun awaitBinder(context: Context): SessionService.SessionBinder {
        val app = context.applicationContext
        bound?.takeIf { it.first === app }?.let { return it.second }
        return bindLock.withLock {
            bound?.takeIf { it.first === app }?.second ?: withTimeout(10_000L) {
                suspendCancellableCoroutine { continuation ->
                    val connection = object : ServiceConnection {
                        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                            val binder = service as? SessionService.SessionBinder
                            if (binder == null) {
                                continuation.resumeWithException(IllegalStateException("终端会话服务不可用"))
                                return
                            }
                            bound = app to binder
                            if (continuation.isActive) continuation.resume(binder)
                        }

                        override fun onServiceDisconnected(name: ComponentName?) {
                            bound = null
                        }
                    }
                    if (!app.bindService(Intent(app, SessionService::class.java), connection, Context.BIND_AUTO_CREATE)) {
                        continuation.resumeWithException(IllegalStateException("无法连接终端会话服务"))
                    }
                }
            }
        }
    }

    /** Waits until the session's shell runs; false when it does not within the time. */
    suspend fun awaitSessionRunning(session: TerminalSession, timeoutMs: Long = 5_000L): Boolean =
        withTimeoutOrNull(timeoutMs) {
            while (!session.isRunning) delay(20L)
            true
        } ?: false

    /**
     * Obtains a terminal session from the
     * `ReTerminalSessionBridge` service. An explicitly named session is reused only when its working
     * directory matches and it is running; otherwise a session is looked up or created under a cleaned
     * id. The chosen session is then registered in the service's `sessions` and `sessionList` maps and
     * marked current.
     * The third value of the result is true only when this call created the session.
     */
    suspend fun acquireSession(
        context: Context,
        requestedSessionId: String?,
        requestedWorkingDir: Int,
        requestedSessionTitle: String?
    ): SessionAccessResult {
        val binder = awaitBinder(context)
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
                    if (existing.isRunning || awaitSessionRunning(existing)) {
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
                awaitSessionRunning(access.session)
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
        awaitSessionRunning(access.session)
        return access
    }
}
