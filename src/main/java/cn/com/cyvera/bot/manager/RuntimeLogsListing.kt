/*
 * Lists and clears the runtime log journal kept in the default MMKV instance, answering through a
 * method result wrapper on the main dispatcher. Both paths lock on RuntimeLogStore, so a snapshot
 * and a clear never interleave. Failures are logged and sent as errors instead of being thrown.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.baselib.util.RuntimeLogJournal
import cn.com.cyvera.baselib.util.RuntimeLogStore
import cn.com.cyvera.bot.agent.MmkvBrowserHostKeyValueStore
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "[AssistsCoreManager]"

internal class RuntimeLogsListing(
    private val manager: AssistsCoreManager,
    private val wrapper: MethodResultWrapper,
    private val limit: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        try {
            // Snapshot of the stored journal, at most 200 entries
            val entries = synchronized(RuntimeLogStore) {
                val mmkv = MMKV.defaultMMKV()
                val stored = RuntimeLogJournal(MmkvBrowserHostKeyValueStore(mmkv)).load().entries
                // The requested limit is clamped before the snapshot, so 0 is passed on as 1 and
                // 500 is passed on as 200.
                RuntimeLogJournal.snapshot(stored.asSequence(), limit.coerceIn(1, 200)).entries
            }
            // The reply is sent only after the lock is released.
            withContext(Dispatchers.Main, ListRuntimeLogsLambda(wrapper, entries, 0))
        } catch (e: Exception) {
            OmniLog.e("[AssistsCoreManager]", "listRuntimeLogs error: " + e.message)
            withContext(Dispatchers.Main) {
                wrapper.error("ERROR", e.message, null)
            }
        }
    }
}

internal suspend fun clearRuntimeLogs(wrapper: MethodResultWrapper) {
    try {
        synchronized(RuntimeLogStore) {
            val mmkv = MMKV.defaultMMKV()
            // Both the v2 and v1 keys are removed, so entries stored under either key are
            // discarded.
            mmkv.removeValueForKey("runtime_logs_v2")
            mmkv.removeValueForKey("runtime_logs_v1")
        }
        withContext(Dispatchers.Main) {
            wrapper.success(null)
        }
    } catch (error: Exception) {
        OmniLog.e(TAG, "clearRuntimeLogs error: ${error.message}")
        withContext(Dispatchers.Main) {
            // This error code differs from the generic one used by the listing.
            wrapper.error("CLEAR_RUNTIME_LOGS_ERROR", error.message, null)
        }
    }
}
