@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package cn.com.cyvera.bot.manager

import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Several merged coroutine lambdas that report a fixed reply to Flutter;
 * [classId] selects which variant runs.
 */
class `AssistsCoreManager$copyToClipboard$1`(
    val `$result`: MethodResultWrapper,
    completion: Continuation<*>?,
    val classId: Int
) : SuspendLambda(2, completion as Continuation<Any?>?),
    Function2<CoroutineScope?, Continuation<in Unit>, Any?> {
    /**
     * Any classId above 20, or negative, becomes variant 21, which replies with the same "Success"
     * string as variant 20.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit?> {
        return when (classId) {
            0 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 0)
            1 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 1)
            2 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 2)
            3 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 3)
            4 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 4)
            5 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 5)
            6 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 6)
            7 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 7)
            8 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 8)
            9 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 9)
            10 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 10)
            11 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 11)
            12 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 12)
            13 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 13)
            14 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 14)
            15 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 15)
            16 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 16)
            17 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 17)
            18 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 18)
            19 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 19)
            20 -> `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 20)
            else -> {
                `AssistsCoreManager$copyToClipboard$1`(this.`$result`, completion, 21)
            }
        }
    }
    /**
     * Each call starts a fresh copy with a success value, so getOrThrow in invokeSuspend passes on
     * this path and throws only when resumed with a failure.
     */
    override fun invoke(p1: CoroutineScope?, p2: Continuation<in Unit>): Any? {
        return when (classId) {
            0 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            1 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            2 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            3 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            4 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            5 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            6 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            7 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            8 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            9 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            10 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            11 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            12 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            13 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            14 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            15 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            16 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            17 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            18 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            19 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            20 -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(
                Result.success(
                    Unit
                )
            )
            else -> (create(p1, p2) as `AssistsCoreManager$copyToClipboard$1`).invokeSuspend(Result.success(Unit))
        }
    }
    /**
     * Every branch sends exactly one reply through the captured result, after getOrThrow. A failed
     * resumption therefore propagates its exception and Flutter receives nothing from this lambda.
     * Reply types differ by variant: most send the string "SUCCESS", variant 2 sends a Boolean, 16
     * and 17 send null, and 20 and 21 send the mixed-case "Success".
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        return when (classId) {
            0 -> {
                result.getOrThrow()
                `$result`.success("SUCCESS")
                Unit
            }
            1 -> {
                result.getOrThrow()
                `$result`.success("SUCCESS")
                Unit
            }
            2 -> {
                result.getOrThrow()
                // This is a Boolean reply, unlike the string replies elsewhere, so Dart callers of
                // this variant must expect a bool.
                `$result`.success(true)
                Unit
            }
            3 -> {
                result.getOrThrow()
                `$result`.success("SUCCESS")
                Unit
            }
            4 -> {
                result.getOrThrow()
                `$result`.success("SUCCESS")
                Unit
            }
            5 -> {
                result.getOrThrow()
                // The arguments run code, message, details. The code is null, so the uppercase
                // identifier arrives as the message and the user-facing text as the details.
                `$result`.error(null, "DELETE_SHORT_MEMORY_ERROR", "删除失败，请刷新记忆列表后重试")
                Unit
            }
            6 -> {
                result.getOrThrow()
                `$result`.success("SUCCESS")
                Unit
            }
            7 -> {
                result.getOrThrow()
                `$result`.success("SUCCESS")
                Unit
            }
            8 -> {
                result.getOrThrow()
                `$result`.success("SUCCESS")
                Unit
            }
            9 -> {
                result.getOrThrow()
                `$result`.success("SUCCESS")
                Unit
            }
            10 -> {
                result.getOrThrow()
                `$result`.success("SUCCESS")
                Unit
            }
            11 -> {
                result.getOrThrow()
                // This uses the same null-code layout as variant 5, so the Dart side sees
                // INVALID_ARGUMENTS as the message, not as the code.
                `$result`.error(null, "INVALID_ARGUMENTS", "conversation is null")
                Unit
            }
            12 -> {
                result.getOrThrow()
                // This shares variant 11's message and differs from it only in the details text.
                `$result`.error(null, "INVALID_ARGUMENTS", "conversationId or promptTokenThreshold is invalid")
                Unit
            }
            13 -> {
                result.getOrThrow()
                `$result`.success("SUCCESS")
                Unit
            }
            14 -> {
                result.getOrThrow()
                `$result`.success("SUCCESS")
                Unit
            }
            15 -> {
                result.getOrThrow()
                `$result`.success("SUCCESS")
                Unit
            }
            16 -> {
                result.getOrThrow()
                // A null success still completes the call; the Dart future resolves to null
                // instead of failing.
                `$result`.success(null)
                Unit
            }
            17 -> {
                result.getOrThrow()
                `$result`.success(null)
                Unit
            }
            18 -> {
                result.getOrThrow()
                // Flutter turns this into a MissingPluginException on the Dart side instead of a
                // result; variant 19 behaves the same.
                `$result`.notImplemented()
                Unit
            }
            19 -> {
                result.getOrThrow()
                `$result`.notImplemented()
                Unit
            }
            20 -> {
                result.getOrThrow()
                // This reply is mixed case, so a Dart check against "SUCCESS" will not match it.
                `$result`.success("Success")
                Unit
            }
            else -> {
                result.getOrThrow()
                `$result`.success("Success")
                Unit
            }
        }
    }
}
