@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.tool.handlers

import cn.com.cyvera.baselib.privileged.PrivilegedCapabilityManager
import cn.com.cyvera.baselib.privileged.PrivilegedStatus
import cn.com.cyvera.bot.agent.DefaultAgentExecutionEnvironment
import cn.com.cyvera.bot.agent.NoOpAgentToolExecutionHandle

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class PrivilegedExecuteContinuation(
    val handler: FileToolHandler,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    var toolName: String? = null
    var scope: Any? = null
    var handle: NoOpAgentToolExecutionHandle? = null
    var environment: DefaultAgentExecutionEnvironment? = null
    var operation: Operation? = null
    var access: PrivilegedCapabilityManager.Access? = null
    var status: PrivilegedStatus? = null
    var needsBinder = false
    /**
     * Re-enters the same execute as PhoneExecuteContinuation and SubagentExecuteContinuation,
     * passing six nulls; operation, access, status and needsBinder are carried in the fields
     * above.
     */
    public override fun invokeSuspend(result: Result<Any?>) = handler.execute(null, null, null, null, null, null, this.also { this.result = result; label = label or Int.MIN_VALUE })
}
