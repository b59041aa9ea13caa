package cn.com.cyvera.bot.agent.tool.handlers

import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.bot.agent.AgentCallback
import cn.com.cyvera.bot.agent.AgentToolRegistry.RuntimeToolDescriptor
import cn.com.cyvera.bot.agent.DefaultAgentExecutionEnvironment
import cn.com.cyvera.bot.agent.NoOpAgentToolExecutionHandle
import cn.com.cyvera.bot.agent.ToolExecutionResult
import cn.com.cyvera.bot.mcp.RemoteMcpClient
import cn.com.cyvera.bot.plugin.OmniPluginSession
import kotlinx.serialization.json.JsonObject

/**
 * The tools from outside the agent's own handlers: the plugins' tools of the run's plugin session
 * (OmniPluginHost.openSession) and the remote MCP servers' tools mcp.<serverId>.<toolName>
 * (RemoteMcpClient), each run by its owner.
 */
class PluginToolHandler(
    private val session: OmniPluginSession?,
    private val remoteMcp: RemoteMcpClient,
    remoteToolNames: Set<String>,
) : ToolHandler {
    override val toolNames: Set<String> =
        session?.toolHandlers.orEmpty().flatMapTo(HashSet()) { it.toolNames } + remoteToolNames

    override suspend fun execute(
        toolCall: AssistantToolCall,
        arguments: JsonObject,
        descriptor: RuntimeToolDescriptor,
        environment: DefaultAgentExecutionEnvironment,
        scopedToolCall: AgentCallback,
        toolHandle: NoOpAgentToolExecutionHandle,
    ): Any? {
        val name = toolCall.function.name
        val plugin = session?.toolHandlers?.firstOrNull { name in it.toolNames }
            ?: return remoteMcp.callTool(name, arguments)
        val result = plugin.execute(name, arguments).toString()
        return ToolExecutionResult.ContextResult(name, descriptor.displayName, result, result)
    }

    override suspend fun dispose() {
        session?.closeSuspending()
        remoteMcp.close()
    }
}
