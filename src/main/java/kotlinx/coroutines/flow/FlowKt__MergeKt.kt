package kotlinx.coroutines.flow

import android.content.Context

import cn.com.cyvera.assists.HumanTrajectoryLearningSession
import cn.com.cyvera.assists.task.recording.ManualRecordedAction
import cn.com.cyvera.baselib.runlog.RunLogWriter
import cn.com.cyvera.bot.agent.runtime.AcpRuntimeConnection
import cn.com.cyvera.bot.agent.runtime.LocalAcpRuntime
import cn.com.cyvera.bot.agent.runtime.jsonToAny
import cn.com.cyvera.bot.omniflow.OmniFlow.Hooks
import cn.com.cyvera.bot.omniflow.OmniFlowAppPlatform
import cn.com.cyvera.bot.omniflow.ui.ExecutionControls

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

internal suspend fun emitAcpNotification(runtime: LocalAcpRuntime, connection: AcpRuntimeConnection, method: String, params: JsonElement?) {
    // Notifications from a connection that is no longer the current one are dropped
    if (runtime.connection != connection) return
    runtime.emitHostMessage(
        linkedMapOf(
            "jsonrpc" to "2.0",
            "method" to method,
            "params" to jsonToAny(params ?: JsonNull),
            "acpExtensionNotification" to true
        ),
        connection
    )
}

internal suspend fun <T, R> emitTransformed(collector: FlowCollector<R>, value: T, transform: suspend (T) -> R) {
    collector.emit(transform(value))
}

internal suspend fun notifyProgress(controls: ExecutionControls, hooks: Hooks, message: String, data: Map<String, Any?>) {
    val session = controls.controls
    if (session != null) {
        // The overlay shows at most 64 characters of progress text
        val text = message.trim().take(64)
        // Progress text is not shown once the session is stopped or a terminal state was
        // requested.
        if (text.isNotEmpty() && !session.stopped.get() && !session.terminalRequested.get()) {
            // Posting runs the update on the view's thread; with no view nothing is shown.
            session.view?.post { session.showProgress(text) }
        }
    }
    // Hooks always receive the full untrimmed message, even when the overlay is skipped or the
    // session is stopped.
    hooks.onProgress(message, data)
}

internal suspend fun persistActionStep(context: Context, id: String, writer: RunLogWriter, action: ManualRecordedAction) {
    HumanTrajectoryLearningSession.persistAction(context, id, writer, action)
}

internal suspend fun startProcessStep(platform: OmniFlowAppPlatform, context: Context, id: String, params: Map<String, Any?>) =
    platform.startProcess(context, id, params)
