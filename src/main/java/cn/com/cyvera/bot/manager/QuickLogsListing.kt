package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.llm.AiRequestLogStore
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.baselib.util.RuntimeLogJournal
import cn.com.cyvera.baselib.util.RuntimeLogStore
import cn.com.cyvera.bot.agent.MmkvBrowserHostKeyValueStore
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.ranges.coerceIn


internal class RuntimeLogsListing(
    private val manager: AssistsCoreManager,
    private val wrapper: MethodResultWrapper,
    private val limit: Int
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        try {
            // Snapshot of the stored journal, at most 200 entries
            val entries = synchronized(RuntimeLogStore) {
                val mmkv = MMKV.defaultMMKV()
                val stored = RuntimeLogJournal(MmkvBrowserHostKeyValueStore(mmkv)).load().entries
                // A limit of 0 yields at most 1 entry, and 500 yields at most 200.
                RuntimeLogJournal.snapshot(stored.asSequence(), limit.coerceIn(1, 200)).entries
            }
            withContext(Dispatchers.Main) {
                wrapper.success(entries)
            }
        } catch (e: Exception) {
            OmniLog.e("[AssistsCoreManager]", "listRuntimeLogs error: " + e.message)
            withContext(Dispatchers.Main) {
                wrapper.error("ERROR", e.message, null)
            }
        }
    }
}
