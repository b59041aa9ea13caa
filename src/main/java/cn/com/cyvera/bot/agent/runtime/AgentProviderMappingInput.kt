/*
 * Gathers one agent's provider inputs and derives from them whether its provider is host managed.
 */
package cn.com.cyvera.bot.agent.runtime

import cn.com.cyvera.baselib.llm.ModelProviderProfile

data class AgentProviderMappingInput(
    val agentId: String,
    val provider: AgentProviderCredentials?,
    val model: String?,
    val harnessAdapter: AcpHarnessAdapter,
    val providerProfile: ModelProviderProfile?
) {
    /**
     * Either source suffices; a null provider or null profile counts as not host managed.
     */
    val usesHostManagedProvider: Boolean
        get() = provider?.isHostManaged == true ||
            providerProfile?.sourceType == "chatgpt_oauth"
}
