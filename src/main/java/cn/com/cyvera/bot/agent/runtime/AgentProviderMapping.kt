/*
 * Carries provider settings as plain values: environment entries, codex and openCode model and URL
 * settings, launch config, headers and model catalog details, each defaulting to empty or null.
 */
package cn.com.cyvera.bot.agent.runtime

data class AgentProviderMapping(
    val environment: Map<*, *> = emptyMap<Any?, Any?>(),
    val codexModel: String? = null,
    val codexWireApi: String? = null,
    val codexBaseUrl: String? = null,
    val openCodeModel: String? = null,
    val openCodeBaseUrl: String? = null,
    val launchConfigPath: String? = null,
    val launchConfigExecutorKey: String? = null,
    val codexEnvHttpHeaders: Map<*, *> = emptyMap<Any?, Any?>(),
    val modelCatalogPath: String? = null,
    val modelCatalogRevision: String? = null
)
