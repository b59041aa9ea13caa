package cn.com.cyvera.baselib.privileged

import java.io.IOException

/**
 * Runs shell requests for one provider: one-shot commands (shell.exec and the command lines of device
 * actions) through the process runner, persistent shells through the session manager. Calls block.
 */
class PrivilegedCommandExecutor(
    private val backend: PrivilegedBackend,
    private val provider: PrivilegedProvider,
    private val runner: PrivilegedProcessRunner,
) {
    private val sessions = PrivilegedShellSessionManager(runner)

    fun execute(request: PrivilegedRequest): PrivilegedResult = try {
        when (request.action) {
            "shell.session_start" -> sessions.start(request)
            "shell.session_exec" -> sessions.exec(request)
            "shell.session_read" -> sessions.read(request)
            "shell.session_stop" -> sessions.stop(request)
            else -> run(request)
        }
    } catch (error: IllegalArgumentException) {
        request.result("invalid_arguments", error.message.orEmpty())
    } catch (error: IllegalStateException) {
        // The runner's state errors: "privileged_access_changed", "request_already_running", "root_storage_unavailable".
        request.result(error.message ?: "process_unavailable", resultMessage(error.message))
    } catch (_: IOException) {
        val code = if (runner.root) "root_unavailable" else "process_unavailable"
        request.result(code, resultMessage(code))
    }.copy(backend = backend, provider = provider)

    fun stopExistingSession(request: PrivilegedRequest): PrivilegedResult =
        sessions.stop(request).copy(backend = backend, provider = provider)

    /** Ends every session (access was revoked). */
    fun shutdown() = sessions.shutdown()

    private fun run(request: PrivilegedRequest): PrivilegedResult {
        val command = request.command?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("command is required.")
        val result = runner.execute(
            request.requestId,
            listOf("sh", "-c", shellPrelude(request) + command),
            timeoutSeconds(request).toLong()
        ) { true }
        val code = result.errorCode ?: "ok"
        return request.result(
            code,
            resultMessage(code, result.exitCode),
            result.stdout,
            result.exitCode,
            if (result.truncated) mapOf("truncated" to "true") else emptyMap(),
            result.stderr
        )
    }
}

private val ENVIRONMENT_NAME = Regex("[A-Za-z_][A-Za-z0-9_]*")

internal fun timeoutSeconds(request: PrivilegedRequest) = (request.timeoutSeconds ?: 60).coerceIn(1, 600)

/** Shell lines that set the request's environment and enter its working directory (the shell exits if that fails). */
internal fun shellPrelude(request: PrivilegedRequest): String = buildString {
    request.environment.forEach { (name, value) ->
        require(ENVIRONMENT_NAME.matches(name)) { "Invalid environment variable name: $name" }
        append("export $name=${PrivilegedProcessRunner.shellQuote(value)}\n")
    }
    request.workingDirectory?.takeIf { it.isNotBlank() }?.let {
        append("cd ${PrivilegedProcessRunner.shellQuote(it)} || exit 1\n")
    }
}

internal fun resultMessage(code: String?, exitCode: Int? = null): String = when (code) {
    "ok" -> "Command completed."
    "command_failed" -> "The command exited with code $exitCode."
    "timeout" -> "The command did not finish in time."
    "root_denied" -> "Root access was denied."
    "root_unavailable" -> "su is not available on this device."
    "process_unavailable" -> "The shell could not be started."
    "privileged_access_changed" -> "Privileged access changed; no action was executed."
    "output_incomplete" -> "The command output could not be read completely."
    else -> "The privileged command could not run: $code."
}
