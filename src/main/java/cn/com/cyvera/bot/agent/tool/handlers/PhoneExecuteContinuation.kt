@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.tool.handlers

import cn.com.cyvera.bot.agent.DefaultAgentExecutionEnvironment

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

import kotlinx.serialization.json.JsonObject

class PhoneExecuteContinuation(
    val handler: FileToolHandler,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    var toolName: String? = null
    var arguments: JsonObject? = null
    var scope: Any? = null
    var environment: DefaultAgentExecutionEnvironment? = null
    /**
     * All six leading arguments are null; toolName, arguments, scope and environment travel in
     * fields. Setting the sign bit keeps the step: 1 becomes Int.MIN_VALUE + 1.
     */
    public override fun invokeSuspend(result: Result<Any?>) = handler.execute(null, null, null, null, null, null, this.also { this.result = result; label = label or Int.MIN_VALUE })
}
