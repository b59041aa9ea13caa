package cn.com.cyvera.bot.plugin.runtime

import cn.com.cyvera.bot.plugin.OmniPlugin

/** Runs one kind of runtime bundle: installs or updates its runtime, opens its plugin, removes it. */
interface RuntimeBundleAdapter {
    fun open(): OmniPlugin

    suspend fun prepare(mode: RuntimeBundlePrepareMode)

    suspend fun remove()
}
