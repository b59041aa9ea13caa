/*
 * Supplies values for EncryptedChatGptCredentialStore through one no-argument function object
 * whose branch is picked by variant. It returns Any?, so callers must cast to the chosen branch's
 * type.
 */
package cn.com.cyvera.baselib.llm.chatgpt

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

// Variant 0 opens the encrypted preferences; any other variant yields the persisted agent host id.
class ChatGptSecretsLambda0(
    private val store: EncryptedChatGptCredentialStore,
    private val variant: Int
) : () -> Any? {
    override fun invoke(): Any? {
        when (variant) {
            0 -> {
                val context = store.context
                // AES256-GCM master key; preference keys are encrypted with AES256-SIV and values
                // with AES256-GCM.
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                return EncryptedSharedPreferences.create(
                    context,
                    "omni_chatgpt_oauth_secrets",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            }
            else -> {
                var id: String? = store.preferences.getString("agent_host_id", null)
                // The id is generated once and then persisted, so later calls return the same
                // value.
                if (id == null) {
                    id = "urn:uuid:${UUID.randomUUID()}"
                    // commit writes synchronously and returns false on failure, which check turns
                    // into IllegalStateException; the read-back confirms the stored value.
                    check(store.preferences.edit().putString("agent_host_id", id).commit())
                    check(store.preferences.getString("agent_host_id", null) == id)
                }
                return id
            }
        }
    }
}
