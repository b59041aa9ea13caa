@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package cn.com.cyvera.bot.manager

import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import java.util.ArrayList
import java.util.Collections

/**
 * Several merged coroutine lambdas that hand a list back to Flutter;
 * [classId] selects which variant runs.
 */
class `AssistsCoreManager$agentSkillList$1$2`(
    val `$result`: MethodResultWrapper,
    val `$payload`: ArrayList<*>,
    completion: Continuation<*>?,
    val classId: Int
) : SuspendLambda(2, completion as Continuation<Any?>?),
    Function2<CoroutineScope?, Continuation<in Unit>, Any?> {
    /**
     * A fresh instance with the same captured result and payload is built per start. Any classId
     * above 3, or below 0, becomes variant 4, which replies just like variants 0 to 2.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit?> {
        return when (classId) {
            0 -> `AssistsCoreManager$agentSkillList$1$2`(this.`$result`, this.`$payload`, completion, 0)
            1 -> `AssistsCoreManager$agentSkillList$1$2`(this.`$result`, this.`$payload`, completion, 1)
            2 -> `AssistsCoreManager$agentSkillList$1$2`(this.`$result`, this.`$payload`, completion, 2)
            3 -> `AssistsCoreManager$agentSkillList$1$2`(this.`$result`, this.`$payload`, completion, 3)
            else -> {
                `AssistsCoreManager$agentSkillList$1$2`(this.`$result`, this.`$payload`, completion, 4)
            }
        }
    }
    /**
     * Starts with a success value, so getOrThrow passes on this path and throws only when resumed
     * with a failure.
     */
    override fun invoke(p1: CoroutineScope?, p2: Continuation<in Unit>): Any? {
        return when (classId) {
            0 -> (create(p1, p2) as `AssistsCoreManager$agentSkillList$1$2`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            1 -> (create(p1, p2) as `AssistsCoreManager$agentSkillList$1$2`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            2 -> (create(p1, p2) as `AssistsCoreManager$agentSkillList$1$2`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            3 -> (create(p1, p2) as `AssistsCoreManager$agentSkillList$1$2`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            else -> (create(p1, p2) as `AssistsCoreManager$agentSkillList$1$2`).invokeSuspend(Result.success(Unit))
        }
    }
    /**
     * Each run sends exactly one reply. getOrThrow comes first, so a failed resumption throws
     * before anything reaches Flutter.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        return when (classId) {
            0 -> {
                result.getOrThrow()
                `$result`.success(`$payload`)
                Unit
            }
            1 -> {
                result.getOrThrow()
                `$result`.success(`$payload`)
                Unit
            }
            2 -> {
                result.getOrThrow()
                `$result`.success(`$payload`)
                Unit
            }
            3 -> {
                result.getOrThrow()
                // Only variant 3 wraps the list, as {"items": [...]}, in a one-entry immutable
                // map. Dart callers must read the "items" key, while the other variants receive
                // the bare list.
                `$result`.success(Collections.singletonMap("items", `$payload`))
                Unit
            }
            else -> {
                result.getOrThrow()
                `$result`.success(`$payload`)
                Unit
            }
        }
    }
}
