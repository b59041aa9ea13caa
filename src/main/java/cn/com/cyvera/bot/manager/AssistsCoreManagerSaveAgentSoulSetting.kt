// SuspendLambda is internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package cn.com.cyvera.bot.manager

import cn.com.cyvera.bot.agent.AgentContextBudget
import cn.com.cyvera.bot.agent.WorkspaceMemoryService
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * Every body replies with a single "content" entry. classId 0 reads the soul, 1 reads the chat
 * prompt for the service context, and any other id reads the long-term memory.
 */
class AssistsCoreManagerSaveAgentSoulSetting(
    private val wrapper: MethodResultWrapper,
    private val service: WorkspaceMemoryService,
    completion: Continuation<Any?>?,
    private val classId: Int
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val unit = Unit
        when (classId) {
            0 -> {
                // A failed resume result is rethrown here, and no reply is sent.
                result.getOrThrow()
                wrapper.success(mapOf("content" to service.readSoul()))
            }
            1 -> {
                result.getOrThrow()
                wrapper.success(mapOf("content" to AgentContextBudget.readChatPrompt(service.context)))
            }
            else -> {
                result.getOrThrow()
                wrapper.success(mapOf("content" to service.readLongTermMemory()))
            }
        }
        return unit
    }

    /**
     * The scope argument is unused. Only the captured fields and the new completion carry over.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return AssistsCoreManagerSaveAgentSoulSetting(wrapper, service, completion as Continuation<Any?>, classId)
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        val unit = Unit
        (create(p1, p2) as AssistsCoreManagerSaveAgentSoulSetting).invokeSuspend(Result.success(unit))
        return unit
    }
}
