package cn.com.cyvera.bot.agent.tool.handlers

import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.bot.agent.AgentCallback
import cn.com.cyvera.bot.agent.AgentToolRegistry.RuntimeToolDescriptor
import cn.com.cyvera.bot.agent.DefaultAgentExecutionEnvironment
import cn.com.cyvera.bot.agent.NoOpAgentToolExecutionHandle
import kotlinx.serialization.json.JsonObject

/**
 * Interface that all tool handlers must implement.
 * Each handler manages a specific set of tool names and handles their execution.
 */
interface ToolHandler {
    /**
     * Returns the set of tool names this handler is responsible for.
     */
    val toolNames: Set<String>

    /**
     * Executes a tool call and returns the result.
     * 
     * @param toolCall The assistant tool call containing the tool name and ID
     * @param arguments Parsed JSON arguments from the tool call
     * @param descriptor Runtime descriptor containing resolved tool metadata
     * @param environment Execution environment with workspace and task context
     * @param scopedToolCall Callback scoped to this tool call
     * @param toolHandle Handle of the running tool execution
     * @return The result of the tool execution
     */
    suspend fun execute(
        toolCall: AssistantToolCall,
        arguments: JsonObject,
        descriptor: RuntimeToolDescriptor,
        environment: DefaultAgentExecutionEnvironment,
        scopedToolCall: AgentCallback,
        toolHandle: NoOpAgentToolExecutionHandle,
    ): Any?

    /**
     * Optional cleanup method called when the handler is being disposed.
     * Override to release any resources held by the handler.
     */
    suspend fun dispose() {}
}
