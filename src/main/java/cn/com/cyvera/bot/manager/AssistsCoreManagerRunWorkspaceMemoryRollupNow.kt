// SuspendLambda is internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package cn.com.cyvera.bot.manager

import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * classId 0 sends payload unchanged. Any other id sends it wrapped as a list of key/value maps.
 */
class AssistsCoreManagerRunWorkspaceMemoryRollupNow(
    private val wrapper: MethodResultWrapper,
    private val payload: LinkedHashMap<String, String>,
    completion: Continuation<Any?>?,
    private val classId: Int
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val unit = Unit
        when (classId) {
            0 -> {
                result.getOrThrow()
                wrapper.success(payload)
            }
            else -> {
                result.getOrThrow()
                // Entries keep the map's insertion order. For example, {"a":"1"} becomes
                // {"variables":[{"key":"a","value":"1"}]}, and an empty map gives an empty list.
                wrapper.success(
                    mapOf("variables" to payload.map { (key, value) ->
                        mapOf("key" to key, "value" to value)
                    })
                )
            }
        }
        return unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return AssistsCoreManagerRunWorkspaceMemoryRollupNow(wrapper, payload, completion as Continuation<Any?>, classId)
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        val unit = Unit
        (create(p1, p2) as AssistsCoreManagerRunWorkspaceMemoryRollupNow).invokeSuspend(Result.success(unit))
        return unit
    }
}
