/*
 * Gets the plugin host for the app and calls list() on it, logging any Throwable as an error
 * rather than rethrowing it.
 */
package cn.com.cyvera.bot

import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.plugin.OmniPluginHost

internal suspend fun initOfficialPlugins(app: App) {
    try {
        val host = OmniPluginHost.from(app)
        host.list()
    } catch (e: Throwable) {
        OmniLog.e("AppStartup", "Official plugin initialization failed: ${e.message}")
    }
}
