/*
 * Carries one token response plus its receive time; toString hides every value.
 */
package cn.com.cyvera.baselib.llm.chatgpt

internal data class ChatGptTokens(
    val accessToken: String,
    val refreshToken: String?,
    val idToken: String?,
    val expiresInSeconds: Long,
    val earliestRefreshAtSeconds: Long,
    val scopes: Set<String>?,
    val receivedAtSeconds: Long,
) {
    override fun toString(): String = "ChatGptTokens(redacted)"
}
