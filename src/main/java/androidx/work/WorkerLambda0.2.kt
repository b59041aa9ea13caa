package androidx.work

import android.app.NotificationManager
import androidx.navigation.`Navigator$$ExternalSyntheticLambda1`
import cn.com.cyvera.bot.plugin.official.OmniFlowManagementToolHandler
import cn.com.cyvera.bot.plugin.official.OmniLinkAgentEventBus
import cn.com.cyvera.bot.plugin.official.OmniLinkAgentProvider
import cn.com.cyvera.bot.plugin.official.OmniLinkAgentToolHandler
import cn.com.cyvera.bot.plugin.official.OmniVlmLiteProvider
import cn.com.cyvera.bot.task.runtime.TaskRuntimeService

/**
 * The cases of WorkerLambda0 whose classes are not in the build yet (the OmniLink and OmniFlow-management plugins, the task runtime
 * service); each joins WorkerLambda0.kt once its class is there.
 */
class WorkerLambda0(val classId: Int, val target: Any?) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId) {
            18 -> {
                OmniLinkAgentEventBus.listeners.remove(target as `Navigator$$ExternalSyntheticLambda1`)
                Unit
            }
            // appContext is asserted non-null, so running this before it is set throws
            // NullPointerException.
            19 -> OmniLinkAgentToolHandler((target as OmniLinkAgentProvider).appContext!!)
            20 -> OmniFlowManagementToolHandler((target as OmniVlmLiteProvider).appContext!!)
            // "notification" is the value of Context.NOTIFICATION_SERVICE.
            22 -> (target as TaskRuntimeService).getSystemService("notification") as NotificationManager
            else -> null
        }
    }
}
