/*
 * Holds one account's stored ChatGPT OAuth state under Gson field names equal to the property
 * names, and derives two readiness flags from it.
 */
package cn.com.cyvera.baselib.llm.chatgpt

import com.google.gson.annotations.SerializedName

data class ChatGptRegistration(
    @SerializedName("clientId") val clientId: String,
    @SerializedName("subject") val subject: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("accessToken") val accessToken: String?,
    @SerializedName("refreshToken") val refreshToken: String?,
    @SerializedName("idToken") val idToken: String?,
    @SerializedName("loginNonce") val loginNonce: String?,
    @SerializedName("expiresAtSeconds") val expiresAtSeconds: Long,
    @SerializedName("earliestRefreshAtSeconds") val earliestRefreshAtSeconds: Long,
    @SerializedName("scopes") val scopes: Set<String>,
    @SerializedName("accountRevision") val accountRevision: Long
) {
    /**
     * True only when both the access token and the subject are non-blank, so a token without a
     * subject counts as not signed in.
     */
    val hasTokens: Boolean
        get() = !accessToken.isNullOrBlank() && !subject.isNullOrBlank()

    /**
     * Both scopes must be present; a set holding only one of them gives false.
     */
    val planEnabled: Boolean
        get() = scopes.contains("chatgpt.tokens.use.direct") &&
            scopes.contains("resource.invoke")

    /**
     * Returns fixed text, so tokens, nonce and email never appear through toString or string
     * templates.
     */
    override fun toString(): String = "ChatGptRegistration(credentials=redacted)"
}
