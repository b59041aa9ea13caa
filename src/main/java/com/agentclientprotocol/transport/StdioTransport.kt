package com.agentclientprotocol.transport

import com.agentclientprotocol.rpc.AcpJson
import com.agentclientprotocol.rpc.JsonRpcMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * JSON-RPC over newline-delimited text: each line of [input] is one message, and each message sent
 * is written through [output] as one line, in the order sent. Lines that are not JSON-RPC are
 * skipped; the transport closes when the input ends or fails.
 */
class StdioTransport(
    private val scope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher,
    private val input: Flow<String>,
    private val output: suspend (String) -> Unit,
    private val name: String,
) : BaseTransport() {
    private val outbox = Channel<JsonRpcMessage>(Channel.UNLIMITED)
    private val enqueue = TransportFunction1(outbox, 0)
    private val closeOutbox = TransportFunction0(outbox, 0)
    private val failOutbox = TransportFunction1(outbox, 1)

    @Volatile
    private var job: Job? = null

    override fun start() {
        _state.value = Transport.State.STARTING
        _state.value = Transport.State.STARTED
        job = scope.launch(ioDispatcher) {
            scope.launch(ioDispatcher) {
                for (message in outbox) {
                    output(AcpJson.encodeToString(JsonRpcMessage.serializer(), message))
                }
            }
            try {
                input.collect { line ->
                    if (line.isBlank()) return@collect
                    val message = runCatching { AcpJson.decodeFromString(JsonRpcMessage.serializer(), line) }.getOrNull()
                    if (message == null) {
                        logger.warn { "$name: skipped a line that is not JSON-RPC" }
                    } else {
                        fireMessage(message)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failOutbox.invoke(e)
                fireError(e)
            }
            close()
        }
    }

    override fun send(message: JsonRpcMessage) {
        check(_state.value != Transport.State.CLOSED) { "$name: transport is closed." }
        enqueue.invoke(message)
    }

    override fun close() {
        if (_state.value == Transport.State.CLOSED || _state.value == Transport.State.CLOSING) return
        _state.value = Transport.State.CLOSING
        closeOutbox.invoke()
        job?.cancel()
        _state.value = Transport.State.CLOSED
        fireClose()
    }
}
