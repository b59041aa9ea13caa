package cn.com.cyvera.baselib.account

import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The signed-in account: its session (tokens in tokenStore) and the calls made for it through
 * remote. sessionGeneration changes whenever the account signs in or out, so work bound to an
 * older session can tell it has ended.
 */
class AccountRepository(
    val remote: AccountRemoteClient,
    val tokenStore: AccountTokenStore,
    private val cloudServiceAccess: () -> CloudServiceAccessState,
) {
    val sessionLock = Any()
    private val generation = MutableStateFlow(0L)
    val sessionGeneration: StateFlow<Long> = generation

    fun isSignedIn(): Boolean = synchronized(sessionLock) { tokenStore.read() != null }

    /** Throws when the account signed in or out since the given generation. */
    fun requireSessionGeneration(generation: Long) {
        if (sessionGeneration.value != generation) throw AccountNotAuthenticatedException()
    }

    /** Throws when the app's cloud-service version policy does not allow this version. */
    fun requireCloudServiceAccess() {
        val state = cloudServiceAccess()
        if (!state.allowed) {
            throw AccountApiException(
                "cloud_service_unavailable",
                state.message.ifBlank { "当前版本已不能使用云服务，请更新应用" },
                426,
            )
        }
    }

    suspend fun login(email: String, password: String): AccountUser {
        requireCloudServiceAccess()
        val session = remote.login(email, password)
        replaceSession(session.tokens)
        return session.user
    }

    /** Trades the refresh token for new tokens; a refused refresh ends the session. */
    suspend fun refreshSession(): AccountTokens = refreshedSession().tokens

    /** The signed-in user, as the cloud describes it with a refreshed session. */
    suspend fun currentUser(): AccountUser = refreshedSession().user

    private suspend fun refreshedSession(): AccountSession {
        val (stored, startGeneration) = synchronized(sessionLock) { tokenStore.read() to generation.value }
        val tokens = stored ?: throw AccountNotAuthenticatedException()
        val refreshed = try {
            remote.refresh(tokens.refreshToken)
        } catch (e: AccountApiException) {
            if (e.statusCode == 401) replaceSession(null)
            throw e
        }
        synchronized(sessionLock) {
            if (generation.value != startGeneration) throw AccountNotAuthenticatedException()
            tokenStore.write(refreshed.tokens)
        }
        return refreshed
    }

    /** Refreshes the tokens when the access token expires within skewSeconds of now (or its expiry can't be read); signed out, nothing. */
    suspend fun refreshSessionIfNeeded(now: Instant, skewSeconds: Long): AccountTokens? {
        val tokens = synchronized(sessionLock) { tokenStore.read() } ?: return null
        val expiresAt = runCatching { Instant.parse(tokens.accessExpiresAt) }.getOrNull()
        return if (expiresAt != null && expiresAt.isAfter(now.plusSeconds(skewSeconds))) tokens else refreshSession()
    }

    /**
     * Runs block with the user id and access token of the session of the given generation; a 401
     * from block refreshes the token once and runs it again.
     */
    suspend fun <T> withCloudAccessToken(
        generation: Long,
        expectedCurrentUserId: String?,
        forceRefresh: Boolean,
        block: suspend (String, String) -> T,
    ): T {
        val tokens = synchronized(sessionLock) {
            if (generation != sessionGeneration.value) throw AccountNotAuthenticatedException()
            tokenStore.read() ?: throw AccountNotAuthenticatedException()
        }
        if (expectedCurrentUserId != null && tokens.localUserId != expectedCurrentUserId) {
            throw AccountNotAuthenticatedException()
        }
        val current = if (forceRefresh) refreshSession() else tokens
        val userId = current.localUserId.orEmpty()
        return try {
            block(userId, current.accessToken)
        } catch (e: AccountApiException) {
            if (e.statusCode != 401 || forceRefresh) throw e
            block(userId, refreshSession().accessToken)
        }
    }

    /** Runs block with the current access token; agentAccess calls also need cloud-service access. */
    suspend fun <T> authorized(agentAccess: Boolean, block: suspend (String) -> T): T {
        if (agentAccess) requireCloudServiceAccess()
        return withCloudAccessToken(sessionGeneration.value, null, false) { _, token -> block(token) }
    }

    suspend fun resetPassword(email: String, newPassword: String, verificationRequestId: String, verificationCode: String) {
        requireCloudServiceAccess()
        remote.resetPassword(email, newPassword, verificationRequestId, verificationCode)
    }

    suspend fun changePassword(currentPassword: String, newPassword: String) {
        authorized(true) { remote.changePassword(it, currentPassword, newPassword) }
    }

    suspend fun revokeSession(sessionId: String) {
        authorized(true) { remote.revokeSession(it, sessionId) }
    }

    suspend fun deleteAccount(currentPassword: String) {
        authorized(true) { remote.deleteAccount(it, currentPassword) }
        replaceSession(null)
    }

    suspend fun getAiSettings(): AccountAiSettings = authorized(true, remote::getAiSettings)

    /** Ends the session on the cloud when it can be reached, and always here. */
    suspend fun logout() {
        val tokens = synchronized(sessionLock) { tokenStore.read() } ?: return
        runCatching { remote.logout(tokens.accessToken) }
        replaceSession(null)
    }

    private fun replaceSession(tokens: AccountTokens?) = synchronized(sessionLock) {
        if (tokens == null) tokenStore.clear() else tokenStore.write(tokens)
        generation.value++
    }
}
