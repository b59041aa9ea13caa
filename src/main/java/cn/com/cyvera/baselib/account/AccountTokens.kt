/*
 * Access and refresh tokens, each with its expiry string, plus an optional local user id.
 */
package cn.com.cyvera.baselib.account

data class AccountTokens(
    val accessToken: String,
    val accessExpiresAt: String,
    val refreshToken: String,
    val refreshExpiresAt: String,
    val localUserId: String?,
)
