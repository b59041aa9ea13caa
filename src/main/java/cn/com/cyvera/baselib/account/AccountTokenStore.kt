package cn.com.cyvera.baselib.account

import android.content.Context

/** Keeps the signed-in session's tokens in the app's private "omni_account" preferences. */
class AccountTokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("omni_account", Context.MODE_PRIVATE)

    fun read(): AccountTokens? {
        val accessToken = prefs.getString("access_token", null) ?: return null
        return AccountTokens(
            accessToken,
            prefs.getString("access_expires_at", "").orEmpty(),
            prefs.getString("refresh_token", "").orEmpty(),
            prefs.getString("refresh_expires_at", "").orEmpty(),
            prefs.getString("local_user_id", null),
        )
    }

    fun write(tokens: AccountTokens) {
        prefs.edit()
            .putString("access_token", tokens.accessToken)
            .putString("access_expires_at", tokens.accessExpiresAt)
            .putString("refresh_token", tokens.refreshToken)
            .putString("refresh_expires_at", tokens.refreshExpiresAt)
            .putString("local_user_id", tokens.localUserId)
            .commit()
    }

    fun clear() {
        prefs.edit().clear().commit()
    }
}
