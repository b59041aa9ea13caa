/*
 * Validates the method name synchronously, then runs each call on an IO coroutine. Argument checks
 * run inside the same try block, so a bad profile or attempt id becomes an error reply. Success is
 * posted back on the main thread through ChatGptOAuthChannelHandleLambda.
 */
package cn.com.cyvera.bot.ui.channel

import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.chatgpt.ChatGptOAuthException
import cn.com.cyvera.baselib.llm.chatgpt.ChatGptOAuthManager
import cn.com.cyvera.baselib.util.OmniLog
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The ChatGPT sign-in channel ("cn.com.cyvera.bot/chatgpt_oauth"): starts, polls and cancels a
 * browser sign-in of a ChatGPT OAuth provider profile, reads its account and logs it out. A failure
 * replies with its code when it is one of CHATGPT_SAFE_ERROR_CODES, else with login_failed.
 */
class ChatGptOAuthChannel {
    /**
     * SupervisorJob keeps one failed call from cancelling the other calls launched in this scope.
     */
    @JvmField
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun setChannel(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(::handleMethodCall)
    }

    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val wrapper = MethodResultWrapper(result)
        // Unknown methods are rejected before any coroutine starts.
        if (call.method !in METHODS) {
            wrapper.notImplemented()
            return
        }
        scope.launch {
            val response = try {
                when (call.method) {
                    "startChatGptLogin" -> ChatGptOAuthManager.startLogin(profileId(call))
                    "getChatGptLoginStatus" -> ChatGptOAuthManager.loginStatus(attemptId(call))
                    "cancelChatGptLogin" -> ChatGptOAuthManager.cancelLogin(attemptId(call)).let { null }
                    "getChatGptAccount" -> ChatGptOAuthManager.account(profileId(call))
                    else -> profileId(call).let { profileId ->
                        // The loopback listeners go first, then the tokens are cleared and revoked.
                        ChatGptOAuthManager.closeListenersForProfile(profileId)
                        ChatGptOAuthManager.requireCoordinator().logout(profileId)
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a cancelled coroutine does not answer as a
                // failure.
                throw error
            } catch (error: Exception) {
                // Only listed codes reach Flutter; an invalid_profile error keeps its code only if
                // that code is in the safe set, and every other error becomes login_failed.
                val safe = (error as? ChatGptOAuthException)?.takeIf { it.code in ChatGptOAuthFailureKt.CHATGPT_SAFE_ERROR_CODES }
                val failure = ChatGptAuthFailure(call.method, safe?.code ?: "login_failed")
                // The full exception is logged, while the reply carries only the safe message or a
                // generic one.
                OmniLog.w(TAG, failure.toString(), error)
                withContext(Dispatchers.Main) {
                    wrapper.error(failure.errorCode, safe?.message ?: "ChatGPT sign-in could not be completed. Please try again.", null)
                }
                return@launch
            }
            // cancelChatGptLogin maps its result to null, so Flutter receives a null success.
            withContext(Dispatchers.Main, ChatGptOAuthChannelHandleLambda(wrapper, response))
        }
    }

    companion object {
        const val CHANNEL = "cn.com.cyvera.bot/chatgpt_oauth"
        private const val TAG = "ChatGptOAuthChannel"

        /**
         * The when in handleMethodCall treats its else branch as logout, which is sound only
         * because this set admits logoutChatGpt as the fifth name.
         */
        @JvmField
        val METHODS: Set<String> = setOf(
            "startChatGptLogin",
            "getChatGptLoginStatus",
            "cancelChatGptLogin",
            "getChatGptAccount",
            "logoutChatGpt"
        )

        /**
         * A missing or blank attemptId throws invalid_attempt.
         */
        @JvmStatic
        fun attemptId(builder: MethodCall): String {
            return builder.argument<String>("attemptId")?.takeIf { it.isNotBlank() }
                ?: throw ChatGptOAuthException("invalid_attempt", "Missing sign-in attempt.")
        }

        /**
         * The id is trimmed before lookup, so " abc " resolves as "abc"; an unknown id, or a
         * profile whose sourceType is not chatgpt_oauth, throws invalid_profile.
         */
        @JvmStatic
        fun profileId(builder: MethodCall): String {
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
