package cn.com.cyvera.bot.ui.channel

import cn.com.cyvera.baselib.account.AccountApiException
import cn.com.cyvera.baselib.account.AccountNotAuthenticatedException
import cn.com.cyvera.baselib.account.OmniAccount
import cn.com.cyvera.baselib.llm.PlatformAiProvisioner
import cn.com.cyvera.baselib.util.OmniLog
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Collections
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The account channel ("cn.com.cyvera.bot/account"): sign-up with an e-mail code, sign-in, sessions,
 * usage, password change and reset, feedback, deletion and logout on the maker's cloud. Each call
 * runs off the main thread and replies on it; a failure replies with the cloud's error code (or
 * INVALID_ARGUMENT, NOT_AUTHENTICATED, CAIYAI_API_ERROR, ACCOUNT_ERROR) and its message.
 */
class AccountChannel {
    /** The compute-pool and feedback API client used by the Caiyai calls. */
    val caiyaiClient = CaiyaiApiClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun setChannel(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            handleMethodCall(call, MethodResultWrapper(result))
        }
    }

    fun handleMethodCall(call: MethodCall, result: MethodResultWrapper) {
        scope.launch {
            try {
                val value = when (call.method) {
                    "requestRegistrationCode" -> requestRegistrationCode(call)
                    "requestPasswordResetCode" -> requestPasswordResetCode(call)
                    "registerAccount" -> registerAccount(call)
                    "login" -> OmniAccount.repository()
                        .login(requiredString(call, "email"), requiredString(call, "password", trim = false))
                        .toPayload()
                    "resetPassword" -> resetPassword(call)
                    "changePassword" -> changePasswordCall(call)
                    "listSessions" -> listSessions()
                    "revokeSession" -> deleteAccountCall(call)
                    "revokeOtherSessions" -> revokeOtherSessions()
                    "listUsage" -> listUsage(call)
                    "getUsageStatistics" -> caiyai(call, 0)
                    "submitFeedback" -> caiyai(call, 1)
                    "deleteAccount" -> deleteCurrentAccount(call)
                    "logout" -> logoutAccount()
                    else -> {
                        withContext(Dispatchers.Main) { result.notImplemented() }
                        return@launch
                    }
                }
                withContext(Dispatchers.Main) { result.success(value) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                OmniLog.w("AccountChannel", "${call.method} failed: ${e.message}")
                val (code, details) = when (e) {
                    is AccountApiException -> e.code to e.statusCode
                    is AccountNotAuthenticatedException -> "NOT_AUTHENTICATED" to null
                    is CaiyaiApiException -> "CAIYAI_API_ERROR" to e.httpStatus
                    is IllegalArgumentException -> "INVALID_ARGUMENT" to null
                    else -> "ACCOUNT_ERROR" to null
                }
                withContext(Dispatchers.Main) { result.error(code, e.message, details) }
            }
        }
    }

    private suspend fun caiyai(call: MethodCall, classId: Int): Any? {
        val body = CaiyaiAccountChannelSetChannelResponseLambda(this, call, classId)
        return OmniAccount.repository().authorized(agentAccess = true) { accessToken -> body(accessToken) }
    }

    /** Signs out every other session of the account; the reply counts them. */
    suspend fun revokeOtherSessions(): Map<String, Any?> {
        val repository = OmniAccount.repository()
        val result = repository.authorized(true, repository.remote::revokeOtherSessions)
        // Gives a one-entry, read-only map keyed "revoked".
        return Collections.singletonMap("revoked", result)
    }

    /** The string argument under key (trimmed unless trim is false); missing or blank throws. */
    internal fun requiredString(call: MethodCall, key: String, trim: Boolean = true): String {
        val raw = call.argument<String>(key)
        val value = if (trim) raw?.trim() else raw
        require(!value.isNullOrBlank()) { "$key is required" }
        return value
    }

    /** Drops the platform AI route of the leaving account; a failure is only logged. */
    internal suspend fun bestEffortDeactivatePlatformProvider() {
        runCatching { PlatformAiProvisioner.deactivate() }
            .onFailure { OmniLog.w("AccountChannel", "Platform provider deactivation failed: ${it.message}") }
    }

    companion object {
        const val CHANNEL = "cn.com.cyvera.bot/account"
    }
}
