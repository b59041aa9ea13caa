/*
 * Bundles an agent profile with a nullable uninstall report, error text and failure kind.
 */
package cn.com.cyvera.bot.agent.runtime

data class ManagedAgentUninstallOutcome(
    val profile: AcpAgentProfile,
    val report: ManagedAgentUninstallReport?,
    val error: String?,
    val failureKind: String?,
)
