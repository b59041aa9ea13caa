package cn.com.cyvera.bot.agent.runtime

import android.content.Context
import com.ai.assistance.operit.terminal.TerminalManager
import com.rk.terminal.runtime.TerminalDistribution

/** A managed agent's state as the agents screen shows it: missing, offline, unchecked, … */
data class AcpAgentHealth(
    val status: String,
    val installed: Boolean?,
    val error: String?,
    val checkedAt: Long,
) {
    fun toMap(): Map<String, Any?> = linkedMapOf("status" to status, "installed" to installed, "error" to error, "checkedAt" to checkedAt)
}

/**
 * Runs the app's uninstall script (asset acp/uninstall-agent.cjs) with node in the distribution's
 * terminal for the strategy, and reads its report.
 */
internal suspend fun runManagedAgentUninstall(
    context: Context,
    distribution: TerminalDistribution.Spec,
    strategy: ManagedAgentUninstallStrategy,
    probe: Boolean,
    script: String = context.assets.open("acp/uninstall-agent.cjs").bufferedReader().use { it.readText() },
): ManagedAgentUninstallReport {
    val result = TerminalManager.getInstance(context).executeHiddenCommand(
        managedAgentUninstallCommand(script, strategy, probe),
        "acp-agent-uninstall-${distribution.id}",
        120_000L,
        distribution,
    )
    check(result.isOk) { result.error }
    return parseManagedAgentUninstallReport(result.output)
}
