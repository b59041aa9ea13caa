package cn.com.cyvera.bot.agent.runtime

// classId 0 runs the uninstall itself; any other value refreshes the agent after uninstalling.
internal class ManagedAgentUninstallerFunction(
    private val receiver: AgentRuntimeManager,
    private val classId: Int,
) :
    suspend (Any?, Any?, Any?) -> Any? {
    /**
     * Arguments are cast without checks, so a null or wrong type for this classId throws; p3's
     * type depends on classId.
     */
    override suspend operator fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (classId) {
            0 -> receiver.executeManagedAgentUninstall(p1 as AcpAgentProfile, p2 as String, p3 as Boolean)
            else -> receiver.refreshManagedAgentAfterUninstall(p1 as AcpAgentProfile, p2 as String, p3 as ManagedAgentUninstallReport)
        }
    }
}
