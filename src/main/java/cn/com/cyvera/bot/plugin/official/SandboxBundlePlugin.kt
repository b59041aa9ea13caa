package cn.com.cyvera.bot.plugin.official

import cn.com.cyvera.bot.plugin.OmniPlugin
import cn.com.cyvera.bot.plugin.OmniPluginContribution
import cn.com.cyvera.bot.plugin.sandbox.SandboxBundleDefinition
import cn.com.cyvera.bot.plugin.sandbox.SandboxBundleToolHandler

/**
 * A packaged sandbox bundle while it is active: its tools, offered both to the model and as the
 * plugin's actions, run their commands on the bundle's own database.
 */
class SandboxBundlePlugin(private val provider: OmniVlmLiteProvider) : OmniPlugin {
    val handler: SandboxBundleToolHandler by lazy {
        val installer = provider.runtimeProvider as OmniFlowRuntimeInstaller
        SandboxBundleToolHandler(provider.appContext, bundle.tools, installer.spec.id, installer.directory, bundle.database?.schema)
    }

    private val bundle get() = provider.platform as SandboxBundleDefinition

    override fun contribute(): OmniPluginContribution = OmniPluginContribution(
        toolDefinitions = handler.definitions(),
        toolHandlers = listOf(handler),
        actionDefinitions = bundle.tools.map { OmniPluginContribution.ActionDefinition(it.name, it.displayName, it.description) },
        actionHandlers = listOf(handler),
    )
}
