package cn.com.cyvera.bot.manager

import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import kotlinx.coroutines.CoroutineScope

/**
 * Several merged coroutine lambdas that report a fixed reply to Flutter;
 * [classId] selects which variant runs. It runs as the block of a launch on the main thread.
 */
class `AssistsCoreManager$copyToClipboard$1`(
    val `$result`: MethodResultWrapper,
    val classId: Int
) : suspend (CoroutineScope) -> Unit {
    /**
     * Every branch sends exactly one reply through the captured result. Reply types differ by
     * variant: most send the string "SUCCESS", variant 2 sends a Boolean, 16
     * and 17 send null, and 20 and 21 send the mixed-case "Success".
     */
    override suspend fun invoke(scope: CoroutineScope) {
        when (classId) {
            0 -> {
                `$result`.success("SUCCESS")
            }
            1 -> {
                `$result`.success("SUCCESS")
            }
            2 -> {
                // This is a Boolean reply, unlike the string replies elsewhere, so Dart callers of
                // this variant must expect a bool.
                `$result`.success(true)
            }
            3 -> {
                `$result`.success("SUCCESS")
            }
            4 -> {
                `$result`.success("SUCCESS")
            }
            5 -> {
                // The arguments run details, code, message (the shrinker's order), so the
                // uppercase identifier is the code and the user-facing text the message.
                `$result`.error(null, "DELETE_SHORT_MEMORY_ERROR", "删除失败，请刷新记忆列表后重试")
            }
            6 -> {
                `$result`.success("SUCCESS")
            }
            7 -> {
                `$result`.success("SUCCESS")
            }
            8 -> {
                `$result`.success("SUCCESS")
            }
            9 -> {
                `$result`.success("SUCCESS")
            }
            10 -> {
                `$result`.success("SUCCESS")
            }
            11 -> {
                // This uses the same details-first layout as variant 5: INVALID_ARGUMENTS is the
                // code.
                `$result`.error(null, "INVALID_ARGUMENTS", "conversation is null")
            }
            12 -> {
                // This shares variant 11's message and differs from it only in the details text.
                `$result`.error(null, "INVALID_ARGUMENTS", "conversationId or promptTokenThreshold is invalid")
            }
            13 -> {
                `$result`.success("SUCCESS")
            }
            14 -> {
                `$result`.success("SUCCESS")
            }
            15 -> {
                `$result`.success("SUCCESS")
            }
            16 -> {
                // A null success still completes the call; the Dart future resolves to null
                // instead of failing.
                `$result`.success(null)
            }
            17 -> {
                `$result`.success(null)
            }
            18 -> {
                // Flutter turns this into a MissingPluginException on the Dart side instead of a
                // result; variant 19 behaves the same.
                `$result`.notImplemented()
            }
            19 -> {
                `$result`.notImplemented()
            }
            20 -> {
                // This reply is mixed case, so a Dart check against "SUCCESS" will not match it.
                `$result`.success("Success")
            }
            else -> {
                `$result`.success("Success")
            }
        }
    }
}
