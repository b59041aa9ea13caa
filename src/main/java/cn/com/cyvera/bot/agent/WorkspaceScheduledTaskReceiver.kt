/*
 * Turns a scheduled-task trigger broadcast into a background run of that task. The action and a
 * non-blank taskId extra are checked first. Then the broadcast is held open with goAsync, and the
 * work goes to the scheduler on Dispatchers.Default.
 */
package cn.com.cyvera.bot.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WorkspaceScheduledTaskReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action.orEmpty()
        if (action != "cn.com.cyvera.bot.agent.ACTION_WORKSPACE_SCHEDULED_TASK_TRIGGER") return
        // The extra is trimmed, so an id of only spaces counts the same as a missing one.
        val taskId = intent?.getStringExtra("taskId")?.trim().orEmpty()
        if (taskId.isEmpty()) return
        // This is reached only after both checks pass, so ignored broadcasts never open a pending
        // result.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            TaskScheduleScheduler.triggerScheduledTask(
                context = context,
                taskId = taskId,
                pendingResult = pendingResult
            )
        }
    }
}
