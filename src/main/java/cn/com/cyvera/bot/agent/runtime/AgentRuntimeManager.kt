package cn.com.cyvera.bot.agent.runtime

import android.content.Context
import cn.com.cyvera.bot.agent.WorkspaceScheduledTaskScheduler

class AgentRuntimeManager(
    private val context: Context,
) {
    data class AcpRequestIdentity(
        val agentId: String,
        val conversationId: Long?,
        val explicitSessionMatchesConversation: Boolean,
    )

    data class AgentRuntimeProbe(
        val ready: Boolean,
        val version: String?,
        val error: String?,
        val details: Map<String, Any?> = emptyMap(),
    )

    data class LocalProbeCache(
        val profileFingerprint: String,
        val checkedAtMs: Long,
        val probe: AgentRuntimeProbe,
    )

    /**
     * Collaborators get the application context, not the caller's, so they do not keep an Activity
     * alive.
     */
    private val appContext = context.applicationContext
    private val bindingRepository = AgentRuntimeBindingRepository(appContext)
    private val acpAgentProfileStore = AcpAgentProfileStore()

    /**
     * Built on first access rather than with the manager, then reused for every later call.
     */
    private val naCloudRuntime by lazy {
        NaCloudRuntime(
            context = appContext!!,
            scope = scope,
            bindingRepository = bindingRepository,
            acpAgentProfileStore = acpAgentProfileStore,
            emitEvent = ::emitEvent
        )
    }

    /**
     * Also created lazily, only when first accessed.
     */
    private val workspaceScheduledTaskScheduler by lazy {
        WorkspaceScheduledTaskScheduler(appContext!!)
    }
}
