package cn.com.cyvera.bot.agent.runtime

/** A Codex agent reached over a remote bridge instead of in the terminal. */
data class CodexRemoteBridgeConfig(
    val enabled: Boolean,
    val bridgeUrl: String,
    val authToken: String,
    val cwd: String,
) {
    val isConfigured: Boolean
        get() = enabled && bridgeUrl.isNotBlank()
}
