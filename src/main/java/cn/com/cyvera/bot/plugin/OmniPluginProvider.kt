/*
 * Describes and creates plugins; update defaults to install, which does nothing.
 */
package cn.com.cyvera.bot.plugin

interface OmniPluginProvider {
    val descriptor: OmniPluginDescriptor
    fun create(): OmniPlugin

    suspend fun install() = Unit
    suspend fun uninstall() = Unit
    suspend fun update() = install()
}
