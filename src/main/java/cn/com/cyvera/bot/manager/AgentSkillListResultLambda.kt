package cn.com.cyvera.bot.manager

import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import kotlinx.coroutines.CoroutineScope
import java.util.ArrayList
import java.util.Collections

/**
 * Several merged coroutine lambdas that hand a list back to Flutter;
 * [classId] selects which variant runs. It runs as the block of withContext(Dispatchers.Main, ...).
 */
class `AssistsCoreManager$agentSkillList$1$2`(
    val `$result`: MethodResultWrapper,
    val `$payload`: ArrayList<*>,
    val classId: Int
) : suspend (CoroutineScope) -> Unit {
    /**
     * Each run sends exactly one reply. Any classId above 3, or below 0, replies just like variants
     * 0 to 2.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        when (classId) {
            0 -> {
                `$result`.success(`$payload`)
            }
            1 -> {
                `$result`.success(`$payload`)
            }
            2 -> {
                `$result`.success(`$payload`)
            }
            3 -> {
                // Only variant 3 wraps the list, as {"items": [...]}, in a one-entry immutable
                // map. Dart callers must read the "items" key, while the other variants receive
                // the bare list.
                `$result`.success(Collections.singletonMap("items", `$payload`))
            }
            else -> {
                `$result`.success(`$payload`)
            }
        }
    }
}
