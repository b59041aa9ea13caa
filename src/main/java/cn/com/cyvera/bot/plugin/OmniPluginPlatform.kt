package cn.com.cyvera.bot.plugin

internal class OmniPluginPlatform {
    /**
     * Pairs a created plugin with the contribution it provides.
     */
    data class ActivePlugin(
        val plugin: OmniPlugin,
        val contribution: OmniPluginContribution,
    )
}
