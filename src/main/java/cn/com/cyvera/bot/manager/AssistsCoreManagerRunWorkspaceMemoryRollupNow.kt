package cn.com.cyvera.bot.manager

import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import kotlinx.coroutines.CoroutineScope

/**
 * classId 0 sends payload unchanged. Any other id sends it wrapped as a list of key/value maps.
 * It runs as the block of withContext(Dispatchers.Main, ...).
 */
class AssistsCoreManagerRunWorkspaceMemoryRollupNow(
    private val wrapper: MethodResultWrapper,
    private val payload: LinkedHashMap<String, String>,
    private val classId: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (classId) {
            0 -> {
                wrapper.success(payload)
            }
            else -> {
                // Entries keep the map's insertion order. For example, {"a":"1"} becomes
                // {"variables":[{"key":"a","value":"1"}]}, and an empty map gives an empty list.
                wrapper.success(
                    mapOf("variables" to payload.map { (key, value) ->
                        mapOf("key" to key, "value" to value)
                    })
                )
            }
        }
    }
}
