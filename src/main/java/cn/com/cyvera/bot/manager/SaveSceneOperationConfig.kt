/*
 * Persists the workspace memory rollup flag through the workspace memory service, reads the rollup
 * status, then schedules or cancels the rollup via the skill registry store. It answers the
 * platform call on the main thread, with a reply object or an error.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.llm.SceneModelBindingStore
import cn.com.cyvera.baselib.llm.SceneOperationConfig
import cn.com.cyvera.baselib.llm.SceneOperationConfigStore
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.agent.SkillRegistryStore

import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import com.tencent.mmkv.MMKV

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 更新工作区记忆「自动整理 / 定时任务」开关并重调度。
 */
internal suspend fun AssistsCoreManager.refreshWorkspaceMemoryRollup(enabled: Boolean, result: MethodResultWrapper) {
    try {
        val ctx = context
        val store = SkillRegistryStore(ctx)
        val service = store.workspaceMemoryService
        // When mmkv is null the write is skipped, and the stored flag keeps its previous value.
        service.mmkv?.encode("workspace_memory_rollup_enabled_v1", enabled)
        val status = service.getRollupStatusForUi()
        if (enabled) {
            store.scheduleNext()
        } else {
            store.cancel()
        }
        // The reply object gets the result, the status read above and the store, and runs on the
        // main thread.
        withContext(Dispatchers.Main, MemoryRollupStatusReply(result, status, store))
    } catch (e: Exception) {
        // Any exception from the steps above is reported once, with its message, under this error
        // code.
        withContext(Dispatchers.Main) {
            result.error("WORKSPACE_MEMORY_ROLLUP_FAILED", e.message, null)
        }
    }
}
