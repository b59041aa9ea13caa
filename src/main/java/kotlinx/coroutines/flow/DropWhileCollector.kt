package kotlinx.coroutines.flow

import androidx.compose.animation.core.TransitionInstance
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScopeImpl
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import cn.com.cyvera.bot.agent.runtime.AcpHarnessAdapter
import cn.com.cyvera.bot.agent.runtime.AcpProcessConnection
import cn.com.cyvera.bot.agent.runtime.RawAcpExtensionMessage
import com.renvalin.agent.Agent
import com.renvalin.agent.logger
import com.renvalin.common.Event
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin
import io.flutter.plugins.sharedpreferences.transformPref
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.internal.withContextUndispatched
import kotlinx.coroutines.internal.threadContextElements
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Collector shared by several call sites; [classId] selects the behaviour of [emit].
 */
class `FlowKt$dropWhile$1$1` : FlowCollector<Any?> {
    @JvmField val classId: Int
    @JvmField val matched: Any?
    @JvmField val thisFlow: Any?
    @JvmField val predicate: Any?

    constructor(collector: FlowCollector<Any?>, context: CoroutineContext) {
        // Thread context elements are computed once here and reused by every emit.
        classId = 6
        matched = context
        thisFlow = threadContextElements(context)
        val emitRef: suspend (Any?) -> Unit = { value -> collector.emit(value) }
        predicate = emitRef
    }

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
                val matched = matched as Ref.BooleanRef
                // Once matched, values are forwarded unchanged and the predicate is not called
                // again.
                if (matched.element) {
                    collector.emit(value)
                } else if (!((predicate as suspend (Any?) -> Any?)(value) as Boolean)) {
                    // The first value that fails the predicate is emitted too, not dropped.
                    matched.element = true
                    collector.emit(value)
                }
            }
            1 -> {
                val instance = thisFlow as TransitionInstance<*>
                val condition = (predicate as MutableState<*>).value as (Any?, Any?) -> Boolean
                (matched as ProduceStateScopeImpl<Boolean>).value =
                    if (value as Boolean) {
                        // The stored condition is read on every emit, so a replaced condition
                        // takes effect immediately. A false value gives false without calling it.
                        condition(instance.transitionState.currentState, instance.targetState)
                    } else {
                        false
                    }
            }
            2 -> {
                val collector = thisFlow as FlowCollector<Any?>
                val database = matched as RoomDatabase
                // The upstream value itself is ignored. Each emission runs block against the
                // database and emits that result instead.
                val block = predicate as (SQLiteConnection) -> Any?
                collector.emit(performSuspending(database, true, false, block))
            }
            3 -> {
                val connection = thisFlow as AcpProcessConnection
                val line = (matched as AcpHarnessAdapter).normalizeStdioLine(value as String)
                // Malformed JSON gives null instead of throwing, so the line is forwarded as
                // ordinary input.
                val parsed = runCatching { Json.parseToJsonElement(line) }.getOrNull()
                val obj = parsed as? JsonObject
                // Extension methods are prefixed with "_"
                val method = obj?.get("method")?.jsonPrimitive?.contentOrNull?.trim()
                    ?.takeIf { it.startsWith("_") && it.length > 1 }
                val message = if (obj != null && method != null) {
                    val id = obj["id"]
                    // A present "id" key marks the message as a request.
                    RawAcpExtensionMessage(id, method, obj["params"], id != null)
                } else {
                    null
                }
                if (message == null) {
                    // Lines that are not extension messages reach the input channel unchanged
                    // after normalization.
                    connection.inputChannel.send(line)
                } else if (message.isRequest && message.id != null) {
                    (predicate as CoroutineScope).launch {
                        connection.handleExtensionRequest(message)
                    }
                } else {
                    // Notifications are handled inline, before the next line is read.
                    connection.onExtensionNotification(message.method, message.params)
                }
            }
            4 -> {
                val response = matched as Ref.ObjectRef<Any?>
                when (val event = value as Event) {
                    is Event.PromptResponseEvent -> {
                        if (response.element != null) {
                            // A duplicate response is logged and then replaces the earlier one, so
                            // the last one wins.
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
            5 -> {
                val collector = thisFlow as FlowCollector<Any?>
                val preferences = value as MutablePreferences
                // The stored value is decoded with the plugin's list encoder. The cast allows a
                // null result to be emitted.
                val result = transformPref(
                    preferences[matched as Preferences.Key<Any>],
                    (predicate as SharedPreferencesPlugin).listEncoder
                ) as Double?
                collector.emit(result)
            }
            else -> {
                // The value is emitted in the captured context without redispatching, with its
                // thread context elements installed around the call.
                withContextUndispatched(
                    matched as CoroutineContext,
                    value,
                    thisFlow as Any,
                    predicate as suspend (Any?) -> Unit
                )
            }
        }
    }
}
