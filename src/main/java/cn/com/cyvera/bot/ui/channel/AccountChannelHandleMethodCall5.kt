/*
 * Maps more account channel calls onto the shared account repository: password reset and change,
 * session revocation, usage listing and account deletion. Each handler reads its arguments first,
 * so a missing one fails before the repository is touched. Handlers with nothing to report return
 * null. None of them calls requireCloudServiceAccess itself.
 */
package cn.com.cyvera.bot.ui.channel

import cn.com.cyvera.baselib.account.OmniAccount
import io.flutter.plugin.common.MethodCall

internal suspend fun AccountChannel.resetPassword(call: MethodCall): Any? {
    val repository = OmniAccount.repository()
    val email = requiredString(call, "email")
    val newPassword = requiredString(call, "newPassword", trim = false)
    val verificationRequestId = requiredString(call, "verificationRequestId")
    val verificationCode = requiredString(call, "verificationCode")
    repository.resetPassword(
        email = email,
        newPassword = newPassword,
        verificationRequestId = verificationRequestId,
        verificationCode = verificationCode
    )
    return null
}

internal suspend fun AccountChannel.changePasswordCall(call: MethodCall): Any? {
    val repository = OmniAccount.repository()
    val currentPassword = requiredString(call, "currentPassword", trim = false)
    val newPassword = requiredString(call, "newPassword", trim = false)
    repository.changePassword(currentPassword, newPassword)
    return null
}

internal suspend fun AccountChannel.deleteAccountCall(call: MethodCall): Any? {
    val repository = OmniAccount.repository()
    val sessionId = requiredString(call, "sessionId")
    repository.revokeSession(sessionId)
    return null
}

internal suspend fun AccountChannel.listUsage(call: MethodCall): List<Map<String, Any?>> {
    // A missing limit defaults to 20, and toInt truncates fractions, so 25.9 becomes 25. The
    // result must then lie in 1..100, or require throws IllegalArgumentException.
    val limit = call.argument<Number>("limit")?.toInt() ?: 20
    val repository = OmniAccount.repository()
    require(limit in 1..100) { "limit must be between 1 and 100" }
    // authorized hands the access token to the remote call; each usage entry is then flattened
    // into a map.
    return repository.authorized(agentAccess = true) { accessToken ->
        repository.remote.listPlatformUsage(accessToken, limit)
    }.map { entry ->
        mapOf(
            "model" to entry.model,
            "promptTokens" to entry.promptTokens,
            "completionTokens" to entry.completionTokens,
            "totalTokens" to entry.totalTokens,
            "quotaUsed" to entry.quotaUsed,
            "createdAt" to entry.createdAt
        )
    }
}

internal suspend fun AccountChannel.deleteCurrentAccount(call: MethodCall): Any? {
    val repository = OmniAccount.repository()
    val currentPassword = requiredString(call, "currentPassword", trim = false)
    repository.deleteAccount(currentPassword)
    // Deactivation runs only after deleteAccount returns, so a throwing deletion leaves the
    // platform provider untouched.
    bestEffortDeactivatePlatformProvider()
    return null
}
