/*
 * Queues log entries in a 32-slot channel that drops the oldest entry when full, so submit never
 * suspends. A single coroutine in the given scope takes entries in order and passes each to
 * append.
 */
package cn.com.cyvera.baselib.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal class RuntimeLogWriter(
    scope: CoroutineScope,
    private val append: RuntimeLogAppender,
    private val onError: RuntimeLogErrorHandler
) {
    private val pending = Channel<RuntimeLogEntry>(
        capacity = 32,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    init {
        scope.launch {
            while (true) {
                val entry = pending.receive()
                // Catching here keeps the loop running after append throws, with the error sent to
                // onError.
                runCatching {
                    append(entry)
                }.onFailure { throwable ->
                    onError(throwable)
                }
            }
        }
    }

    fun submit(entry: RuntimeLogEntry) {
        pending.trySend(entry)
    }
}

internal typealias RuntimeLogAppender = (RuntimeLogEntry) -> Unit

internal typealias RuntimeLogErrorHandler = (Throwable) -> Unit
