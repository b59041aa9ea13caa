package cn.com.cyvera.bot.plugin

/**
 * A plugin while it is active: what it adds to the agent's sessions and to the host's actions, and
 * its cleanup when it is replaced or disabled.
 */
interface OmniPlugin {
    fun contribute(): OmniPluginContribution = OmniPluginContribution()

    suspend fun close() = Unit
}
