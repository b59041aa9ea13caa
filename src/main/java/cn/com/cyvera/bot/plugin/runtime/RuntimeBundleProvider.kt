package cn.com.cyvera.bot.plugin.runtime

import cn.com.cyvera.bot.plugin.OmniPlugin
import cn.com.cyvera.bot.plugin.OmniPluginDescriptor
import cn.com.cyvera.bot.plugin.OmniPluginProvider

/** The provider of a catalog's runtime bundle, run by the adapter its definition names. */
class RuntimeBundleProvider(
    val definition: RuntimeBundleDefinition,
    private val adapter: RuntimeBundleAdapter,
) : OmniPluginProvider {
    override val descriptor: OmniPluginDescriptor get() = definition.descriptor

    override fun create(): OmniPlugin = adapter.open()

    override suspend fun install() = adapter.prepare(RuntimeBundlePrepareMode.INSTALL)

    override suspend fun update() = adapter.prepare(RuntimeBundlePrepareMode.UPDATE)

    override suspend fun uninstall() = adapter.remove()
}
