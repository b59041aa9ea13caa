/*
 * Declares a runtime connection that is started and then exchanges raw messages or supplies a
 * transport, and that reports its running state, diagnostics and an exit signal until it is
 * closed.
 */
package cn.com.cyvera.bot.agent.runtime

import com.agentclientprotocol.transport.BaseTransport

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal interface AcpRuntimeConnection {
    val exitSignal: CompletableDeferred<Int?>

    suspend fun start()

    suspend fun sendRawMessage(message: String)

    fun createTransport(scope: CoroutineScope): BaseTransport

    fun isRunning(): Boolean

    fun diagnosticSummary(): String

    fun exitDescription(exitCode: Int?): String

    /**
     * Defaults to false, so only implementations that override it report that they materialize
     * prompt attachments.
     */
    val materializesPromptAttachments: Boolean
        get() = false

    suspend fun close()
}
