package cn.com.cyvera.bot.plugin.official

import cn.com.cyvera.bot.omniflow.OmniFlowPluginRuntime
import cn.com.cyvera.bot.plugin.OmniPlugin

/**
 * OmniVLM Lite while it is active: OmniFlow's runtime is enabled (the agent's screen operations and
 * the OmniFlow tools channel run on it).
 */
class OmniVlmLitePlugin(private val provider: OmniVlmLiteProvider) : OmniPlugin {
    init {
        OmniFlowPluginRuntime.shared.enabled = true
    }

    override suspend fun close() {
        OmniFlowPluginRuntime.shared.enabled = false
    }
}
