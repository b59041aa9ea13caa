package cn.com.cyvera.bot.terminal

import android.content.Context
import cn.com.cyvera.bot.agent.runtime.readNodeDiagnostics
import com.ai.assistance.operit.terminal.TerminalManager
import com.ai.assistance.operit.terminal.provider.type.HiddenExecResult
import com.ai.assistance.operit.terminal.setup.EnvironmentSetupLogic
import com.ai.assistance.operit.terminal.setup.SourceManager
import com.agentclientprotocol.client.MultiStateSuspendLambda
import com.rk.terminal.runtime.TerminalDistribution
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Installs development tools (nodejs, python, git, …) into the terminal and checks which are there. */
class EmbeddedTerminalSetupManager(val context: Context) {
    // The install bodies moved here from a shrinker holder name this manager so.
    private val manager get() = this

    /** How an install ended: its message for the user and the command output. */
    data class InstallResult(val success: Boolean, val message: String, val log: String)

    /**
     * The install session shown to the user: whether the install succeeded, its message, packages,
     * state (0 none or running, 1 ended), whether its terminal session runs, and that session's id.
     */
    data class InstallSessionSnapshot(
        val success: Boolean = false,
        val message: String = "",
        val packages: List<String> = emptyList(),
        val state: Int = 0,
        val running: Boolean = false,
        val sessionId: String? = null,
    ) {
        fun toMap(): Map<String, Any?> =
            mapOf("success" to success, "message" to message, "packages" to packages, "state" to state, "running" to running, "sessionId" to sessionId)
    }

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

    suspend fun installPackages(
        names: List<String>,
        onStatus: suspend (String, String) -> Unit,
    ): InstallResult {
        // Names are trimmed, blanks dropped and duplicates removed in first-seen order, so ["
        // nodejs ", "nodejs", ""] becomes ["nodejs"].
        val requested = names.map { it.trim() }.filter { it.isNotEmpty() }.toSet().toList()
        if (requested.isEmpty()) {
            return InstallResult(false, "请选择至少一个需要安装的组件。", "")
        }
        try {
            onStatus("status", "正在检查所选开发工具")
            val statusMap = manager.getPackageInstallStatus(requested)
            // A name with no entry or a null status counts as missing, not only one reported
            // false.
            val missing = requested.filter { statusMap[it] != true }
            if (missing.isEmpty()) {
                onStatus("status", "所选开发工具已就绪")
                return InstallResult(true, "所选组件均已安装。", "")
            }
            val commands = EnvironmentSetupLogic.buildInstallCommands(missing, manager.sourceManager, manager.context)
            if (commands.isEmpty()) {
                return InstallResult(false, "未生成任何安装命令，请检查所选组件。", "")
            }
            onStatus("status", "正在安装所选开发工具：" + missing.joinToString(", "))
            // Validation commands follow the install commands, so both run in the same terminal
            // call and share one output buffer.
            val path = commands.plus(EnvironmentSetupLogic.buildValidationCommands(missing))
            val builder = StringBuilder()
            val result = manager.withLocalTerminalManager(MultiStateSuspendLambda(11, path, builder, onStatus, null)) as HiddenExecResult
            // Either a failed result or a non-zero exit code counts as failure.
            if (!result.isOk() || result.exitCode != 0) {
                // Prefer the command output, then the raw preview, then the error text
                var detail = result.output.trim()
                if (detail.isBlank()) {
                    detail = result.rawOutputPreview.trim()
                }
                if (detail.isBlank()) {
                    detail = result.error.trim()
                }
                return InstallResult(
                    false,
                    if (!detail.isBlank()) "环境配置失败：" + detail else "环境配置失败，请稍后重试。",
                    builder.toString().trim()
                )
            }
            onStatus("status", "正在验证所选开发工具")
            // Only the packages that were installed are checked again; those already present were
            // confirmed above.
            val verifiedMap = manager.getPackageInstallStatus(missing)
            val stillMissing = missing.filter { verifiedMap[it] != true }
            if (stillMissing.isNotEmpty()) {
                // Extra terminal output for the failure message, only gathered when nodejs is still missing
                val extraOutput = if (!stillMissing.contains("nodejs")) {
                    ""
                } else {
                    manager.withLocalTerminalManager { it.readNodeDiagnostics() }
                }
                return InstallResult(
                    false,
                    manager.buildInstallValidationFailureMessage(stillMissing, extraOutput as String),
                    builder.toString().trim()
                )
            }
            onStatus("status", "开发环境配置完成")
            return InstallResult(true, "环境配置完成：" + missing.joinToString(", "), builder.toString().trim())
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine stops, instead of being turned
            // into a failed InstallResult.
            throw e
        } catch (e: Exception) {
            onStatus("error", e.message ?: "环境配置失败，请稍后重试。")
            return InstallResult(false, e.message ?: "环境配置失败，请稍后重试。", "")
        }
    }

    suspend fun installSessionSnapshotOf(
        scope: CoroutineScope,
        names: List<String>,
    ): InstallSessionSnapshot {
        val requested = names.map { it.trim() }.filter { it.isNotEmpty() }.toSet().toList()
        if (requested.isEmpty()) {
            val empty = InstallSessionSnapshot(false, "请选择至少一个需要安装的组件。", emptyList(), 1)
            // A running install session keeps its snapshot, so its outcome is still recorded.
            manager.installSessionMutex.withLock {
                val current = manager.installSessionSnapshot
                if (!current.running || current.sessionId.isNullOrBlank()) {
                    manager.installSessionSnapshot = empty
                }
            }
            return empty
        }
        // The lock is held from the status check until the session is started, so two callers
        // cannot both start an install; the finally block releases it on every return.
        manager.installSessionMutex.lock()
        try {
            val snapshot = manager.installSessionSnapshot
            // An install session that is already running is returned as it is
            if (snapshot.running) {
                val sessionId = snapshot.sessionId
                // A running snapshot with a null or blank sessionId is not reused and falls
                // through to start a new session.
                if (sessionId != null && !sessionId.isBlank()) {
                    return snapshot
                }
            }
            val statusMap = manager.getPackageInstallStatus(requested)
            val missing = requested.filter { statusMap[it] != true }
            if (missing.isEmpty()) {
                val done = InstallSessionSnapshot(true, "所选组件均已安装。", requested, 1)
                manager.installSessionSnapshot = done
                return done
            }
            val commands = EnvironmentSetupLogic.buildInstallCommands(missing, manager.sourceManager, manager.context)
            if (commands.isEmpty()) {
                val failed = InstallSessionSnapshot(false, "未生成任何安装命令，请检查所选组件。", missing, 1)
                manager.installSessionSnapshot = failed
                return failed
            }
            val result = manager.withLocalTerminalManager(
                { terminalManager -> startInstallSession(terminalManager, scope, missing, commands) }
            )
            return result as InstallSessionSnapshot
        } finally {
            manager.installSessionMutex.unlock()
        }
    }

    /**
     * Runs the install commands as the terminal session the snapshot names (dismissing the install
     * closes it); once the session ends, the installed packages are checked again and the snapshot
     * says how the install ended, unless a dismissal or a newer session has replaced it.
     */
    private fun startInstallSession(
        terminalManager: TerminalManager,
        scope: CoroutineScope,
        missing: List<String>,
        commands: List<String>,
    ): InstallSessionSnapshot {
        val sessionId = "embedded-terminal-setup-" + System.currentTimeMillis()
        val process = terminalManager.startLongLivedProcess(
            EnvironmentSetupLogic.buildInstallExecutionCommand(commands), sessionId, emptyMap(), true, TerminalDistribution.selected(),
        )
        val running = InstallSessionSnapshot(false, "正在安装所选开发工具：" + missing.joinToString(", "), missing, 0, true, sessionId)
        installSessionSnapshot = running
        scope.launch(Dispatchers.IO) {
            val log = runCatching { process.inputStream.bufferedReader().use { it.readText() } }.getOrDefault("").trim()
            val exitCode = process.waitFor()
            terminalManager.closeSession(sessionId)
            val verified = getPackageInstallStatus(missing)
            val stillMissing = missing.filter { verified[it] != true }
            installSessionMutex.withLock {
                if (installSessionSnapshot.sessionId != sessionId) return@withLock
                installSessionSnapshot = when {
                    exitCode == 0 && stillMissing.isEmpty() ->
                        InstallSessionSnapshot(true, "环境配置完成：" + missing.joinToString(", "), missing, 1)
                    exitCode != 0 -> InstallSessionSnapshot(false, if (log.isNotBlank()) "环境配置失败：" + log else "环境配置失败，请稍后重试。", missing, 1)
                    else -> InstallSessionSnapshot(false, buildInstallValidationFailureMessage(stillMissing, log), missing, 1)
                }
            }
        }
        return running
    }

    suspend fun <T> withLocalTerminalManager(block: suspend (TerminalManager) -> T): T =
        block(TerminalManager.getInstance(context))

    /** Says which components are still missing after an install, with the diagnostics gathered for them. */
    fun buildInstallValidationFailureMessage(missing: List<String>, extraOutput: String): String =
        "安装后仍未检测到：" + missing.joinToString(", ") + if (extraOutput.isBlank()) "" else "\n$extraOutput"
}
