/*
 * Turns each value of an upstream flow into the action of the kind chosen by classId, with the
 * same four untyped fields given a different meaning by each branch's casts. The caller's flow
 * owns any shared state passed in, such as a BooleanRef or ObjectRef, and later emits read and
 * update it, so earlier values can change how later ones are handled. Passing fields that don't
 * match the kind fails with a ClassCastException on the first emit.
 */
package cn.com.cyvera.bot.agent.runtime

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import com.agentclientprotocol.agent.Agent
import com.agentclientprotocol.common.Event
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

private val logger = KotlinLogging.logger {}

/**
 * Collector shared by several call sites; [classId] selects the behaviour of [emit]: 0 drops values
 * while the predicate holds, 2 runs a block against a Room database per value, 3 routes an ACP
 * agent's stdout lines (extension messages to their handlers, the rest to the transport), 4 collects
 * an agent session's prompt events. The shrinker merged library bodies here too (README, "Left out").
 */
class DropWhileCollector : FlowCollector<Any?> {
    /**
     * Any value outside 0, 2, 3 and 4 makes every emit throw IllegalStateException.
     */
    @JvmField val classId: Int
    @JvmField val matched: Any?
    @JvmField val thisFlow: Any?
    @JvmField val predicate: Any?

    constructor(collector: FlowCollector<*>, matched: Any?, predicate: Any?, classId: Int) {
        this.classId = classId
        this.thisFlow = collector
        this.matched = matched
        this.predicate = predicate
    }

    constructor(matched: Any?, thisFlow: Any?, predicate: Any?, classId: Int) {
        this.classId = classId
        this.matched = matched
        this.thisFlow = thisFlow
        this.predicate = predicate
    }

    override suspend fun emit(value: Any?) {
        when (classId) {
            0 -> {
                val collector = thisFlow as FlowCollector<Any?>
                // The flag is never reset, so with predicate it < 3 and values 1, 5, 2, the 1 is
                // dropped while 5 and 2 are both emitted.
                val matched = matched as Ref.BooleanRef
                if (matched.element) {
                    collector.emit(value)
                } else if (!((predicate as suspend (Any?) -> Any?)(value) as Boolean)) {
                    // The flag is set before the first rejected value is emitted, so that value
                    // passes too.
                    matched.element = true
                    collector.emit(value)
                }
            }
            2 -> {
                val collector = thisFlow as FlowCollector<Any?>
                // The block's result is emitted downstream once for every upstream value.
                val database = matched as RoomDatabase
                val block = predicate as (SQLiteConnection) -> Any?
                collector.emit(performSuspending(database, true, false, block))
            }
            3 -> {
                val connection = thisFlow as AcpProcessConnection
                // Lines that fail to parse or aren't JSON objects go to the transport in their
                // normalized form.
                val line = (matched as AcpHarnessAdapter).normalizeStdioLine(value as String)
                val parsed = runCatching { Json.parseToJsonElement(line) }.getOrNull()
                val obj = parsed as? JsonObject
                // Extension methods are prefixed with "_"
                val method = obj?.get("method")?.jsonPrimitive?.contentOrNull?.trim()
                    ?.takeIf { it.startsWith("_") && it.length > 1 }
                // Only methods starting with "_" and having at least one more character count, so
                // "_x" qualifies and "_" alone doesn't.
                val message = if (obj != null && method != null) {
                    val id = obj["id"]
                    // A present "id" key holding JSON null still counts as an id, so the message
                    // is a request.
                    RawAcpExtensionMessage(id, method, obj["params"], id != null)
                } else {
                    null
                }
                if (message == null) {
                    // Channel send suspends while the channel is full, which holds back the next
                    // line.
                    connection.inputChannel.send(line)
                } else if (message.isRequest && message.id != null) {
                    (predicate as CoroutineScope).launch {
                        // The handler runs in its own coroutine, so a slow request doesn't stall
                        // reading later lines.
                        connection.handleExtensionRequest(message)
                    }
                } else {
                    // Reached only when the message has no id.
                    connection.onExtensionNotification(message.method, message.params)
                }
            }
            4 -> {
                val response = matched as Ref.ObjectRef<Any?>
                when (val event = value as Event) {
                    is Event.PromptResponseEvent -> {
                        if (response.element != null) {
                            // A second response is logged and then replaces the first.
                            logger.error { "Prompt response $event received after response ${response.element}" }
                        }
                        response.element = event.response
                    }
                    is Event.SessionUpdateEvent -> {
                        (thisFlow as Agent.SessionWrapper).clientOperations
                            .notify(event.update, predicate as JsonElement?)
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            else -> error("Unknown collector kind $classId")
        }
    }
}
