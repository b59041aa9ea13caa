/*
 * Pairs a signed-in user with that user's access and refresh tokens.
 */
package cn.com.cyvera.baselib.account

data class AccountSession(
    val user: AccountUser,
    val tokens: AccountTokens,
)
