/*
 * Records an uninstall result as a success flag, an error and what still remains afterwards.
 */
package cn.com.cyvera.bot.agent.runtime

data class ManagedAgentUninstallReport(
    val ok: Boolean,
    val managedFilesRemain: Boolean,
    val commandPresent: Boolean,
    val externalCommands: List<Any?>,
    val error: String?,
) {
    /**
     * True only when no managed files remain, the command is absent and no external commands are
     * listed; ok and error play no part.
     */
    val removed: Boolean
        get() = !managedFilesRemain && !commandPresent && externalCommands.isEmpty()
}
