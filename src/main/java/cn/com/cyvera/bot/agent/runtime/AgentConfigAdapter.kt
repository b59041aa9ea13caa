package cn.com.cyvera.bot.agent.runtime

import cn.com.cyvera.baselib.llm.ProviderModelOption

/** How the app hands an agent's engine the shared provider: its environment and the config files written before launch. */
interface AgentConfigAdapter {
    fun map(input: AgentProviderMappingInput): AgentProviderMapping

    fun launchConfigWrites(
        input: AgentProviderMappingInput,
        mapping: AgentProviderMapping,
        runtimeModelOptions: List<ProviderModelOption>,
        runtimeModelCatalogRevision: String,
    ): List<AgentConfigWrite>
}

/** How an agent's provider is authenticated: its own API key, or credentials the app manages (an account token). */
enum class AgentProviderAuthentication {
    API_KEY,
    HOST_MANAGED,
}

/** How a managed agent's installation is removed (the strategy the uninstall script applies). */
data class ManagedAgentUninstallStrategy(val id: String)

/** A managed agent is being prepared (installed) while another asks to be. */
class ManagedAcpPreparationInProgressException(message: String) : IllegalStateException(message)
