/*
 * Reports memory rollup status through a method result wrapper. It combines the passed status
 * object with a next-run timestamp read from the store's key-value map.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.bot.agent.SkillRegistryStore
import cn.com.cyvera.bot.agent.WorkspaceMemoryRollupStatus
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope

internal class MemoryRollupStatusReply(
    private val wrapper: com.mr.flutter.plugin.filepicker.MethodResultWrapper,
    private val status: WorkspaceMemoryRollupStatus,
    private val store: SkillRegistryStore
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // The cast throws unless mapType is an MMKV instance. A missing key decodes to 0, and any
        // value that is not positive is sent as a null nextRunAtMillis.
        val nextRun = (store.mapType as MMKV).decodeLong("workspace_memory_rollup_next_run_at_v1", 0L)
        wrapper.success(mapOf(
            "enabled" to status.enabled,
            "lastRunAtMillis" to status.lastRunAtMillis,
            "lastRunSummary" to status.lastRunSummary,
            "nextRunAtMillis" to nextRun.takeIf { it > 0L }
        ))
    }
}
