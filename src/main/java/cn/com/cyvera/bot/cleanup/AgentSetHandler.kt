package cn.com.cyvera.bot.cleanup

import cn.com.cyvera.bot.App
import cn.com.cyvera.bot.agent.runtime.ManagedAgentUninstallReport
import cn.com.cyvera.bot.agent.runtime.ManagedAgentUninstallStrategy
import cn.com.cyvera.bot.agent.runtime.runManagedAgentUninstall
import com.rk.terminal.runtime.TerminalDistribution

/** Removes the retired DeepSeek harness (its packages and commands) from a distribution's terminal. */
internal class AgentSetHandler {
    suspend fun uninstall(spec: TerminalDistribution.Spec, script: String): ManagedAgentUninstallReport =
        runManagedAgentUninstall(App.getInstance(), spec, ManagedAgentUninstallStrategy(RETIRED_STRATEGY), false, script)

    companion object {
        /** The uninstall script's strategy for the retired harness; its results are kept under this prefix. */
        const val RETIRED_STRATEGY = "deepseek_v1"
    }
}
