/*
 * Describes an agent runtime as an immutable data class holding its discovery command, managed
 * adapter install, health and uninstall settings, harness adapter and declared capabilities;
 * equality and hashing cover every constructor field.
 */
package cn.com.cyvera.bot.agent.runtime

data class AcpOfficialRuntime(
    val discoveryCommand: String,
    val managedAdapterPackage: String?,
    val managedAdapterPackages: List<String>,
    val managedAdapterHealthCommand: String?,
    val validateBeforeConfigWrite: Boolean,
    val harnessAdapter: AcpHarnessAdapter,
    val usesSharedProvider: Boolean,
    val terminalPackageId: String?,
    val managedInstallScriptPath: String?,
    val managedInstallCommand: String?,
    val managedUninstallStrategy: ManagedAgentUninstallStrategy?,
    val preparationRevision: String?,
    val embedded: Boolean,
    val declaredCapabilities: Map<String, Any?>
)
