/*
 * Reports whether rollup is enabled, plus the nullable time and summary of its last run.
 */
package cn.com.cyvera.bot.agent

data class WorkspaceMemoryRollupStatus(
    val enabled: Boolean,
    val lastRunAtMillis: Long?,
    val lastRunSummary: String?
)
