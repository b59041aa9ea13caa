package cn.com.cyvera.baselib.llm

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import java.util.HashSet

/** A provider profile's secrets: its API key and custom headers. */
data class ModelProviderSecrets(
    val apiKey: String = "",
    val customHeaders: Map<String, String> = emptyMap(),
)

/**
 * Provider secrets in EncryptedSharedPreferences (file omni_model_provider_secrets, master key in
 * the Android keystore): one JSON entry per profile, and single legacy values by name.
 */
class EncryptedModelProviderSecretStore(val context: Context) : ModelProviderSecretStore {
    private val gson = Gson()
    private val preferences: SharedPreferences by lazy { androidx.work.WorkerLambda0(8, this).invoke() as SharedPreferences }

    fun openPreferences(): SharedPreferences {
        val keyBuilder = MasterKey.Builder(context)
        keyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        // Keys use AES-256-SIV, which is deterministic, so the same key name always maps
        // to the same stored entry. Values use AES-256-GCM.
        return EncryptedSharedPreferences.create(
            context,
            "omni_model_provider_secrets",
            keyBuilder.build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    override fun readProfile(profileId: String): ModelProviderSecrets? =
        preferences.getString(PROFILE + profileId, null)?.let { runCatching { gson.fromJson(it, ModelProviderSecrets::class.java) }.getOrNull() }

    override fun writeProfile(profileId: String, secrets: ModelProviderSecrets) {
        check(preferences.edit().putString(PROFILE + profileId, gson.toJson(secrets)).commit()) { "provider secrets were not saved" }
    }

    override fun deleteProfile(profileId: String) {
        preferences.edit().remove(PROFILE + profileId).commit()
    }

    override fun deleteProfilesExcept(keepIds: HashSet<*>) {
        val editor = preferences.edit()
        preferences.all.keys.filter { it.startsWith(PROFILE) && it.removePrefix(PROFILE) !in keepIds }.forEach(editor::remove)
        editor.commit()
    }

    override fun readLegacy(name: String): String? = preferences.getString(LEGACY + name, null)

    override fun writeLegacy(name: String, value: String?) {
        preferences.edit().putString(LEGACY + name, value).commit()
    }

    private companion object {
        const val PROFILE = "profile:"
        const val LEGACY = "legacy:"
    }
}
