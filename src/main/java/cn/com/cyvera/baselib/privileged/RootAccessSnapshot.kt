/*
 * Immutable view of the switch and probe status; granted needs both enabled and GRANTED, and toMap
 * leaves out generation.
 */
package cn.com.cyvera.baselib.privileged

data class RootAccessSnapshot(
    val enabled: Boolean = false,
    val status: RootAccessStatus = RootAccessStatus.DISABLED,
    val generation: Long = 0L
) {
    val granted: Boolean
        get() = enabled && status == RootAccessStatus.GRANTED

    fun toMap(): Map<String, Any> {
        return mapOf(
            "enabled" to enabled,
            "status" to status.name,
            "granted" to granted
        )
    }
}
