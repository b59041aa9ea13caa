package cn.com.cyvera.bot.agent

/** A model endpoint a run uses instead of the scene's route: the provider profile, its model and how to reach it. */
data class AgentModelOverride @JvmOverloads constructor(
    @JvmField val providerProfileId: String,
    @JvmField val providerProfileName: String?,
    @JvmField val modelId: String,
    @JvmField val apiBase: String,
    @JvmField val apiKey: String,
    @JvmField val customHeaders: Map<String, String>,
    @JvmField val protocolType: String?,
    @JvmField val wireApi: String?,
    @JvmField val contextLimit: Int?,
    @JvmField val providerSourceType: String?,
    @JvmField val oauthProfileId: String? = null,
)
