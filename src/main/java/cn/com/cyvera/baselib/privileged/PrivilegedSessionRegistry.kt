package cn.com.cyvera.baselib.privileged

import java.util.concurrent.ConcurrentHashMap

class PrivilegedSessionRegistry {
    /** The open privileged sessions by session id. */
    val map = ConcurrentHashMap<String, Binding>()

    /**
     * Ties an owner to its status; the session ID may be null.
     */
    data class Binding(
        val ownerId: String,
        val acpSessionId: String?,
        val status: PrivilegedStatus,
    )
}
