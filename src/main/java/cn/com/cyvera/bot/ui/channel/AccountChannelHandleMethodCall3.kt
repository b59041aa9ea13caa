/*
 * Handles the registration channel calls, all of which go straight to the repository's remote API.
 * Two handlers ask for an emailed code and differ only in the purpose tag they send. The third
 * registers an account with such a code. Each handler reads its required arguments before calling
 * requireCloudServiceAccess, so a missing argument fails before any access check or network call.
 */
package cn.com.cyvera.bot.ui.channel

import cn.com.cyvera.baselib.account.OmniAccount
import io.flutter.plugin.common.MethodCall

internal suspend fun AccountChannel.requestRegistrationCode(call: MethodCall): Map<String, Any?> {
    val repository = OmniAccount.repository()
    val email = requiredString(call, "email")
    repository.requireCloudServiceAccess()
    // The caller receives the challenge's requestId and expiry as a map; registerAccount later
    // expects a verificationRequestId and verificationCode.
    val challenge = repository.remote.requestEmailCode(email, "register")
    return mapOf(
        "requestId" to challenge.requestId,
        "expiresInSeconds" to challenge.expiresInSeconds
    )
}

internal suspend fun AccountChannel.requestPasswordResetCode(call: MethodCall): Map<String, Any?> {
    val repository = OmniAccount.repository()
    val email = requiredString(call, "email")
    repository.requireCloudServiceAccess()
    val challenge = repository.remote.requestEmailCode(email, "reset_password")
    return mapOf(
        "requestId" to challenge.requestId,
        "expiresInSeconds" to challenge.expiresInSeconds
    )
}

internal suspend fun AccountChannel.registerAccount(call: MethodCall): Any {
    val repository = OmniAccount.repository()
    val email = requiredString(call, "email")
    // The password is passed with trim = false, unlike the email and code arguments.
    val password = requiredString(call, "password", trim = false)
    val verificationRequestId = requiredString(call, "verificationRequestId")
    val verificationCode = requiredString(call, "verificationCode")
    repository.requireCloudServiceAccess()
    val user = repository.remote.register(
        email = email,
        password = password,
        verificationRequestId = verificationRequestId,
        verificationCode = verificationCode
    )

    return user.toPayload()
}
