/*
 * Holds one capability's access status with the permissions it holds, and turns it into a plain
 * map for a response.
 */
package cn.com.cyvera.bot.agent.personal

data class ContextAccessSnapshot(
    val id: String,
    val status: String,
    val scope: List<String> = emptyList(),
    val reason: String? = null,
) {
    /**
     * Partial and disconnected count as usable, so denied, restricted and unavailable make this
     * false.
     */
    val granted: Boolean
        get() = status == "granted" ||
            status == "partial" ||
            status == "disconnected"

    fun payload() = mapOf(
        "id" to id,
        "status" to status,
        "scope" to scope,
        "reason" to reason,
    )
}
