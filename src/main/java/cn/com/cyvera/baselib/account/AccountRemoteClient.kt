package cn.com.cyvera.baselib.account

import cn.com.cyvera.baselib.http.OkHttpManager
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** A sent e-mail code: the id to redeem it with, and how long it stays valid. */
data class EmailCodeChallenge(val requestId: String, val expiresInSeconds: Int)

/** One signed-in session of the account; current marks the one whose token asked. */
data class AccountSessionInfo(
    val id: String,
    val expiresAt: String,
    val createdAt: String,
    val lastUsedAt: String,
    val current: Boolean,
)

/** One platform AI request billed to the account. */
data class PlatformUsageEntry(
    val model: String,
    val promptTokens: Long,
    val completionTokens: Long,
    val totalTokens: Long,
    val quotaUsed: Double,
    val createdAt: String,
)

/**
 * The account cloud's HTTP API under baseUrl. Each call is one request: forms go up, JSON comes
 * back, and a refusal ({"error", "message"} with a 4xx/5xx status) becomes AccountApiException.
 * Calls made for a signed-in user take its access token.
 */
class AccountRemoteClient(private val baseUrl: String) {
    suspend fun requestEmailCode(email: String, purpose: String): EmailCodeChallenge {
        val json = send("/v1/auth/email-code", null, "email" to email, "purpose" to purpose)
        return EmailCodeChallenge(json.getString("requestId"), json.getInt("expiresInSeconds"))
    }

    suspend fun register(
        email: String,
        password: String,
        verificationRequestId: String,
        verificationCode: String,
    ): AccountUser = user(
        send(
            "/v1/auth/register", null,
            "email" to email, "password" to password,
            "verificationRequestId" to verificationRequestId, "verificationCode" to verificationCode,
        ).getJSONObject("user")
    )

    suspend fun login(email: String, password: String): AccountSession =
        session(send("/v1/auth/login", null, "email" to email, "password" to password))

    suspend fun refresh(refreshToken: String): AccountSession =
        session(send("/v1/auth/refresh", null, "refreshToken" to refreshToken))

    suspend fun logout(accessToken: String) {
        send("/v1/auth/logout", accessToken)
    }

    suspend fun resetPassword(email: String, newPassword: String, verificationRequestId: String, verificationCode: String) {
        send(
            "/v1/auth/password/reset", null,
            "email" to email, "newPassword" to newPassword,
            "verificationRequestId" to verificationRequestId, "verificationCode" to verificationCode,
        )
    }

    suspend fun changePassword(accessToken: String, currentPassword: String, newPassword: String) {
        send("/v1/account/password", accessToken, "currentPassword" to currentPassword, "newPassword" to newPassword)
    }

    suspend fun deleteAccount(accessToken: String, currentPassword: String) {
        send("/v1/account/delete", accessToken, "currentPassword" to currentPassword)
    }

    suspend fun listSessions(accessToken: String): List<AccountSessionInfo> =
        list(send("/v1/account/sessions", accessToken, get = true).getJSONArray("sessions")) {
            AccountSessionInfo(
                it.getString("id"), it.getString("expiresAt"), it.getString("createdAt"),
                it.getString("lastUsedAt"), it.getBoolean("current"),
            )
        }

    suspend fun revokeSession(accessToken: String, sessionId: String) {
        send("/v1/account/sessions/revoke", accessToken, "sessionId" to sessionId)
    }

    /** Ends every session of the account but the one whose token asks; the number ended. */
    suspend fun revokeOtherSessions(accessToken: String): Int =
        send("/v1/account/sessions/revoke-others", accessToken).getInt("revoked")

    suspend fun listPlatformUsage(accessToken: String, limit: Int): List<PlatformUsageEntry> =
        list(send("/v1/account/usage?limit=$limit", accessToken, get = true).getJSONArray("usage")) {
            PlatformUsageEntry(
                it.getString("model"), it.getLong("promptTokens"), it.getLong("completionTokens"),
                it.getLong("totalTokens"), it.getDouble("quotaUsed"), it.getString("createdAt"),
            )
        }

    suspend fun getAiSettings(accessToken: String): AccountAiSettings {
        val json = send("/v1/account/ai-settings", accessToken, get = true)
        return AccountAiSettings(AiAccessMode.fromWireValue(json.optString("mode")), json.optString("gatewayUrl").ifBlank { null })
    }

    private suspend fun send(
        path: String,
        accessToken: String?,
        vararg form: Pair<String, String>,
        get: Boolean = false,
    ): JSONObject {
        val builder = Request.Builder().url(baseUrl + path)
        if (!get) builder.post(FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build())
        if (accessToken != null) builder.header("Authorization", "Bearer $accessToken")
        return OkHttpManager.enqueue(builder.build()).use { response ->
            val text = response.body.string()
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (!response.isSuccessful || json == null) {
                throw AccountApiException(
                    json?.optString("error").takeUnless { it.isNullOrBlank() } ?: "http_${response.code}",
                    json?.optString("message").takeUnless { it.isNullOrBlank() } ?: "账号服务请求失败（HTTP ${response.code}）",
                    response.code,
                )
            }
            json
        }
    }

    private fun user(json: JSONObject) =
        AccountUser(json.getString("id"), json.getString("email"), json.getString("createdAt"))

    private fun session(json: JSONObject): AccountSession {
        val user = user(json.getJSONObject("user"))
        return AccountSession(
            user,
            AccountTokens(
                json.getString("accessToken"), json.getString("accessExpiresAt"),
                json.getString("refreshToken"), json.getString("refreshExpiresAt"), user.id,
            ),
        )
    }

    private fun <T> list(array: JSONArray, item: (JSONObject) -> T): List<T> =
        (0 until array.length()).map { item(array.getJSONObject(it)) }
}
