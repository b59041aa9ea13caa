/*
 * Acts as one callback whose branch is picked by classId: one builds a two-language summary string
 * from a map, the others cast the argument to a task id and launch the matching manager handler on
 * the main dispatcher from manager.mainJob.
 */
package cn.com.cyvera.bot.manager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// classId 0 describes a shared item, 1 reports a cancelled scheduled task, others an execute-now request
class AssistsCoreManagerCallbackHandler(
    private val manager: AssistsCoreManager,
    private val classId: Int
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? = when (classId) {
        0 -> {
            val taskInfo = arg as Map<String, Any?>
            // Each field is trimmed, and a missing or blank value falls back to the pair passed to
            // manager.t; a title of "  " takes the untitled pair.
            val title = (taskInfo["title"]?.toString()?.trim().orEmpty())
                .ifEmpty { manager.t("无标题", "Untitled") }
            val description = (taskInfo["description"]?.toString()?.trim().orEmpty())
                .ifEmpty { manager.t("无描述", "No description") }
            val appName = (taskInfo["appName"]?.toString()?.trim().orEmpty())
                .ifEmpty { manager.t("未知来源", "Unknown source") }
            manager.t(
                "标题: $title, 描述: $description, 来源应用: $appName",
                "Title: $title, Description: $description, Source App: $appName"
            )
        }

        1 -> {
            val taskId = arg as String
            manager.mainJob.launch(Dispatchers.Main) { manager.onScheduledTaskCancelled(taskId) }
            // Unit is returned right after launching, so the caller never waits for the
            // cancellation handler to run.
            Unit
        }

        else -> {
            val taskId = arg as String
            manager.mainJob.launch(Dispatchers.Main) { manager.onScheduledTaskExecuteNow(taskId) }
            Unit
        }
    }
}
