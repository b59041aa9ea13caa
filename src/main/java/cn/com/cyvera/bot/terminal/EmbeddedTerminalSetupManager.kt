package cn.com.cyvera.bot.terminal

import android.content.Context
import com.ai.assistance.operit.terminal.TerminalManager
import com.ai.assistance.operit.terminal.setup.EnvironmentSetupLogic
import com.ai.assistance.operit.terminal.setup.SourceManager
import kotlinx.coroutines.sync.Mutex

/** Installs development tools (nodejs, python, git, …) into the terminal and checks which are there. */
class EmbeddedTerminalSetupManager(val context: Context) {
    /** How an install ended: its message for the user and the command output. */
    data class InstallResult(val success: Boolean, val message: String, val log: String)

    /** The install session shown to the user: whether it runs, its message, packages, state and session. */
    data class InstallSessionSnapshot(
        val running: Boolean = false,
        val message: String = "",
        val packages: List<String> = emptyList(),
        val state: Int = 0,
        val sessionId: String? = null,
    )

    val sourceManager = SourceManager(context)
    val installSessionMutex = Mutex()

    @Volatile
    var installSessionSnapshot = InstallSessionSnapshot()

    /** Each component mapped to whether its command is found; null for all when the check could not run. */
    suspend fun getPackageInstallStatus(names: List<String>): Map<String, Boolean?> = withLocalTerminalManager { manager ->
        val result = manager.executeHiddenCommand(
            EnvironmentSetupLogic.buildValidationCommands(names).joinToString("\n"),
            "embedded-terminal-setup-status",
            30_000L,
        )
        val found = Regex("__OMNI_PKG__:(.+)=([01])").findAll(result.output).associate { it.groupValues[1] to (it.groupValues[2] == "1") }
        names.associateWith { if (result.isOk) found[it] else null }
    }

    suspend fun <T> withLocalTerminalManager(block: suspend (TerminalManager) -> T): T =
        block(TerminalManager.getInstance(context))

    /** Says which components are still missing after an install, with the diagnostics gathered for them. */
    fun buildInstallValidationFailureMessage(missing: List<String>, extraOutput: String): String =
        "安装后仍未检测到：" + missing.joinToString(", ") + if (extraOutput.isBlank()) "" else "\n$extraOutput"
}
