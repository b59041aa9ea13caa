package cn.com.cyvera.bot.agent.runtime

import android.content.Context

/**
 * The store of the Codex remote bridge's settings, of the given schema version. The plugin platform
 * is handed it; its reads and writes come with the Codex bridge (the other agent runtimes).
 */
class CodexRemoteBridgeConfigStore(val context: Context, val schemaVersion: Int)
