package cn.com.cyvera.bot.plugin.official

import android.content.Context
import cn.com.cyvera.bot.omniflow.OmniFlowAppPlatform

/** Installs, updates and removes OmniFlow's Python runtime for the platform that starts it. */
class OmniFlowRuntimeProvider {
    fun install(context: Context, platform: OmniFlowAppPlatform) {
        platform.installer.resolvePackaged(false)
        platform.installer.setEnabled(true)
    }

    fun update(context: Context, platform: OmniFlowAppPlatform) {
        platform.installer.resolvePackaged(true)
    }

    fun reclaim(context: Context, platform: OmniFlowAppPlatform) = platform.installer.reclaim()
}
