package cn.com.cyvera.baselib.account

/**
 * The account as the cloud describes it; createdAt is the cloud's ISO-8601 text.
 */
data class AccountUser(
    val id: String,
    val email: String,
    val createdAt: String,
) {
    /** The map the account channel hands to Flutter. */
    fun toPayload(): Map<String, Any?> = mapOf("id" to id, "email" to email, "createdAt" to createdAt)
}
