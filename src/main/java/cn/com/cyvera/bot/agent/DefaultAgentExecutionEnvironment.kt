package cn.com.cyvera.bot.agent

import android.content.Context
import cn.com.cyvera.bot.agent.runtime.XiaowanAgentSessionPromptResult

/**
 * What a tool call runs in: the app, the agent's workspace, the run (agentRunId, one per turn), the
 * conversation and ACP session it belongs to, and the session's permission prompt (absent when no
 * user can be asked, e.g. a scheduled run).
 */
class DefaultAgentExecutionEnvironment(
    val context: Context,
    val workspaceDescriptor: AgentWorkspaceDescriptor,
    val agentRunId: String,
    val conversationId: Long?,
    val acpSessionId: String?,
    val promptSession: XiaowanAgentSessionPromptResult?,
) {
    /** Asks the user to allow a tool's action: (toolCallId, title, details) → allowed. */
    fun interface PermissionRequester {
        suspend fun requestPermission(toolCallId: String, title: String, details: String): Boolean
    }

    val permissionRequester: PermissionRequester? =
        promptSession?.let { session -> PermissionRequester { _, title, details -> session.requestPermission(title, "", details) } }
}
