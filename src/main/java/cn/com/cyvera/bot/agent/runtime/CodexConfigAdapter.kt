package cn.com.cyvera.bot.agent.runtime

import cn.com.cyvera.baselib.llm.ProviderModelOption

/**
 * Codex's provider settings: /root/.codex/config.toml names the shared provider and model (custom
 * headers travel as environment variables the config names), and auth.json holds the API key.
 */
internal object CodexConfigAdapter : AgentConfigAdapter {
    override fun map(input: AgentProviderMappingInput): AgentProviderMapping {
        val credentials = input.provider ?: return AgentProviderMapping()
        val headerVariables = credentials.customHeaders.entries.withIndex().associate { (index, entry) ->
            entry.key.toString() to "OMNIBOT_CODEX_HEADER_$index"
        }
        val environment = linkedMapOf<String, String>()
        credentials.customHeaders.entries.withIndex().forEach { (index, entry) ->
            environment["OMNIBOT_CODEX_HEADER_$index"] = entry.value.toString()
        }
        // Host-managed credentials reach Codex through the environment rather than auth.json.
        if (credentials.isHostManaged) environment["OPENAI_API_KEY"] = credentials.apiKey
        return AgentProviderMapping(
            environment = environment,
            codexModel = input.model,
            codexWireApi = credentials.wireApi,
            codexBaseUrl = normalizeOpenCodeBaseUrl(credentials.baseUrl),
            launchConfigPath = "/root/.codex/config.toml",
            codexEnvHttpHeaders = headerVariables,
        )
    }

    override fun launchConfigWrites(
        input: AgentProviderMappingInput,
        mapping: AgentProviderMapping,
        runtimeModelOptions: List<ProviderModelOption>,
        runtimeModelCatalogRevision: String,
    ): List<AgentConfigWrite> {
        val credentials = input.provider ?: return emptyList()
        val model = mapping.codexModel ?: return emptyList()
        val headers = mapping.codexEnvHttpHeaders.entries.associate { it.key.toString() to it.value.toString() }
        val writes = mutableListOf(
            AgentConfigWrite(
                "/root/.codex/config.toml",
                buildCodexConfigToml(mapping.codexBaseUrl.orEmpty(), model, mapping.codexWireApi.orEmpty(), headers, credentials.authentication),
                "codex-config-write",
            ),
        )
        if (!credentials.isHostManaged) {
            writes += AgentConfigWrite("/root/.codex/auth.json", buildCodexAuthJson(credentials.apiKey), "codex-auth-write")
        }
        return writes
    }
}
