package cn.com.cyvera.bot.agent.runtime

import kotlin.ULong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonElement

class LocalAcpRuntime {

    /**
     * Awaiting response suspends until something completes it, and null is a valid completion
     * value.
     */
    data class PendingPermissionRequest(
            val sessionId: String,
            val options: List<JsonElement?>,
            val response: CompletableDeferred<String?>
    )

    /**
     * Unlike permission requests, sessionId here may be null.
     */
    data class PendingElicitationRequest(val sessionId: String?, val response: CompletableDeferred<JsonElement?>)

    data class PendingExtensionRequest(val sessionId: String?, val response: CompletableDeferred<JsonElement?>)

    data class AcpTerminalProcess(
            val process: Process,
            val output: StringBuilder,
            val readerJob: Job,
            val outputByteLimit: ULong?
    )
}
