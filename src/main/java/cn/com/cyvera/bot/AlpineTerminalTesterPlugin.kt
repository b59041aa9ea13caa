package cn.com.cyvera.bot

import android.content.Context
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.plugin.OmniPluginHost

/** The plugin that tests Linux commands in the terminal's Alpine distribution. */
const val ALPINE_TERMINAL_LINUX_TESTER_PLUGIN_ID = "com.cyvera.alpine-terminal-linux-tester"

/**
 * Installs the tester plugin when the plugin catalog offers it and it is not installed yet; a failure
 * is logged, and the terminal starts without it.
 */
suspend fun ensureAlpineTerminalLinuxTesterPluginInstalled(context: Context) {
    runCatching {
        val host = OmniPluginHost.from(context)
        val record = host.list().firstOrNull { it.descriptor.id == ALPINE_TERMINAL_LINUX_TESTER_PLUGIN_ID }
        if (record == null) {
            OmniLog.i("AppStartup", "Alpine terminal tester plugin is not in the catalog")
        } else if (!record.installed) {
            host.install(ALPINE_TERMINAL_LINUX_TESTER_PLUGIN_ID)
        }
    }.onFailure { OmniLog.w("AppStartup", "Alpine terminal tester plugin not installed: ${it.message}", it) }
}
