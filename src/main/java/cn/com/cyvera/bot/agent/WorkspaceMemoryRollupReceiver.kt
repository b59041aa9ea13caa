/*
 * Runs the workspace memory rollup on a background coroutine when its broadcast arrives, keeping
 * the broadcast open meanwhile.
 */
package cn.com.cyvera.bot.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WorkspaceMemoryRollupReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action.orEmpty()
        // Any other action returns here, before a pending result is opened.
        if (action != "cn.com.cyvera.bot.agent.ACTION_WORKSPACE_MEMORY_ROLLUP") return
        // goAsync lets the broadcast outlive onReceive returning; the scheduler receives this
        // pending result with the context.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            WorkspaceScheduleScheduler.rollupWorkspaceMemory(
                context = context,
                pendingResult = pendingResult
            )
        }
    }
}
