/*
 * Turns a list of log or task-snapshot objects into a Flutter method channel reply, picking the
 * conversion by the integer id fixed at construction. The class is itself a suspending function of
 * a coroutine scope, so the caller runs it inside a coroutine. It ignores that scope and replies
 * exactly once through the stored result.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.llm.AiRequestLogEntry
import cn.com.cyvera.baselib.util.RuntimeLogEntry
import cn.com.cyvera.bot.terminal.EmbeddedTerminalAutoStartManager
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

/**
 * 查询运行日志
 */
class ListRuntimeLogsLambda(
    private val result: MethodChannel.Result,
    private val logs: List<*>,
    private val id: Int
) : suspend (CoroutineScope) -> Unit {
    // 0: runtime log entries, 5: AI request log entries, others: auto-start task snapshots;
    // 1 to 4 hand the list over unchanged.
    override suspend fun invoke(scope: CoroutineScope) {
        when (id) {
            0 -> {
                // Each element is cast to RuntimeLogEntry, so one element of another type throws
                // ClassCastException and no reply is sent.
                val payload = logs.map { (it as RuntimeLogEntry).toMap() }
                result.success(payload)
            }

            1 -> {
                // These lists go to the channel as-is, so their elements must already be values
                // the channel codec can encode.
                result.success(logs)
            }

            2 -> {
                result.success(logs)
            }

            3 -> {
                result.success(logs)
            }

            4 -> {
                result.success(logs)
            }

            5 -> {
                val payload = logs.map { (it as AiRequestLogEntry).toMap() }
                result.success(payload)
            }

            else -> {
                val payload = logs.map { (it as EmbeddedTerminalAutoStartManager.AutoStartTaskSnapshot).toMap() }
                // Only this branch wraps its list, under the key "tasks"; the others reply with a
                // bare list.
                result.success(mapOf("tasks" to payload))
            }
        }
    }
}
