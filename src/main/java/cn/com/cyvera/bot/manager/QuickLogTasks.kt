package cn.com.cyvera.bot.manager

import cn.com.cyvera.bot.quicklog.QuickLogRecord
import cn.com.cyvera.bot.quicklog.QuickLogService
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The main channel's quick-log methods: addQuickLog, updateQuickLog, listQuickLogs, deleteQuickLog.

/**
 * The record or the exception goes to result on the main thread.
 */
internal suspend fun addQuickLog(manager: AssistsCoreManager, content: String, source: String, result: MethodResultWrapper) {
    try {
        val record = QuickLogService(manager.context).addLog(
            content = content,
            source = source
        )
        withContext(Dispatchers.Main) { result.addLogSucceeded(record) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { result.addLogFailed(e) }
    }
}

/**
 * Here content is the log id and source is the new text. state and typeTag are passed as null,
 * and immediate as false.
 */
internal suspend fun updateQuickLog(manager: AssistsCoreManager, content: String, source: String, result: MethodResultWrapper) {
    try {
        val record = QuickLogService(manager.context).updateLog(
            id = content,
            content = source,
            state = null,
            typeTag = null,
            immediate = false
        )
        withContext(Dispatchers.Main) { result.updateLogSucceeded(record) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { result.updateLogFailed(e) }
    }
}

/** Replies {"deleted": flag}; false when no log had this id. */
internal suspend fun deleteQuickLog(manager: AssistsCoreManager, id: String, result: MethodResultWrapper) {
    try {
        val deleted = QuickLogService(manager.context).deleteLog(id)
        withContext(Dispatchers.Main) { DeleteQuickLogCallback(result, deleted).sendDeletedMap() }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { result.error(null, "DELETE_QUICK_LOG_ERROR", e.message) }
    }
}

internal fun MethodResultWrapper.addLogSucceeded(record: QuickLogRecord) = AddQuickLogLambda(record, this, 0).invoke()

internal fun MethodResultWrapper.addLogFailed(e: Exception) = error(null, "ADD_QUICK_LOG_ERROR", e.message)

internal fun MethodResultWrapper.updateLogSucceeded(record: QuickLogRecord?) = AddQuickLogLambda(record, this, 1).invoke()

internal fun MethodResultWrapper.updateLogFailed(e: Exception) = reportUpdateQuickLogError(e, this)

internal class QuickLogsListing(
    private val manager: AssistsCoreManager,
    private val wrapper: com.mr.flutter.plugin.filepicker.MethodResultWrapper,
    private val limit: Int
) : suspend (CoroutineScope) -> Unit {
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
