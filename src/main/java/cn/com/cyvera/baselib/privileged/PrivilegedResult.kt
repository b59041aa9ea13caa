package cn.com.cyvera.baselib.privileged

import kotlinx.serialization.Serializable

/**
 * The outcome of one privileged request: code is "ok" on success, else the reason (for example
 * "confirmation_required", "session_not_found", "command_failed"). data is a flat string map, e.g.
 * "truncated" = "true" when the output was capped.
 */
@Serializable
data class PrivilegedResult(
    val requestId: String,
    val action: String,
    val success: Boolean,
    val code: String,
    val message: String,
    val data: Map<String, String> = emptyMap(),
    val stdout: String = "",
    val stderr: String = "",
    val exitCode: Int? = null,
    val requiresConfirmation: Boolean = false,
    val backend: PrivilegedBackend = PrivilegedBackend.NONE,
    val provider: PrivilegedProvider = PrivilegedProvider.NONE,
)

internal fun PrivilegedRequest.result(
    code: String,
    message: String,
    stdout: String = "",
    exitCode: Int? = null,
    data: Map<String, String> = emptyMap(),
    stderr: String = "",
) = PrivilegedResult(requestId, action, code == "ok", code, message, data, stdout, stderr, exitCode)
