package cn.com.cyvera.baselib.llm.chatgpt

import android.content.Context
import android.content.SharedPreferences

/**
 * Registrations in EncryptedSharedPreferences (file omni_chatgpt_oauth_secrets, master key in the
 * Android keystore), one JSON entry per profile beside the install's agent host id.
 */
class EncryptedChatGptCredentialStore(val context: Context) : ChatGptCredentialStore {
    val preferences: SharedPreferences by lazy { ChatGptSecretsLambda0(this, 0).invoke() as SharedPreferences }

    override fun read(profileId: String): ChatGptRegistration? =
        safely { ChatGptSecretsLambda1(this, profileId, 0).invoke() as ChatGptRegistration? }

    override fun write(profileId: String, registration: ChatGptRegistration) = safely {
        check(preferences.edit().putString(key(profileId), ChatGptRegistrationCodec.gson.toJson(registration)).commit())
    }

    override fun remove(profileId: String) {
        safely { ChatGptSecretsLambda1(this, profileId, 1).invoke() }
    }

    override fun derivedClientId(): String = safely { ChatGptSecretsLambda0(this, 1).invoke() as String }

    companion object {
        @JvmStatic
        fun key(profileId: String): String = "registration:$profileId"
    }
}
