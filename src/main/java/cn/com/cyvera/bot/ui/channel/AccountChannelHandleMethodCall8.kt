/*
 * Logs out and lists sessions as maps for the channel; logout deactivates the platform provider
 * before calling the repository's logout, the opposite order from account deletion.
 */
package cn.com.cyvera.bot.ui.channel

import cn.com.cyvera.baselib.account.OmniAccount

internal suspend fun AccountChannel.logoutAccount(): Any? {
    bestEffortDeactivatePlatformProvider()
    OmniAccount.repository().logout()
    return null
}

internal suspend fun AccountChannel.listSessions(): List<Map<String, Any?>> {
    val repository = OmniAccount.repository()
    return repository.authorized(agentAccess = true, repository.remote::listSessions).map { session ->
        mapOf(
            "id" to session.id,
            "expiresAt" to session.expiresAt,
            "createdAt" to session.createdAt,
            "lastUsedAt" to session.lastUsedAt,
            "current" to session.current
        )
    }
}
