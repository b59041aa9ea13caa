package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.baselib.util.OmniLog
import kotlinx.serialization.json.JsonObject

/**
 * Routes the agent's tool calls to their handlers. The run loop's surface only: a call of a tool
 * the registry does not hold gets the router's error result; the handlers come with the agent
 * tools' issue.
 */
class AgentToolRouter(private val registry: AgentToolRegistry) {
    suspend fun execute(call: AssistantToolCall, arguments: JsonObject, callback: AgentCallback): ToolExecutionResult {
        val name = call.function.name
        if (registry.allToolsByName[name] == null) {
            return ToolExecutionResult.Error(name, "Unknown tool: $name")
        }
        return ToolExecutionResult.Error(name, "Tool $name has no handler")
    }

    companion object {
        private const val TAG = "AgentToolRouter"

        /** Logs why a tool call's arguments were refused. */
        fun reportAgentDiagnosticMessage(message: String) {
            OmniLog.w(TAG, message)
        }
    }
}
