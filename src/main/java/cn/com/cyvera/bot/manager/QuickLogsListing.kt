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

internal class QuickLogsListing(
    private val manager: AssistsCoreManager,
    private val wrapper: com.mr.flutter.plugin.filepicker.MethodResultWrapper,
    private val limit: Int
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        try {
            // limit goes to listLogs unclamped, unlike the other two listings.
            val quickLogService = cn.com.cyvera.bot.quicklog.QuickLogService(manager.context)
            val logs = quickLogService
                .listLogs(limit)
                .map { it.toMap() }
            // Both success and error replies are sent on the Main dispatcher, since Flutter method
            // results are answered on the platform thread.
            withContext(kotlinx.coroutines.Dispatchers.Main) {
                wrapper.success(logs)
            }
        } catch (e: Exception) {
            withContext(kotlinx.coroutines.Dispatchers.Main) {
                wrapper.error("ERROR", e.message, null)
            }
        }
    }
}
