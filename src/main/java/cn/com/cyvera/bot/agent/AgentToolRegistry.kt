package cn.com.cyvera.bot.agent

import cn.com.cyvera.baselib.llm.ChatCompletionTool

/**
 * The tools offered to the model, by name. The run loop's surface only: no tool is registered
 * until the tool catalog (the agent tools' issue) fills it.
 */
class AgentToolRegistry(val allToolsByName: Map<String, ChatCompletionTool> = emptyMap()) {
    data class RuntimeToolDescriptor(
        val name: String,
        val displayName: String,
        val toolType: String,
        val serverName: String? = null,
    )

    /** A tool's display name and type; a tool without a descriptor is shown under its own name. */
    fun runtimeDescriptor(name: String): RuntimeToolDescriptor = RuntimeToolDescriptor(name, name, name)
}
