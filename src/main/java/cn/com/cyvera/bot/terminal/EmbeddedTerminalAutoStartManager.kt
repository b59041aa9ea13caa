package cn.com.cyvera.bot.terminal

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Commands the user set to start in the terminal with the app, kept as a JSON list under "tasks" in the
 * "embedded_terminal_auto_start" preferences; each enabled one runs as a long-lived process.
 */
class EmbeddedTerminalAutoStartManager(val context: Context) {
    data class StoredAutoStartTask(
        val id: String,
        val name: String,
        val command: String,
        val workingDirectory: String?,
        val enabled: Boolean,
    )

    data class AutoStartTaskSnapshot(val task: StoredAutoStartTask, val running: Boolean) {
        fun toMap(): Map<String, Any?> = mapOf(
            "id" to task.id,
            "name" to task.name,
            "command" to task.command,
            "workingDirectory" to task.workingDirectory,
            "enabled" to task.enabled,
            "running" to running,
        )
    }

    private val preferences by lazy { androidx.work.WorkerLambda0(23, this).invoke() as android.content.SharedPreferences }
    private val processes = mutableMapOf<String, Process>()

    fun storedTasks(): List<StoredAutoStartTask> {
        val array = JSONArray(preferences.getString("tasks", null) ?: "[]")
        return (0 until array.length()).map { index ->
            val item: JSONObject = array.getJSONObject(index)
            StoredAutoStartTask(
                item.getString("id"),
                item.optString("name"),
                item.getString("command"),
                item.optString("workingDirectory").ifBlank { null },
                item.optBoolean("enabled", true),
            )
        }
    }

    fun snapshots(): List<AutoStartTaskSnapshot> =
        storedTasks().map { AutoStartTaskSnapshot(it, processes[it.id]?.isAlive == true) }

    /** Starts each enabled task that is not running yet. */
    suspend fun startEnabledTasks() {
        for (task in storedTasks().filter { it.enabled }) {
            if (processes[task.id]?.isAlive == true) continue
            processes[task.id] = EmbeddedTerminalRuntime.startServiceProcess(
                context,
                "auto-start-${task.id}",
                task.command,
                task.workingDirectory,
                emptyMap(),
            )
        }
    }
}
