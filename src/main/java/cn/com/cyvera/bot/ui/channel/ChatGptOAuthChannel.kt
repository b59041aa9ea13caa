package cn.com.cyvera.bot.ui.channel

import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.chatgpt.ChatGptOAuthException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.FormBody

class ChatGptOAuthChannel {
    /**
     * SupervisorJob keeps one failed child from cancelling the other calls launched on this IO
     * scope.
     */
    @JvmField
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        @JvmField
        val METHODS: Set<String> = setOf(
            "startChatGptLogin",
            "getChatGptLoginStatus",
            "cancelChatGptLogin",
            "getChatGptAccount",
            "logoutChatGpt"
        )

        @JvmStatic
        fun attemptId(builder: FormBody.Builder): String {
            // Missing or blank ids throw invalid_attempt.
            return builder.argument<String>("attemptId")?.takeIf { it.isNotBlank() }
                ?: throw ChatGptOAuthException("invalid_attempt", "Missing sign-in attempt.")
        }

        @JvmStatic
        fun profileId(builder: FormBody.Builder): String {
            // The id is trimmed before lookup and returned trimmed; it must name an existing
            // chatgpt_oauth profile.
            val profileIdValue = builder.argument<String>("profileId").orEmpty().trim()
            val profile = ModelProviderConfigStore.getProfile(profileIdValue)
            if (profile == null || profile.sourceType != "chatgpt_oauth") {
                throw ChatGptOAuthException(
                    "invalid_profile",
                    "Select a ChatGPT OAuth provider first."
                )
            }
            return profileIdValue
        }
    }
}
