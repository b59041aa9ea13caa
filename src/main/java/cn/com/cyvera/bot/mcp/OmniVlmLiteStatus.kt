package cn.com.cyvera.bot.mcp

import cn.com.cyvera.bot.mcp.AndroidDeviceMcpServer.DefaultPluginStatus
import cn.com.cyvera.bot.plugin.OmniPluginHost

// Moved from com/agentclientprotocol/agent/AgentSetHandlersBlock.kt; OmniFlow's readiness check reads it.
suspend fun findVlmLiteStatus(host: OmniPluginHost): DefaultPluginStatus? {
    // Returns null when no listed plugin has this id. If several share it, the first one
    // listed is used.
    val state = host.list().firstOrNull { it.descriptor.id == "com.cyvera.omni-vlm-lite" }
    return if (state != null) DefaultPluginStatus(state.installed, state.enabled) else null
}
