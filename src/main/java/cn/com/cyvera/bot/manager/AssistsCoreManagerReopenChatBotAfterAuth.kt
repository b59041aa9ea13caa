// SuspendLambda is internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.SceneModelBindingStore
import cn.com.cyvera.baselib.llm.SceneModelOverrideStore
import cn.com.cyvera.baselib.llm.SceneOperationConfigStore
import cn.com.cyvera.baselib.util.OmniLog
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.ktor.server.application.ServerConfig
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * One class serves several coroutine bodies. classId picks which body runs, and create passes it
 * on so each copy runs the same one.
 */
class AssistsCoreManagerReopenChatBotAfterAuth(
    private val classId: Int,
    private val manager: AssistsCoreManager,
    private val wrapper: MethodResultWrapper,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val unit = Unit
        when (classId) {
            0 -> {
                // Rethrows a failed resume result before any reply is sent, so the channel gets no
                // answer in that case.
                result.getOrThrow()
                try {
                    wrapper.success("SUCCESS")
                } catch (e: Exception) {
                    // Only a throw from success is caught. It is logged, then sent to the caller
                    // as REOPEN_ERROR with the exception message.
                    OmniLog.e("[AssistsCoreManager]", "reopenChatBotAfterAuth failed: ${e.message}", null)
                    wrapper.error(null, "REOPEN_ERROR", e.message)
                }
            }
            1 -> {
                result.getOrThrow()
                wrapper.success(manager.toMap(ModelProviderConfigStore.getConfig()))
            }
            // Ids 2, 4 and 8 share this body. Ids 3 and 5 share theirs with every id not matched
            // above, negative ones included.
            2 -> {
                result.getOrThrow()
                wrapper.success(
                    SceneModelBindingStore.getBindingEntries().map { manager.toMap(it) }
                )
            }
            3 -> {
                result.getOrThrow()
                wrapper.success(
                    SceneModelOverrideStore.getOverrideEntries().map { manager.toMap(it) }
                )
            }
            4 -> {
                result.getOrThrow()
                wrapper.success(
                    SceneModelBindingStore.getBindingEntries().map { manager.toMap(it) }
                )
            }
            5 -> {
                result.getOrThrow()
                wrapper.success(
                    SceneModelOverrideStore.getOverrideEntries().map { manager.toMap(it) }
                )
            }
            6 -> {
                result.getOrThrow()
                wrapper.success(mapOf("useOfficialService" to SceneOperationConfigStore.getConfig().useOfficialService))
            }
            7 -> {
                result.getOrThrow()
                try {
                    // With no instance, hide is skipped and SUCCESS is still sent.
                    ServerConfig.instance?.hide()
                    wrapper.success("SUCCESS")
                } catch (e: Exception) {
                    OmniLog.e("[AssistsCoreManager]", "hideScheduledTaskReminder failed: ${e.message}", null)
                    wrapper.error(null, "HIDE_SCHEDULED_TASK_REMINDER_ERROR", e.message)
                }
            }
            8 -> {
                result.getOrThrow()
                wrapper.success(
                    SceneModelBindingStore.getBindingEntries().map { manager.toMap(it) }
                )
            }
            else -> {
                result.getOrThrow()
                wrapper.success(
                    SceneModelOverrideStore.getOverrideEntries().map { manager.toMap(it) }
                )
            }
        }
        return unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return AssistsCoreManagerReopenChatBotAfterAuth(classId, manager, wrapper, completion as Continuation<Any?>)
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        // Runs a fresh copy at once with a successful Unit result. No body here suspends, so Unit
        // is returned directly.
        val unit = Unit
        (create(p1, p2) as AssistsCoreManagerReopenChatBotAfterAuth).invokeSuspend(Result.success(unit))
        return unit
    }
}
