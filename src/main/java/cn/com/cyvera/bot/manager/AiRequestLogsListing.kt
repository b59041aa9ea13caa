package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.llm.AiRequestLogStore
import cn.com.cyvera.baselib.util.OmniLog
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.ranges.coerceIn

internal class AiRequestLogsListing(
    private val manager: AssistsCoreManager,
    private val wrapper: MethodResultWrapper,
    private val limit: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        try {
            // Newest entries, at most 10
            val entries = synchronized(AiRequestLogStore) {
                val mmkv = MMKV.defaultMMKV()
                // A limit of 0 becomes 1, and 50 becomes 10.
                AiRequestLogStore.readEntriesLocked(mmkv).take(limit.coerceIn(1, 10))
            }
            withContext(Dispatchers.Main, ListRuntimeLogsLambda(wrapper, entries, 5))
        } catch (e: Exception) {
            OmniLog.e("[AssistsCoreManager]", "listRecentAiRequestLogs error: " + e.message)
            withContext(Dispatchers.Main) {
                wrapper.error("ERROR", e.message, null)
            }
        }
    }
}
