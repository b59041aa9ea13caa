package cn.com.cyvera.bot.agent.tool.handlers

import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.bot.agent.AgentCallback
import cn.com.cyvera.bot.agent.AgentToolRegistry
import cn.com.cyvera.bot.agent.DefaultAgentExecutionEnvironment
import cn.com.cyvera.bot.agent.LiveAgentBrowserSessionManager
import cn.com.cyvera.bot.agent.NoOpAgentToolExecutionHandle
import kotlinx.serialization.json.JsonObject

/** browser_use: the action runs in the live browser session of the run's workspace. */
class BrowserUseToolHandler : ToolHandler {
    override val toolNames: Set<String> = setOf("browser_use")

    override suspend fun execute(
        toolCall: AssistantToolCall,
        arguments: JsonObject,
        descriptor: AgentToolRegistry.RuntimeToolDescriptor,
        environment: DefaultAgentExecutionEnvironment,
        scopedToolCall: AgentCallback,
        toolHandle: NoOpAgentToolExecutionHandle,
    ): Any = LiveAgentBrowserSessionManager.executeTool(environment.context, environment.workspaceDescriptor, arguments)
}
