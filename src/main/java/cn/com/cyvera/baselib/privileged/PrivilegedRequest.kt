package cn.com.cyvera.baselib.privileged

import kotlinx.serialization.Serializable

/**
 * Request payload for a privileged action.
 */
@Serializable
data class PrivilegedRequest(
    val requestId: String,
    val action: String,
    val arguments: Map<String, String> = emptyMap(),
    val requiresConfirmation: Boolean = false,
    /** Optional shell command string. */
    val command: String? = null,
    /** Optional timeout in seconds. */
    val timeoutSeconds: Int? = null,
    /** Optional working directory. */
    val workingDirectory: String? = null,
    /** Environment variables. */
    val environment: Map<String, String> = emptyMap(),
    /** Optional session identifier. */
    val sessionId: String? = null,
    /** Target user ID (default: 0). */
    val userId: Int = 0,
)
