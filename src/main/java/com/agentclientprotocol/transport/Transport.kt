package com.agentclientprotocol.transport

import com.agentclientprotocol.rpc.JsonRpcMessage
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.flow.StateFlow

internal val logger = KotlinLogging.logger {}

/** One end of a JSON-RPC connection: it is started, sends messages, and hands what arrives to its handlers. */
interface Transport : AutoCloseable {
    /** Transport state */
    enum class State {
        CREATED,
        STARTING,
        STARTED,
        CLOSING,
        CLOSED,
    }

    fun start()

    fun send(message: JsonRpcMessage)
}

val BaseTransport.state: StateFlow<Transport.State>
    get() = _state

/**
 * Adds a handler after those already set: each runs in turn, and a failing added handler is only
 * logged, so it keeps neither the earlier handlers nor the transport from going on.
 */
fun BaseTransport.onMessage(handler: (JsonRpcMessage) -> Unit) {
    messageHandlers.updateAndGet { previous ->
        { message ->
            previous.invoke(message)
            runCatching { handler(message) }.onFailure { logger.error(it) { "Transport message handler failed" } }
        }
    }
}

fun BaseTransport.onError(handler: (Throwable) -> Unit) {
    errorHandlers.updateAndGet { previous ->
        { error ->
            previous.invoke(error)
            runCatching { handler(error) }.onFailure { logger.error(it) { "Transport error handler failed" } }
        }
    }
}

fun BaseTransport.onClose(handler: () -> Unit) {
    closeHandlers.updateAndGet { previous ->
        {
            previous.invoke()
            runCatching { handler() }.onFailure { logger.error(it) { "Transport close handler failed" } }
        }
    }
}

fun BaseTransport.fireMessage(message: JsonRpcMessage) {
    messageHandlers.get().invoke(message)
}

fun BaseTransport.fireError(error: Throwable) {
    errorHandlers.get().invoke(error)
}

fun BaseTransport.fireClose() {
    closeHandlers.get().invoke()
}
