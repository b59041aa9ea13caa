package com.ai.assistance.operit.terminal

import android.content.Context
import cn.com.cyvera.bot.agent.AgentWorkspaceManager
import com.ai.assistance.operit.terminal.TerminalManagerKt.isExpectedHiddenExecReaderTermination
import com.ai.assistance.operit.terminal.TerminalManagerKt.terminateHiddenExecProcess
import com.ai.assistance.operit.terminal.provider.type.HiddenExecResult
import com.rk.libcommons.localBinDir
import com.rk.terminal.runtime.EmbeddedRuntimeInstaller
import com.rk.terminal.runtime.TerminalDistribution
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs commands inside a distribution's root filesystem. Every process starts through the host-side
 * launcher script (init-host), which runs proot over the root filesystem: the app's bundled proot, or the
 * system's proot where none is bundled. The app's workspace folder is bound at /workspace. Long-lived processes are kept as sessions under their tag until
 * closed.
 */
class TerminalManager private constructor(val context: Context) {
    /** A command waiting to run in a managed session. */
    data class PendingCommand(val commandId: String, val command: String)

    /** A process the manager started and will close. */
    class ManagedSession(val sessionId: String, val process: Process)

    val _commandExecutionEvents = MutableSharedFlow<CommandExecutionEvent>(extraBufferCapacity = 64)
    private val sessions = ConcurrentHashMap<String, ManagedSession>()

    /** Writes the launcher script when it is missing or out of date, and returns it. */
    fun ensureShellScripts(): File {
        val script = File(localBinDir(), "init-host")
        val text = """
            |# Runs a command inside a root filesystem: init-host <rootfs> <command> [arguments...]
            |rootfs="${'$'}1"
            |shift
            |mkdir -p "${'$'}OMNIBOT_WORKSPACE_DIR"
            |exec "${'$'}PROOT" -0 -r "${'$'}rootfs" -b /dev -b /proc -b /sys -b "${'$'}OMNIBOT_BIN_DIR" \
            |    -b "${'$'}OMNIBOT_WORKSPACE_DIR:${AgentWorkspaceManager.SHELL_ROOT}" -w /root "${'$'}@"
            |""".trimMargin()
        if (!script.isFile || script.readText() != text) script.writeText(text)
        return script
    }

    /** Prepares an installed distribution: its launcher and the folders the app's commands use. */
    suspend fun initializeEnvironment(distribution: TerminalDistribution.Spec): Boolean {
        if (!EmbeddedRuntimeInstaller.isDistributionInstalled(context, distribution)) return false
        ensureShellScripts()
        val result = executeHiddenCommand(
            "mkdir -p /workspace /root/.npm-global/bin /tmp",
            "terminal-initialize",
            60_000L,
            distribution,
        )
        return result.isOk && result.exitCode == 0
    }

    /** The program and arguments that run argv inside the distribution. */
    fun launchArguments(distribution: TerminalDistribution.Spec, argv: List<String>): List<String> =
        listOf("sh", ensureShellScripts().absolutePath, EmbeddedRuntimeInstaller.rootfsDir(context, distribution).absolutePath) + argv

    /** The environment of the terminal's processes, with extra on top. */
    fun environment(extra: Map<String, String> = emptyMap()): Map<String, String> {
        val bundledProot = context.applicationInfo.nativeLibraryDir?.let { File(it, "libproot.so") }?.takeIf { it.isFile }
        return linkedMapOf(
            "HOME" to "/root",
            "PATH" to "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin",
            "TERM" to "xterm-256color",
            "LANG" to "C.UTF-8",
            "TMPDIR" to "/tmp",
            "PROOT" to (bundledProot?.absolutePath ?: "proot"),
            "PROOT_TMP_DIR" to context.cacheDir.absolutePath,
            "OMNIBOT_BIN_DIR" to localBinDir().absolutePath,
            "OMNIBOT_WORKSPACE_DIR" to AgentWorkspaceManager(context).rootDir.absolutePath,
        ) + extra
    }

    private fun startProcess(
        distribution: TerminalDistribution.Spec,
        command: String,
        environment: Map<String, String>,
        redirectErrorStream: Boolean,
    ): Process {
        check(EmbeddedRuntimeInstaller.isDistributionInstalled(context, distribution)) {
            "${distribution.displayName} 终端环境未安装"
        }
        val builder = ProcessBuilder(launchArguments(distribution, listOf("/bin/sh", "-c", command)))
            .directory(context.cacheDir)
            .redirectErrorStream(redirectErrorStream)
        builder.environment().clear()
        builder.environment().putAll(environment(environment))
        return builder.start()
    }

    /**
     * Runs the command with sh in the distribution, stdout and stderr together, passing each piece of
     * output to onChunk as it comes. Past timeoutMs the process is ended and the result is not ok.
     */
    suspend fun executeHiddenCommand(
        command: String,
        tag: String,
        timeoutMs: Long,
        distribution: TerminalDistribution.Spec = TerminalDistribution.selected(),
        onChunk: (suspend (String) -> Unit)? = null,
    ): HiddenExecResult = withContext(Dispatchers.IO) {
        val process = try {
            startProcess(distribution, command, emptyMap(), true)
        } catch (e: Exception) {
            return@withContext HiddenExecResult(false, -1, "", "", "$tag: ${e.message}", false)
        }
        val output = StringBuilder()
        val timedOut = AtomicBoolean(false)
        val watchdog = launch {
            delay(timeoutMs)
            timedOut.set(true)
            terminateHiddenExecProcess(process)
        }
        var failure: IOException? = null
        try {
            process.outputStream.close()
            process.inputStream.reader().use { reader ->
                val buffer = CharArray(4096)
                while (true) {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    val chunk = String(buffer, 0, read)
                    output.append(chunk)
                    onChunk?.invoke(chunk)
                }
            }
        } catch (e: IOException) {
            // Ending the process on timeout closes the stream under the reader.
            if (!isExpectedHiddenExecReaderTermination(e)) failure = e
        } catch (e: Throwable) {
            terminateHiddenExecProcess(process)
            throw e
        } finally {
            watchdog.cancel()
        }
        val exitCode = process.waitFor()
        val text = output.toString()
        val error = when {
            timedOut.get() -> "$tag: 命令执行超时（${timeoutMs} ms）"
            failure != null -> "$tag: ${failure.message}"
            else -> ""
        }
        HiddenExecResult(error.isEmpty(), if (timedOut.get()) -1 else exitCode, text, text.takeLast(4000), error, timedOut.get())
    }

    /** Starts the command with sh in the distribution and keeps it as the session named tag until closed. */
    fun startLongLivedProcess(
        command: String,
        tag: String,
        environment: Map<String, String>,
        redirectErrorStream: Boolean,
        distribution: TerminalDistribution.Spec,
    ): Process {
        val process = startProcess(distribution, command, environment, redirectErrorStream)
        sessions.put(tag, ManagedSession(tag, process))?.let { terminateHiddenExecProcess(it.process) }
        return process
    }

    fun closeSession(sessionId: String) {
        sessions.remove(sessionId)?.let { terminateHiddenExecProcess(it.process) }
    }

    fun closeAllSessions() {
        sessions.keys.toList().forEach(::closeSession)
    }

    companion object {
        @Volatile
        private var instance: TerminalManager? = null

        /** The application's manager. */
        fun getInstance(context: Context): TerminalManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: synchronized(this) {
                instance?.takeIf { it.context === app } ?: TerminalManager(app).also { instance = it }
            }
        }

        /** Prepares the selected distribution, if it is installed. */
        suspend fun initializeEnvironment(context: Context): Boolean =
            getInstance(context).initializeEnvironment(TerminalDistribution.selected())
    }
}
