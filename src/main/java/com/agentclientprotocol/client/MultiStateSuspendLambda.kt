/*
 * Packs many unrelated suspend bodies into one class: the constructor's classId picks a branch in
 * invoke, and up to four captured values travel in arg0 to arg3, which each branch casts back to
 * the types it needs. The branches built here are the app's: terminal setup (the developer-tool
 * install's command and dismissal), terminal output and sessions, and pass-throughs to functions
 * the features call directly. The bodies that copied libraries' internals stand in
 * MultiStateSuspendLambdaLibraryCases (not built; README, "Left out").
 */
package com.agentclientprotocol.client

import android.content.Context
import android.graphics.Typeface
import androidx.compose.runtime.MutableState
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.activity.MainActivity
import cn.com.cyvera.bot.agent.LiveAgentBrowserSessionManager
import cn.com.cyvera.bot.agent.runtime.NaNotificationDelivery
import cn.com.cyvera.bot.agent.runtime.naNotificationIdentifier
import cn.com.cyvera.bot.mcp.RemoteMcpClient
import cn.com.cyvera.bot.mcp.RemoteMcpServerConfig
import cn.com.cyvera.bot.notifications.NaNotificationOpenActivity
import cn.com.cyvera.bot.resource.OfficeDocumentPreviewRepository
import cn.com.cyvera.bot.terminal.EmbeddedTerminalInitCoordinator
import cn.com.cyvera.bot.terminal.EmbeddedTerminalRuntime
import cn.com.cyvera.bot.terminal.EmbeddedTerminalSetupManager
import cn.com.cyvera.bot.termux.TermuxLiveUpdate
import cn.com.cyvera.bot.ui.channel.AppUpdateChannel
import cn.com.cyvera.bot.util.TaskCompletionNavigator
import com.agentclientprotocol.agent.Agent
import com.ai.assistance.operit.terminal.CommandExecutionEvent
import com.ai.assistance.operit.terminal.TerminalManager
import com.ai.assistance.operit.terminal.setup.EnvironmentSetupLogic
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import com.rk.settings.Preference
import com.rk.terminal.runtime.TerminalDistribution
import com.rk.terminal.ui.screens.terminal.terminalView
import io.flutter.plugin.common.MethodCall
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.jvm.javaio.toOutputStream
import java.io.File
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import okhttp3.FormBody
import okhttp3.Request

/**
 * A suspend lambda shared by several call sites; [classId] picks the body and
 * [arg0] to [arg3] hold the values that body captured.
 */
class MultiStateSuspendLambda(
    private val classId: Int,
    private val arg0: Any?,
    private val arg1: Any?,
    private val arg2: Any?,
    private val arg3: Any?
) : suspend (Any?) -> Any? {

    /** Runs the body classId picks, with p1 as its argument (ignored by bodies that take none). */
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(p1: Any?): Any? = when (classId) {
        1 -> EmbeddedTerminalInitCoordinator.switchTerminalDistribution(
            arg0 as MethodCall, arg1 as MainActivity, arg2 as MethodResultWrapper
        )
        2 -> executeHttpJson()
        3 -> executeHttpJsonWithTimeout()
        8 -> (arg0 as NaNotificationOpenActivity).openNotification()
        9 -> forwardTerminalChunk(p1 as String)
        10 -> dismissInstallSession(p1 as CoroutineScope)
        11 -> runInstallCommand(p1 as TerminalManager)
        12 -> installLatestApk()
        13 -> LiveAgentBrowserSessionManager.handleSessionCall(
            (arg0 as MethodCall).method, arg1 as Map<String, Any?>, arg2 as MethodResultWrapper
        )
        14 -> loadOfficePreview()
        20 -> emitCommandExecutionEvent()
        21 -> runWithProcessWatcher(p1 as CoroutineScope)
        22 -> applyCustomFont()
        23 -> writeWithBlockingWriter()
        else -> throw IllegalArgumentException("No case $classId here: cases 0, 16-19, 24-26 and 28 copied library internals (README)")
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun executeHttpJson(): Any? =
        RemoteMcpClient.postJson(arg0 as String, arg1 as String, arg2 as RemoteMcpServerConfig, arg3 as (String) -> Any?)

    private suspend fun executeHttpJsonWithTimeout(): Result<String?> =
        RemoteMcpClient.executeHttpJsonWithTimeout(arg0 as RemoteMcpServerConfig, arg1 as String, arg2 as String)

    /**
     * Chunks that are blank after sanitizing are dropped and leave the flag untouched. Otherwise
     * the BooleanRef in arg0 is set to true and a trailing newline is ensured, so "ok" becomes
     * "ok\n". The arg1 callback then receives a running update built from arg2, a summary of the
     * chunk and the full text.
     */
    private suspend fun forwardTerminalChunk(chunk: String): Any? {
        var text = EmbeddedTerminalRuntime.sanitizeTerminalNoise(chunk)
        if (!text.isBlank()) {
            (arg0 as Ref.BooleanRef).element = true
            if (!text.endsWith("\n")) {
                text += "\n"
            }
            @Suppress("UNCHECKED_CAST")
            val onUpdate = arg1 as suspend (TermuxLiveUpdate) -> Any?
            onUpdate(
                TermuxLiveUpdate(
                    arg2 as String,
                    EmbeddedTerminalRuntime.summarizeLiveTerminalChunk(text),
                    text,
                    "running"
                )
            )
        }
        return Unit
    }

    private suspend fun dismissInstallSession(scope: CoroutineScope): Any? {
        val manager = arg0 as EmbeddedTerminalSetupManager
        // Holding installSessionMutex makes the close and the reset one step with respect to other
        // holders of that lock. The recorded session is closed only when its id is not blank, but
        // the snapshot is always reset to a new default.
        manager.installSessionMutex.withLock {
            val sessionId = manager.installSessionSnapshot.sessionId
            if (!sessionId.isNullOrBlank()) {
                manager.withLocalTerminalManager { terminalManager: TerminalManager ->
                    terminalManager.closeSession(sessionId)
                }
            }
            manager.installSessionSnapshot = EmbeddedTerminalSetupManager.InstallSessionSnapshot()
        }
        return Unit
    }

    /**
     * Runs the command built from arg0's list as a hidden command tagged
     * "embedded-terminal-setup". Each chunk is appended to the StringBuilder in arg1 first, so the
     * callback receives both the new chunk and all the output so far.
     */
    private suspend fun runInstallCommand(manager: TerminalManager): Any? {
        val output = arg1 as StringBuilder
        @Suppress("UNCHECKED_CAST")
        val onOutput = arg2 as suspend (String, String) -> Unit
        val command = EnvironmentSetupLogic.buildInstallExecutionCommand(arg0 as ArrayList<*>)
        return manager.executeHiddenCommand(command, "embedded-terminal-setup", 900000L) { chunk: String ->
            output.append(chunk)
            onOutput(chunk, output.toString())
        }
    }

    private suspend fun installLatestApk(): Any? =
        AppUpdateChannel.installLatestApk(arg0 as Context, arg1 as MethodResultWrapper)

    private suspend fun loadOfficePreview(): Any? =
        OfficeDocumentPreviewRepository.loadOfficePreview(arg1 as String, arg2 as String, arg3 as MethodResultWrapper)

    /**
     * Builds the event from the pending command's id, the managed session's id and the string in
     * arg3, then emits it on the manager's command execution flow.
     */
    private suspend fun emitCommandExecutionEvent(): Any? {
        val manager = arg0 as TerminalManager
        val command = arg1 as TerminalManager.PendingCommand
        val session = arg2 as TerminalManager.ManagedSession
        manager._commandExecutionEvents.emit(
            CommandExecutionEvent(command.commandId, session.sessionId, arg3 as String)
        )
        return Unit
    }

    /**
     * Runs the block from arg0 and destroys the process from arg1 when the run ends. The watcher
     * starts UNDISPATCHED, so it reaches awaitCancellation before launch returns and its finally
     * block is in place before the block starts. Cancelling the scope, or cancelling the watcher
     * after the block returns or throws, runs that finally block, so the process is destroyed on
     * every exit.
     */
    private suspend fun runWithProcessWatcher(scope: CoroutineScope): Any? {
        @Suppress("UNCHECKED_CAST")
        val block = arg0 as suspend () -> Any?
        val process = arg1 as Process
        // Destroys the process when this coroutine is cancelled
        val watcher = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                process.destroy()
            }
        }
        try {
            return block()
        } finally {
            watcher.cancel()
        }
    }

    /**
     * Deletes the current font file and stores the new name both in state and under
     * custom_ttf_name. The terminal view, if one is present, is set to monospace on the main
     * dispatcher. Finally, fontExists is updated from whether the file still exists.
     */
    private suspend fun applyCustomFont(): Any? {
        val fontName = arg0 as String
        @Suppress("UNCHECKED_CAST")
        val fontFile = arg1 as MutableState<File>
        @Suppress("UNCHECKED_CAST")
        val fontNameState = arg2 as MutableState<String>
        @Suppress("UNCHECKED_CAST")
        val fontExists = arg3 as MutableState<Boolean>
        fontFile.value.delete()
        fontNameState.value = fontName
        Preference.setString("custom_ttf_name", fontName)
        val typeface = Typeface.MONOSPACE
        withContext(Dispatchers.Main) { terminalView.get()?.setTypeface(typeface) }
        fontExists.value = fontFile.value.exists()
        return Unit
    }

    private suspend fun writeWithBlockingWriter(): Any? {
        val channel = arg0 as ByteWriteChannel
        val charset = arg1 as Charset
        @Suppress("UNCHECKED_CAST")
        val body = arg2 as suspend (OutputStreamWriter) -> Unit
        // use closes the writer after the body returns or throws. Closing the writer also closes
        // the stream created by toOutputStream.
        OutputStreamWriter(channel.toOutputStream(), charset).use { writer -> body(writer) }
        return Unit
    }

}
