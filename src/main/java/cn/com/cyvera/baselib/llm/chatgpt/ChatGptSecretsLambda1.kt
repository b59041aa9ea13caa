/*
 * Reads or deletes the registration stored under key(accountId). Reads return a
 * ChatGptRegistration or null, and deletion returns Unit, so callers cast the Any? result.
 */
package cn.com.cyvera.baselib.llm.chatgpt

// Variant 0 reads a stored registration; any other variant deletes it.
class ChatGptSecretsLambda1(
    private val store: EncryptedChatGptCredentialStore,
    private val accountId: String,
    private val variant: Int
) : () -> Any? {
    override fun invoke(): Any? {
        when (variant) {
            0 -> {
                val string: String? = store.preferences.getString(EncryptedChatGptCredentialStore.key(accountId), null)
                // A missing entry returns null without decoding.
                if (string == null) {
                    return null
                }
                val decoded = ChatGptRegistrationCodec.decode(string)
                val registration = decoded.registration
                // Older encodings are rewritten in the current format.
                if (decoded.needsRewrite) {
                    store.write(accountId, registration)
                }
                return registration
            }
            else -> {
                // Removal is confirmed twice: commit must succeed and the key must be gone, or
                // IllegalStateException is thrown.
                check(store.preferences.edit().remove(EncryptedChatGptCredentialStore.key(accountId)).commit())
                check(!store.preferences.contains(EncryptedChatGptCredentialStore.key(accountId)))
                return Unit
            }
        }
    }
}
