package cn.com.cyvera.baselib.privileged

class PrivilegedSessionRegistry {
    /**
     * Ties an owner to its status; the session ID may be null.
     */
    data class Binding(
        val ownerId: String,
        val acpSessionId: String?,
        val status: PrivilegedStatus,
    )
}
