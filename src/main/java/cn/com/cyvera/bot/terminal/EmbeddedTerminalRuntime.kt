/*
 * Turns agent commands into temporary shell scripts and runs them either as separate hidden or
 * long-lived processes through TerminalManager, or by sourcing them into a live TerminalSession.
 * Each session command gets a random token. The shell prints a done marker carrying the exit code
 * and then a directory marker carrying $PWD, and the code polls the screen transcript for both.
 * Two maps keyed by session id hold a per-session mutex with the token of any unfinished command,
 * and the last directory seen. A command that outlived its wait is resolved later by runInSession
 * or readSession, once its directory marker appears; stopSession clears both maps.
 */
package cn.com.cyvera.bot.terminal

import android.content.Context

import cn.com.cyvera.bot.termux.TermuxCommandBuilder
import com.ai.assistance.operit.terminal.TerminalManager
import com.rk.libcommons.localBinDir
import com.rk.terminal.runtime.EmbeddedRuntimeInstaller
import com.rk.terminal.runtime.TerminalDistribution
import com.termux.terminal.TerminalSession

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The agent's terminal: one-shot commands (terminal_execute), each in its own shell of the selected
 * distribution, and long-lived sessions (terminal_session_*) kept by the terminal's session service, in
 * which each command is sourced into the same shell, so its directory and variables carry over.
 */
object EmbeddedTerminalRuntime {
    /**
     * In the session path, completed means a done marker with an exit code was parsed. In execute
     * it mirrors TerminalManager's isOk. output holds only this command's cleaned text; transcript
     * is the cleaned tail of the whole session.
     */
    data class SessionCommandResult(
        val sessionId: String,
        val completed: Boolean = false,
        val success: Boolean = false,
        val exitCode: Int? = null,
        val timedOut: Boolean = false,
        val output: String = "",
        val transcript: String,
        val currentDirectory: String,
        val errorMessage: String?
    )

    data class SessionStartResult(
        val sessionId: String,
        val currentDirectory: String,
        val transcript: String
    )

    data class SessionReadResult(
        val sessionId: String,
        val transcript: String,
        val currentDirectory: String,
        val commandRunning: Boolean
    )

    data class SessionLiveOutputUpdate(
        val visibleOutput: String,
        val outputDelta: String,
        val exitCode: Int?
    )

    data class SessionHandle(
        val externalSessionId: String,
        val mutex: Mutex = Mutex(),
        @Volatile var activeCommandToken: String? = null
    )

    /**
     * The returned line sources the script in the session's own shell, so cd and exports persist.
     * This is why the script uses return rather than exit: exit would end the session shell
     * itself.
     */
    private suspend fun buildSessionCommand(
        command: String,
        commandToken: String,
        context: Context,
        environment: Map<String, String>
    ): String = withContext(Dispatchers.IO) {
        /**
         * Only trailing whitespace is trimmed, so leading indentation and heredocs in the command
         * stay intact.
         */
        val normalizedCommand = command
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .trimEnd()
        /**
         * The hyphen-free token makes the script name unique per command, for example
         * omni_session_3f2a….sh.
         */
        val commandId = commandToken.replace("-", "")
        val scriptName = "omni_session_${commandId}.sh"
        /**
         * Each single quote becomes '"'"', which closes the quote, adds a double-quoted quote and
         * reopens. For example, /a'b becomes /a'"'"'b, which reads back as /a'b inside '...'.
         */
        val helperLiteral = ensureSessionHelperScript(context)
            .absolutePath
            .replace("'", "'\"'\"'")
        val builder = StringBuilder()
        builder.appendLine(". '$helperLiteral' || return $?")
        /**
         * The argument 0 uses an existing ~/.venv but never creates one.
         */
        builder.appendLine("__omni_prepare_python_env 0 || return $?")
        val environmentExports = buildCommandEnvironmentExports(environment)
        if (environmentExports.isNotBlank()) {
            builder.appendLine(environmentExports)
        }
        builder.append(normalizedCommand)
        if (!normalizedCommand.endsWith("\n")) {
            builder.append('\n')
        }
        val scriptPath = writeSessionTempScript(scriptName, builder.toString())
            .absolutePath
            .replace("'", "'\"'\"'")
        val quotedScriptPath = "'$scriptPath'"
        // Sources the script in the session shell, removes it and prints a done marker with the exit code.
        buildString {
            // $? is saved immediately after sourcing, because the following rm would overwrite it.
            append(". $quotedScriptPath; __omnibot_session_rc=$?; ")
            append("rm -f $quotedScriptPath; ")
            // The leading \n puts the marker at the start of a line, so runInSession's (?m)^
            // pattern matches even when the command's output ends without a newline.
            append("printf '\\n__OMNIBOT_SESSION_DONE__:${commandToken}:%s\\n' \"\$__omnibot_session_rc\"")
        }
    }

    /**
     * Here the script is run by its own /bin/sh, so it uses exit and may cd without affecting any
     * other shell. A blank command makes require throw IllegalArgumentException. execute turns
     * that into an error result, while startServiceProcess lets it propagate.
     */
    private suspend fun buildServiceSessionCommand(
        command: String,
        workingDirectory: String?,
        context: Context,
        environment: Map<String, String>
    ): String = withContext(Dispatchers.IO) {
        val normalizedCommand = command
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .trim()
        // The check runs after trimming, so a command made only of whitespace or newlines is
        // rejected.
        require(normalizedCommand.isNotEmpty()) { "command 不能为空" }

        val commandId = UUID.randomUUID().toString().replace("-", "")
        val normalizedWorkingDirectory = workingDirectory?.trim().orEmpty()
        val scriptName = "omni_service_${commandId}.sh"
        val scriptBuilder = StringBuilder()
        // The script deletes itself when it exits.
        scriptBuilder.appendLine("trap 'rm -f \"\$0\"' EXIT")
        scriptBuilder.appendLine(
            ". ${TermuxCommandBuilder.quoteForShell(ensureSessionHelperScript(context).absolutePath)} || exit $?"
        )
        if (normalizedWorkingDirectory.isNotBlank()) {
            scriptBuilder.appendLine("cd ${TermuxCommandBuilder.quoteForShell(normalizedWorkingDirectory)} || exit $?")
        }
        scriptBuilder.appendLine("__omni_prepare_python_env 0 || exit $?")
        val environmentExports = buildCommandEnvironmentExports(environment)
        if (environmentExports.isNotBlank()) {
            scriptBuilder.appendLine(environmentExports)
        }
        scriptBuilder.append(normalizedCommand)
        if (!normalizedCommand.endsWith("\n")) {
            scriptBuilder.append('\n')
        }
        // exec replaces the launching shell with sh, so the process's exit code is the script's.
        val scriptPath = writeSessionTempScript(scriptName, scriptBuilder.toString()).absolutePath
        "exec /bin/sh ${TermuxCommandBuilder.quoteForShell(scriptPath)}"
    }

    /**
     * Given in seconds and multiplied by 1000 where a timeout in milliseconds is needed.
     */
    private const val DEFAULT_TIMEOUT_SECONDS = 120
    private const val TRANSCRIPT_TAIL_CHARS = 8000
    private val sessionHandles = ConcurrentHashMap<String, SessionHandle>()
    /**
     * Last directory reported by each session's directory marker; it is empty until the first
     * marker is read.
     */
    private val sessionDirectories = ConcurrentHashMap<String, String>()

    /** Escape sequences: CSI, OSC (ended by BEL or ST) and the two-character ones. */
    val ansiEscapeRegex = Regex("\u001B\\[[0-?]*[ -/]*[@-~]|\u001B\\][^\u0007\u001B]*(?:\u0007|\u001B\\\\)|\u001B[@-Z\\\\-_]")

    /** Whole lines that proot and the Android linker add to a command's output. */
    val knownNoiseRegexes: List<Regex> = listOf(
        Regex("proot warning: .*"),
        Regex("proot info: .*"),
        Regex("WARNING: linker: .*"),
    )

    /** The text without escape sequences, carriage returns and noise lines. */
    fun sanitizeTerminalNoise(text: String): String =
        text.replace(ansiEscapeRegex, "")
            .replace("\r\n", "\n")
            .replace("\r", "")
            .lineSequence()
            .filterNot { line -> line.trim().let { it.isNotEmpty() && knownNoiseRegexes.any { regex -> regex.matches(it) } } }
            .joinToString("\n")

    /** The last non-blank line of a piece of output, at most 160 characters. */
    fun summarizeLiveTerminalChunk(text: String): String =
        text.lineSequence().map { it.trim() }.lastOrNull { it.isNotEmpty() }.orEmpty().take(160)

    /**
     * Writes the helper every command script sources: __omni_prepare_python_env <create> uses the Python
     * virtual environment in ~/.venv when there is one (with <create> 1 it first makes one where python3
     * is), and makes Python's output unbuffered.
     */
    private fun ensureSessionHelperScript(context: Context): File {
        // Both command builders source this file from this absolute path.
        val script = File(context.applicationInfo.dataDir, "local/bin/omni_session_helper.sh")
        val text = """
            |__omni_prepare_python_env() {
            |    if [ "${'$'}1" = 1 ] && [ ! -f "${'$'}HOME/.venv/bin/activate" ] && command -v python3 >/dev/null 2>&1; then
            |        python3 -m venv "${'$'}HOME/.venv" || return ${'$'}?
            |    fi
            |    if [ -f "${'$'}HOME/.venv/bin/activate" ]; then
            |        . "${'$'}HOME/.venv/bin/activate" || return ${'$'}?
            |    fi
            |    export PYTHONUNBUFFERED=1
            |}
            |""".trimMargin()
        script.parentFile?.mkdirs()
        // The file is rewritten only when it is missing or its content differs.
        if (!script.isFile || script.readText() != text) script.writeText(text)
        return script
    }

    /** One export line per variable with a valid shell name, the value quoted. */
    private fun buildCommandEnvironmentExports(environment: Map<String, String>): String =
        environment.entries
            .filter { Regex("[A-Za-z_][A-Za-z0-9_]*").matches(it.key) }
            .joinToString("\n") { "export ${it.key}=${TermuxCommandBuilder.quoteForShell(it.value)}" }

    /** Scripts go where the terminal's processes see them at the same path. */
    private fun writeSessionTempScript(name: String, text: String): File =
        File(localBinDir(), name).apply { writeText(text) }

    /** terminal_execute: runs the command once, in its own shell of the selected distribution. */
    suspend fun execute(
        context: Context,
        command: String,
        workingDirectory: String?,
        timeoutSeconds: Int?,
        environment: Map<String, String> = emptyMap(),
    ): SessionCommandResult {
        // "/root" is only the directory reported in the result; when workingDirectory is blank,
        // the script does no cd at all.
        val directory = workingDirectory?.trim().orEmpty().ifEmpty { "/root" }
        val script = try {
            buildServiceSessionCommand(command, workingDirectory, context, environment)
        } catch (e: IllegalArgumentException) {
            // A blank command yields a result with an empty sessionId and the require message,
            // without starting any process.
            return SessionCommandResult("", transcript = "", currentDirectory = directory, errorMessage = e.message)
        }
        // The timeout is in milliseconds, for example null → 120 × 1000 = 120000.
        val result = TerminalManager.getInstance(context).executeHiddenCommand(
            script,
            "terminal-execute",
            (timeoutSeconds ?: DEFAULT_TIMEOUT_SECONDS) * 1000L,
        )
        val output = sanitizeTerminalNoise(result.output).trimEnd()
        // exitCode is kept only when isOk is true, and success needs both isOk and exit code 0.
        return SessionCommandResult(
            sessionId = "",
            completed = result.isOk,
            success = result.isOk && result.exitCode == 0,
            exitCode = result.exitCode.takeIf { result.isOk },
            timedOut = result.isTimedOut,
            output = output,
            transcript = output,
            currentDirectory = directory,
            errorMessage = result.error.ifBlank { null },
        )
    }

    /** Starts the command as a long-lived process of the selected distribution, kept under tag. */
    suspend fun startServiceProcess(
        context: Context,
        tag: String,
        command: String,
        workingDirectory: String?,
        environment: Map<String, String>,
    ): Process {
        val script = buildServiceSessionCommand(command, workingDirectory, context, environment)
        return TerminalManager.getInstance(context)
            .startLongLivedProcess(script, tag, emptyMap(), true, TerminalDistribution.selected())
    }

    /** terminal_session_start: a new session of the selected distribution, in workingDirectory when given. */
    suspend fun startSession(context: Context, sessionName: String?, workingDirectory: String?): SessionStartResult {
        val distribution = TerminalDistribution.selected()
        // Both checks throw IllegalStateException with the given message.
        check(EmbeddedRuntimeInstaller.isDistributionInstalled(context, distribution)) {
            "${distribution.displayName} 终端环境未安装"
        }
        val access = ReTerminalSessionBridge.acquireSession(context, null, distribution.workingMode, sessionName)
        check(access.session.isRunning) { "终端会话未能启动" }
        val directory = workingDirectory?.trim().orEmpty()
        // With no directory, the no-op ":" still runs one round trip, so the session's starting
        // $PWD is captured into sessionDirectories. The wait is limited to 30 seconds.
        val result = runInSession(
            context,
            access.id,
            access.session,
            if (directory.isEmpty()) ":" else "cd ${TermuxCommandBuilder.quoteForShell(directory)}",
            emptyMap(),
            30,
        )
        // On failure, the error message is used, or the output when there is none.
        check(result.success) { result.errorMessage ?: result.output }
        return SessionStartResult(access.id, result.currentDirectory, transcriptTail(access.session))
    }

    /** terminal_session_exec: runs the command in the session's shell and waits for it to end. */
    suspend fun execInSession(
        context: Context,
        sessionId: String,
        command: String,
        workingDirectory: String?,
        timeoutSeconds: Int? = null,
        environment: Map<String, String> = emptyMap(),
    ): SessionCommandResult {
        // A missing session yields an error result here, whereas readSession throws.
        val session = ReTerminalSessionBridge.awaitBinder(context).getSession(sessionId)
            ?: return SessionCommandResult(sessionId, transcript = "", currentDirectory = "", errorMessage = "终端会话不存在：$sessionId")
        val directory = workingDirectory?.trim().orEmpty()
        // The cd goes into the sourced script, so if it fails, return stops the script before the
        // command runs in the wrong directory.
        val prefix = if (directory.isEmpty()) "" else "cd ${TermuxCommandBuilder.quoteForShell(directory)} || return $?\n"
        return runInSession(context, sessionId, session, prefix + command, environment, timeoutSeconds ?: DEFAULT_TIMEOUT_SECONDS)
    }

    /**
     * Sources the command into the session's shell and waits for its done marker and the directory the
     * shell is left in. A command that outlives the wait keeps running; the session counts it as running
     * until its marker shows.
     */
    private suspend fun runInSession(
        context: Context,
        sessionId: String,
        session: TerminalSession,
        command: String,
        environment: Map<String, String>,
        timeoutSeconds: Int,
    ): SessionCommandResult {
        // A handle is created the first time a session id is used and stays until stopSession
        // removes it.
        val handle = sessionHandles.getOrPut(sessionId) { SessionHandle(sessionId) }
        return handle.mutex.withLock {
            // An earlier command that timed out may still be running. If its directory marker has
            // not shown yet, the new command is refused and nothing is written to the shell.
            handle.activeCommandToken?.let { previous ->
                val previousMarker = directoryMarker(previous).find(transcriptOf(session))
                    ?: return@withLock SessionCommandResult(
                        sessionId = sessionId,
                        transcript = transcriptTail(session),
                        currentDirectory = sessionDirectories[sessionId].orEmpty(),
                        errorMessage = "上一条命令仍在会话中运行",
                    )
                sessionDirectories[sessionId] = previousMarker.groupValues[1]
                handle.activeCommandToken = null
            }
            val token = UUID.randomUUID().toString()
            handle.activeCommandToken = token
            // The directory marker is printed after the done marker, so finding it means the whole
            // command line has run.
            val line = buildSessionCommand(command, token, context, environment) +
                "; printf '__OMNIBOT_SESSION_CWD__:$token:%s\\n' \"${'$'}PWD\""
            // The transcript length before writing is the fallback start of this command's output.
            val start = transcriptOf(session).length
            session.write(line + "\n")
            // Polls every 25 ms and stops on the directory marker or once the session's process
            // has ended. On timeout, finished is null.
            val finished = withTimeoutOrNull(timeoutSeconds * 1000L) {
                var text: String? = null
                while (text == null) {
                    val current = transcriptOf(session)
                    if (directoryMarker(token).find(current) != null || !session.isRunning) {
                        text = current
                    } else {
                        delay(25L)
                    }
                }
                text
            }
            val text = finished ?: transcriptOf(session)
            // \r? tolerates a carriage return at the end of the marker line.
            val done = Regex("(?m)^__OMNIBOT_SESSION_DONE__:$token:(\\d+)\\r?$").find(text)
            val end = done?.range?.first ?: text.length
            // The echoed command line contains the literal text "%s" after the token, while the
            // printed marker holds digits. So this finds the echo before the done marker, and
            // output starts on the next line. For example, if the echo's newline is at 500, from
            // is 501.
            val echoed = text.lastIndexOf("__OMNIBOT_SESSION_CWD__:$token:%s", end)
            val from = if (echoed >= 0) {
                (text.indexOf('\n', echoed) + 1).let { if (it in 1..end) it else end }
            } else {
                // The start is capped at end so that substring(from, end) stays valid.
                start.coerceAtMost(end)
            }
            val directory = directoryMarker(token).find(text)?.groupValues?.get(1)
            // The token is cleared only when the directory marker is seen. After a timeout it
            // stays set, so the next call can check for that command's marker.
            if (directory != null) {
                handle.activeCommandToken = null
                sessionDirectories[sessionId] = directory
            }
            val exitCode = done?.groupValues?.get(1)?.toIntOrNull()
            SessionCommandResult(
                sessionId = sessionId,
                completed = exitCode != null,
                success = exitCode == 0,
                exitCode = exitCode,
                timedOut = finished == null,
                output = sanitizeTerminalNoise(text.substring(from, end)).trim('\n'),
                transcript = transcriptTail(session),
                currentDirectory = sessionDirectories[sessionId].orEmpty(),
                errorMessage = when {
                    finished == null -> "命令在 $timeoutSeconds 秒内未完成，仍在会话中运行"
                    // The wait ended without a done marker; this happens when the session's
                    // process stopped.
                    exitCode == null -> "终端会话已结束"
                    else -> null
                },
            )
        }
    }

    /** terminal_session_read: the end of the session's output, its directory, and whether a command runs. */
    suspend fun readSession(context: Context, sessionId: String): SessionReadResult {
        val session = ReTerminalSessionBridge.awaitBinder(context).getSession(sessionId)
            ?: throw IllegalStateException("终端会话不存在：$sessionId")
        val handle = sessionHandles[sessionId]
        // Lets a read notice that a command which timed out has since finished, clearing its token
        // and recording its directory.
        handle?.activeCommandToken?.let { token ->
            directoryMarker(token).find(transcriptOf(session))?.let {
                sessionDirectories[sessionId] = it.groupValues[1]
                handle.activeCommandToken = null
            }
        }
        return SessionReadResult(
            sessionId,
            transcriptTail(session),
            sessionDirectories[sessionId].orEmpty(),
            handle?.activeCommandToken != null,
        )
    }

    /** terminal_session_stop: ends the session; false when there was none of that id. */
    suspend fun stopSession(context: Context, sessionId: String): Boolean {
        val binder = ReTerminalSessionBridge.awaitBinder(context)
        val existed = binder.getSession(sessionId) != null
        // terminateSession is called even when no session of that id exists, and local state is
        // cleared in both cases.
        binder.terminateSession(sessionId)
        sessionHandles.remove(sessionId)
        sessionDirectories.remove(sessionId)
        return existed
    }

    /**
     * The lazy (.*?) before \r?$ keeps a trailing carriage return out of the captured directory.
     */
    private fun directoryMarker(token: String) = Regex("(?m)^__OMNIBOT_SESSION_CWD__:$token:(.*?)\\r?$")

    /**
     * Yields an empty string while the session has no emulator or screen.
     */
    private fun transcriptOf(session: TerminalSession): String = session.emulator?.screen?.transcriptText.orEmpty()

    /** The session's recent output as the agent reads it: clean, without the command markers. */
    private fun transcriptTail(session: TerminalSession): String =
        sanitizeTerminalNoise(transcriptOf(session))
            .lineSequence()
            .filterNot { it.startsWith("__OMNIBOT_SESSION_") }
            .joinToString("\n")
            .trim('\n')
            .takeLast(TRANSCRIPT_TAIL_CHARS)
}
