package com.rk.terminal.ui.screens.terminal

import android.content.Context
import com.ai.assistance.operit.terminal.TerminalManager
import com.rk.terminal.runtime.TerminalDistribution
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient

object MkSession {
    /**
     * A session running a login shell in /root of the distribution the working mode names, with env on top
     * of the terminal's environment. As with every Termux session, the shell starts when the session is
     * first sized.
     */
    fun createSession(
        context: Context,
        sessionId: String,
        workingMode: Int,
        env: Map<String, String>,
        client: TerminalSessionClient?,
    ): TerminalSession {
        val distribution = TerminalDistribution.supported.firstOrNull { it.workingMode == workingMode }
            ?: TerminalDistribution.selected()
        val manager = TerminalManager.getInstance(context)
        val argv = manager.launchArguments(distribution, listOf("/bin/sh", "-l"))
        val environment = manager.environment(env).map { (key, value) -> "$key=$value" }.toTypedArray()
        return TerminalSession(argv.first(), context.cacheDir.absolutePath, argv.drop(1).toTypedArray(), environment, 2000, client)
            .also { it.mSessionName = sessionId }
    }
}
