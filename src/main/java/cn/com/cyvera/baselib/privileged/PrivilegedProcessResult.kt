package cn.com.cyvera.baselib.privileged

/** What one process run gave: exit code (null when it did not finish), output and the runner's error. */
data class PrivilegedProcessResult(
    val exitCode: Int? = null,
    val stdout: String = "",
    val stderr: String = "",
    val timedOut: Boolean = false,
    val truncated: Boolean = false,
    val error: String? = null,
) {
    /** The runner's error, else "timeout", else "command_failed" for a non-zero exit; null on success. */
    val errorCode: String?
        get() = error ?: if (timedOut) "timeout" else if (exitCode != 0) "command_failed" else null

    val success: Boolean
        get() = errorCode == null
}
