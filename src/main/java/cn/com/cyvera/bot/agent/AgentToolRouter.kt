package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.util.OmniLog

/** Routes the agent's tool calls to their handlers. */
internal class AgentToolRouter {
    companion object {
        private const val TAG = "AgentToolRouter"

        /** Logs why a tool call's arguments were refused. */
        fun reportAgentDiagnosticMessage(message: String) {
            OmniLog.w(TAG, message)
        }
    }
}
