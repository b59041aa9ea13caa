package cn.com.cyvera.bot.terminal

import android.content.Context

import cn.com.cyvera.bot.termux.TermuxCommandBuilder

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

object EmbeddedTerminalRuntime {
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

    private suspend fun buildSessionCommand(
        command: String,
        commandToken: String,
        context: Context,
        environment: Map<String, String>
    ): String = withContext(Dispatchers.IO) {
        /**
         * Line endings become LF; only trailing whitespace is dropped, and an empty command is not
         * rejected here.
         */
        val normalizedCommand = command
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .trimEnd()
        /**
         * Hyphens are removed for the file name, e.g. "ab-12" gives "ab12".
         */
        val commandId = commandToken.replace("-", "")
        val scriptName = "omni_session_${commandId}.sh"
        val helperLiteral = ensureSessionHelperScript(context)
            .absolutePath
            .replace("'", "'\"'\"'")
        val builder = StringBuilder()
        /**
         * The script is sourced into the live session shell, so failures use return rather than
         * exit, leaving that shell running.
         */
        builder.appendLine(". '$helperLiteral' || return $?")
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
            // The status is saved at once because the following rm would overwrite $?.
            append(". $quotedScriptPath; __omnibot_session_rc=$?; ")
            append("rm -f $quotedScriptPath; ")
            // The leading newline keeps the marker on its own line when the output lacks a
            // trailing one; the token ties the marker to this command.
            append("printf '\\n__OMNIBOT_SESSION_DONE__:${commandToken}:%s\\n' \"\$__omnibot_session_rc\"")
        }
    }

    /**
     * Builds a standalone script run by its own sh; it cleans up after itself, unlike the sourced
     * session variant.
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
        // A null or blank directory means no cd.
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
        val scriptPath = writeSessionTempScript(scriptName, scriptBuilder.toString()).absolutePath
        "exec /bin/sh ${TermuxCommandBuilder.quoteForShell(scriptPath)}"
    }
}
