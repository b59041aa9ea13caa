/*
 * Stores per-user secret strings in encrypted shared preferences and checks endpoint URLs. Each
 * read, write or delete first turns the user id into a trimmed, length-bounded key, then gets the
 * lazily built preferences; if building them throws, the call reports failure instead of throwing.
 */
package cn.com.cyvera.baselib.util

import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import cn.com.cyvera.bot.App
import java.net.URI

object AppSecretStore {
    /** The app's secrets, in EncryptedSharedPreferences (file omni_app_secrets); unusable when the keystore is not. */
    @JvmField
    val preferencesOwner: Lazy<SharedPreferences> = lazy {
        val context = App.getInstance()
        EncryptedSharedPreferences.create(
            context,
            "omni_app_secrets",
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Kotlin's lazy keeps no value when its initializer throws, so every later call retries
     * creation and gets null while it keeps failing.
     */
    private fun Lazy<SharedPreferences>.getOrNull(): SharedPreferences? = runCatching { value }.getOrNull()

    @JvmStatic
    fun requireSafe(
        baseUrl: String,
        allowInsecureLocalEndpoint: Boolean,
    ): String {
        val trimmed = baseUrl.trim()
        require(trimmed.isNotEmpty()) { "User content endpoint URL is required." }
        // A URI syntax error becomes null here, so the caller gets the readable
        // IllegalArgumentException below instead.
        val parsed = runCatching { URI(trimmed) }.getOrNull()
        requireNotNull(parsed) { "User content endpoint URL is invalid." }
        // For example "example.com/api" has no scheme, is not absolute and is rejected.
        require(parsed.isAbsolute) { "User content endpoint URL must be absolute." }
        return CredentialEndpointSecurity.requireSafe(
            baseUrl = trimmed,
            allowInsecureLocalEndpoint = allowInsecureLocalEndpoint,
        )
    }

    @JvmStatic
    fun validateKey(userId: String): String? {
        val key = userId.trim()
        // A blank id such as "  ", or a trimmed id over 512 characters, gives null.
        return key.takeIf { it.isNotEmpty() && it.length <= 512 }
    }

    @Synchronized
    fun write(userId: String, secret: String): Boolean {
        val key = validateKey(userId) ?: return false
        val preferences = preferencesOwner.getOrNull() ?: return false
        // An empty secret removes the entry; delete re-enters this object's lock, which the JVM
        // permits.
        if (secret.isEmpty()) return delete(key)
        return runCatching {
            val committed = preferences.edit().putString(key, secret).commit()
            // Reading the value back confirms that the commit really holds the new secret.
            committed && preferences.getString(key, null) == secret
        }.getOrDefault(false)
    }

    @Synchronized
    fun readWithStatus(userId: String): SecretReadResult {
        val key = validateKey(userId) ?: return SecretReadResult(false, null)
        val preferences = preferencesOwner.getOrNull() ?: return SecretReadResult(false, null)
        return runCatching {
            SecretReadResult(
                true,
                preferences.getString(key, null)?.takeIf { it.isNotEmpty() },
            )
        }.getOrDefault(SecretReadResult(false, null))
    }

    @Synchronized
    fun delete(userId: String): Boolean {
        val key = validateKey(userId) ?: return false
        val preferences = preferencesOwner.getOrNull() ?: return false
        return runCatching {
            preferences.edit().remove(key).commit() && !preferences.contains(key)
        }.getOrDefault(false)
    }
}
