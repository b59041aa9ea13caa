/*
 * Issues ChatGPT access tokens for profiles and runs browser sign-in, polling, cancellation and
 * logout against a credential store and a remote OAuth service. Every read and write of the store
 * and of the in-memory maps happens inside one monitor, and none of the shown network calls do.
 * The usual pattern is to take a snapshot and the profile's generation, call the remote outside
 * the monitor, then recheck both before writing. Completing a login or logging out bumps the
 * generation, which makes older attempts and in-flight refreshes fail with login_cancelled.
 * Sign-in runs in order: beginLogin, then completeLogin with the redirect callback, while
 * loginStatus is polled.
 */
package cn.com.cyvera.baselib.llm.chatgpt

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns refresh serialization and login attempts.
 */
internal class ChatGptOAuthCoordinator(
    internal val store: ChatGptCredentialStore,
    private val remote: OpenAiChatGptOAuthRemote,
    private val nowMillis: () -> Long = System::currentTimeMillis
) {
    /**
     * Monitor guarding generations, refreshLocks, attempts and every store access in this class;
     * the shown code never holds it across a remote call.
     */
    internal val lock = Any()
    /**
     * Per-profile counter, read as 0 when absent; incremented on successful login completion and
     * on logout, and captured by attempts and refresh snapshots for later comparison.
     */
    internal val generations = linkedMapOf<String, Long>()
    /**
     * One coroutine Mutex per profile, created lazily and never removed here; it lets only one
     * accessToken call per profile reach the refresh path at a time, and logout inspects it.
     */
    private val refreshLocks = linkedMapOf<String, Mutex>()
    /**
     * Attempts keyed by their random id in insertion order; finished entries stay so loginStatus
     * can report them, until beginLogin prunes at the cap.
     */
    private val attempts = linkedMapOf<String, Attempt>()

    /**
     * Returns a usable access token: it returns the stored token while it has more than 60 seconds
     * left or cannot be refreshed yet. Otherwise it refreshes through the remote, clearing tokens
     * when no refresh token exists and the token has expired.
     */
    suspend fun accessToken(
        profileId: String,
        context: ProtocolProfileSelectionContext?
    ): String {
        // Creating the Mutex under the monitor keeps two concurrent callers from making separate
        // locks for the same profile.
        val lockForProfile = synchronized(lock) {
            refreshLocks.getOrPut(profileId) { Mutex() }
        }
        lockForProfile.withLock {
            // Registration and generation are taken together in one critical section; every later
            // check compares against this pair.
            val (registration, startedGeneration) = synchronized(lock) {
                // A selection context pinned to a different profile, or whose accountRevision
                // differs from the current generation counter, is rejected before the store is
                // read.
                if (
                    context != null &&
                    (context.profileId != profileId ||
                        context.accountRevision != generation(profileId))
                ) {
                    throw ChatGptOAuthException(
                        "login_cancelled",
                        "ChatGPT authorization was cancelled or changed."
                    )
                }
                val registration = store.read(profileId)
                    ?: throw ChatGptOAuthException(
                        "sign_in_required",
                        "Please sign in with ChatGPT again."
                    )
                if (!registration.hasTokens) {
                    throw ChatGptOAuthException(
                        "sign_in_required",
                        "Please sign in with ChatGPT again."
                    )
                }
                registration to generation(profileId)
            }
            // Uses the snapshot, so a plan change made after it was taken is not seen here.
            if (!registration.planEnabled) {
                throw ChatGptOAuthException(
                    "plan_disabled",
                    "ChatGPT plan usage is not enabled. Enable it by signing in again, or select another provider."
                )
            }
            // Token times are in epoch seconds, so milliseconds are divided down.
            val now = nowMillis() / 1000L
            // Example: with now=1000, expiresAtSeconds=1061 returns directly, while 1060 falls
            // through toward refresh.
            if (registration.expiresAtSeconds > now + 60L) {
                // Rechecking before returning keeps a token removed by a concurrent logout or
                // replaced by a new login from being handed out.
                synchronized(lock) { requireUnchanged(profileId, registration, startedGeneration) }
                return registration.accessToken!!
            }
            // Refresh is not allowed yet: with now=1000 and earliest=1030, a token expiring at
            // 1020 is still returned, but one expiring at 990 raises refresh_not_ready.
            if (registration.earliestRefreshAtSeconds > now) {
                if (registration.expiresAtSeconds <= now) {
                    throw ChatGptOAuthException(
                        "refresh_not_ready",
                        "ChatGPT authorization cannot be renewed yet. Please try again later."
                    )
                }
                synchronized(lock) { requireUnchanged(profileId, registration, startedGeneration) }
                return registration.accessToken!!
            }
            // A blank refresh token is treated the same as a missing one.
            val refreshToken = registration.refreshToken?.takeIf { it.isNotBlank() }
            if (refreshToken == null) {
                // Without a refresh token, a token that has not yet expired is still served even
                // inside the 60-second window.
                if (registration.expiresAtSeconds > now) {
                    synchronized(lock) { requireUnchanged(profileId, registration, startedGeneration) }
                    return registration.accessToken!!
                }
                // Tokens are wiped only if nothing changed since the snapshot; either way the
                // caller is told to sign in.
                synchronized(lock) {
                    clearTokensIfCurrent(profileId, registration, startedGeneration)
                }
                throw ChatGptOAuthException("sign_in_required", "Please sign in with ChatGPT again.")
            }
            // Coroutine cancellation must not interrupt the refresh-token
            // exchange or its storage transaction after the round trip returns.
            return withContext(NonCancellable) {
                coroutineContext.ensureActive()
                refresh(profileId, registration, startedGeneration)
            }.also {
                // Preserve the controller's cancellation boundary: shielded work may
                // finish, but no refreshed token is revealed to a cancelled request.
                coroutineContext.ensureActive()
            }
        }
    }

    /**
     * Builds the account view from one store read under the monitor; registered-but-tokenless
     * profiles report needsReauth, and a missing registration yields the same map as
     * DISCONNECTED_ACCOUNT.
     */
    fun account(profileId: String): Map<String, Any?> = synchronized(lock) {
        val registration = store.read(profileId)
        mapOf(
            "connected" to (registration?.hasTokens == true),
            "email" to registration?.email,
            "planEnabled" to (registration?.hasTokens == true && registration.planEnabled),
            "needsReauth" to (registration != null && !registration.hasTokens),
            "registered" to (registration != null),
            "revision" to (registration?.accountRevision ?: 0L)
        )
    }

    /**
     * Starts a sign-in attempt that expires after 5 * 60 * 1000 = 300000 ms. It gets fresh random
     * state, nonce and code verifier, records the current generation, and builds the authorization
     * URL from any existing registration.
     */
    fun beginLogin(profileId: String, redirectUri: String): Attempt = synchronized(lock) {
        if (profileId.isBlank()) {
            throw ChatGptOAuthException("invalid_profile", "Select a model provider before signing in.")
        }
        val registration = store.read(profileId)
        val clientId = store.derivedClientId()
        // Cancelling first leaves the new attempt as the only pending one for this profile.
        cancelPendingLocked(profileId)
        val verifier = ChatGptOAuthProtocol.randomSecret()
        val nonce = ChatGptOAuthProtocol.randomSecret()
        val state = ChatGptOAuthProtocol.randomSecret()
        val attempt = Attempt(
            id = java.util.UUID.randomUUID().toString(),
            profileId = profileId,
            generation = generation(profileId),
            registration = registration,
            redirectUri = redirectUri,
            state = state,
            nonce = nonce,
            verifier = verifier,
            authUrl = ChatGptOAuthProtocol.authorizationUrl(
                registration,
                clientId,
                redirectUri,
                state,
                nonce,
                verifier
            ),
            expiresAtMillis = nowMillis() + 5 * 60 * 1000L
        )
        // At 32 stored attempts, all non-pending entries are dropped; if 32 pending attempts
        // across profiles remain, the new one is refused.
        if (attempts.size >= 32) {
            attempts.entries.removeIf { it.value.status != "pending" }
            if (attempts.size >= 32) {
                throw ChatGptOAuthException("too_many_attempts", "Too many ChatGPT sign-in attempts are active.")
            }
        }
        attempts[attempt.id] = attempt
        attempt
    }

    /**
     * Only pending attempts change; unknown ids and finished attempts are ignored silently.
     */
    fun cancelLogin(attemptId: String): Unit = synchronized(lock) {
        attempts[attemptId]?.takeIf { it.status == "pending" }?.status = "cancelled"
    }

    /**
     * Handles the redirect callback in three phases: claim the attempt, exchange the code and
     * verify identity outside the monitor, then commit under the monitor. Failures after the claim
     * are recorded on the attempt instead of thrown.
     */
    suspend fun completeLogin(attemptId: String, callback: Map<String, String?>) {
        // Errors in this claim step propagate to the caller without marking the attempt. The
        // exchanging flag makes any second callback for the same attempt fail with
        // login_cancelled.
        val attempt = synchronized(lock) {
            val value = attempts[attemptId]
                ?: throw ChatGptOAuthException("login_cancelled", "ChatGPT authorization was cancelled or changed.")
            requireCurrent(value)
            if (value.exchanging) {
                throw ChatGptOAuthException("login_cancelled", "ChatGPT authorization was cancelled or changed.")
            }
            if (!ChatGptOAuthProtocol.stateMatches(value.state, callback["state"])) {
                throw ChatGptOAuthException("invalid_state", "ChatGPT sign-in response could not be verified.")
            }
            value.exchanging = true
            value
        }
        try {
            // Any error key, whatever its value, declines the login; it is checked only after the
            // state has matched.
            if (callback.containsKey("error")) {
                throw ChatGptOAuthException(
                    "authorization_declined",
                    "ChatGPT sign-in was not approved. You can try again."
                )
            }
            val clientId = ChatGptOAuthProtocol.issuedClientId(
                attempt.registration?.clientId,
                callback
            )
            // The code must be non-blank and at most 8192 characters.
            val code = callback["code"]?.takeIf { it.isNotBlank() && it.length <= 8192 }
                ?: throw ChatGptOAuthException("missing_code", "ChatGPT did not return an authorization code.")
            // On a first sign-in a tokenless registration holding only the client id is written
            // before the exchange; existing registrations are left untouched here.
            synchronized(lock) {
                requireCurrent(attempt)
                if (attempt.registration == null) {
                    store.write(
                        attempt.profileId,
                        ChatGptRegistration(
                            clientId = clientId,
                            subject = null,
                            email = null,
                            accessToken = null,
                            refreshToken = null,
                            idToken = null,
                            loginNonce = null,
                            expiresAtSeconds = 0L,
                            earliestRefreshAtSeconds = 0L,
                            scopes = emptySet(),
                            accountRevision = 0L
                        )
                    )
                }
            }
            // The verifier and redirect URI are the ones used to build this attempt's
            // authorization URL.
            val tokens = remote.exchange(clientId, code, attempt.verifier, attempt.redirectUri)
            val rawIdToken = tokens.idToken ?: throw ChatGptOAuthException(
                "invalid_identity",
                "ChatGPT did not return a verifiable identity. Please sign in again."
            )
            // The id token is checked against this attempt's nonce, which it must carry, and any
            // earlier subject.
            val identity = remote.identity(
                rawIdToken,
                clientId,
                attempt.nonce,
                attempt.registration?.subject,
                requireNonce = true
            )
            // A logout, newer attempt or timeout since the claim makes requireCurrent throw here,
            // so nothing is written.
            synchronized(lock) {
                requireCurrent(attempt)
                // Read only to derive the next account revision.
                val current = store.read(attempt.profileId)
                store.write(
                    attempt.profileId,
                    ChatGptRegistration(
                        clientId = clientId,
                        subject = identity.subject,
                        email = identity.email,
                        accessToken = tokens.accessToken,
                        refreshToken = tokens.refreshToken,
                        idToken = rawIdToken,
                        loginNonce = attempt.nonce,
                        expiresAtSeconds = expiry(tokens),
                        earliestRefreshAtSeconds = tokens.earliestRefreshAtSeconds,
                        scopes = tokens.scopes.orEmpty(),
                        accountRevision = nextRevision(current)
                    )
                )
                // Bumping the generation invalidates refresh snapshots and other attempts taken
                // before this login.
                generations[attempt.profileId] = generation(attempt.profileId) + 1L
                attempt.status = "completed"
            }
        } catch (error: CancellationException) {
            cancelLogin(attemptId)
            throw error
        } catch (error: Exception) {
            failLogin(
                attemptId,
                error as? ChatGptOAuthException ?: ChatGptOAuthException(
                    "login_failed",
                    "ChatGPT sign-in could not be completed. Please try again."
                )
            )
        }
    }

    /**
     * Unknown ids report cancelled. Timeout is applied lazily: a pending attempt polled at or
     * after expiresAtMillis becomes failed with login_timeout.
     */
    fun loginStatus(attemptId: String): Map<String, String?> = synchronized(lock) {
        val attempt = attempts[attemptId]
            ?: return mapOf("status" to "cancelled", "error" to "This sign-in attempt is no longer active.")
        if (attempt.status == "pending" && nowMillis() >= attempt.expiresAtMillis) {
            val error = ChatGptOAuthException("login_timeout", "ChatGPT sign-in timed out. Please try again.")
            attempt.status = "failed"
            attempt.error = error
        }
        mapOf(
            "attemptId" to attemptId,
            "status" to attempt.status,
            "error" to attempt.error?.message,
            "errorCode" to attempt.error?.code
        )
    }

    /**
     * Bumps the generation, cancels pending attempts and strips tokens while keeping the rest of
     * the registration, all under the monitor. It then revokes remotely using the pre-logout
     * snapshot; with no registration, revocation is skipped and counted as confirmed.
     */
    suspend fun logout(profileId: String): Map<String, Boolean> {
        val (snapshot, refreshWasInFlight) = synchronized(lock) {
            generations[profileId] = generation(profileId) + 1L
            cancelPendingLocked(profileId)
            val snapshot = store.read(profileId)
            if (snapshot != null) {
                store.write(profileId, snapshot.copy(
                    accessToken = null,
                    refreshToken = null,
                    idToken = null,
                    loginNonce = null,
                    expiresAtSeconds = 0L,
                    earliestRefreshAtSeconds = 0L,
                    scopes = emptySet(),
                    accountRevision = nextRevision(snapshot)
                ))
            }
            // A held refresh mutex means a refresh was running at logout; confirmation is then
            // reported as false even if revocation succeeds.
            snapshot to (refreshLocks[profileId]?.isLocked == true)
        }
        val remoteRevoked = snapshot?.let { remote.revoke(it) } ?: true
        return mapOf("remoteRevocationConfirmed" to (remoteRevoked && !refreshWasInFlight))
    }

    /**
     * Exchanges the snapshot's refresh token, then stores the result only if the generation and
     * the stored registration still match the snapshot. Any other outcome throws, and terminal
     * errors wipe tokens when nothing has changed.
     */
    private suspend fun refresh(
        profileId: String,
        snapshot: ChatGptRegistration,
        generation: Long,
        attempt: Int = 0
    ): String {
        val refreshToken = snapshot.refreshToken
            ?: throw ChatGptOAuthException("sign_in_required", "Please sign in with ChatGPT again.")
        return try {
            val tokens = remote.refresh(snapshot)
            // An id token is optional on refresh; when present its subject must equal the
            // snapshot's subject, and no nonce is required.
            val refreshedIdToken = tokens.idToken?.also { rawIdToken ->
                val identity = remote.identity(
                    token = rawIdToken,
                    clientId = snapshot.clientId,
                    expectedNonce = null,
                    expectedSubject = snapshot.subject,
                    requireNonce = false
                )
                if (identity.subject != snapshot.subject) {
                    throw ChatGptOAuthException(
                        "account_mismatch",
                        "ChatGPT returned a different account. Please sign in again."
                    )
                }
            }
            synchronized(lock) {
                requireUnchanged(profileId, snapshot, generation)
                // Copying keeps client id, subject and email; scopes fall back to the old set when
                // omitted, while idToken becomes null if the response carries none.
                val current = store.read(profileId) ?: snapshot
                store.write(
                    profileId,
                    current.copy(
                        accessToken = tokens.accessToken,
                        refreshToken = tokens.refreshToken,
                        idToken = refreshedIdToken,
                        expiresAtSeconds = expiry(tokens),
                        earliestRefreshAtSeconds = tokens.earliestRefreshAtSeconds,
                        scopes = tokens.scopes ?: current.scopes,
                        accountRevision = nextRevision(current)
                    )
                )
                tokens.accessToken
            }
        } catch (error: ChatGptOAuthException) {
            // A first-attempt refresh_conflict rereads the store after the same unchanged check;
            // sign-in is required when the reread holds no refresh token or still holds the one
            // just sent.
            if (error.code == "refresh_conflict" && attempt == 0) {
                val reread = synchronized(lock) {
                    requireUnchanged(profileId, snapshot, generation)
                    store.read(profileId)
                }
                if (reread == null || reread.refreshToken == null || reread.refreshToken == refreshToken) {
                    throw ChatGptOAuthException("sign_in_required", "Please sign in with ChatGPT again.")
                }
                return refresh(profileId, reread, generation, attempt + 1)
            }
            // Terminal errors wipe tokens only when nothing changed since the snapshot; the error
            // is rethrown either way.
            if (error.terminal) {
                synchronized(lock) { clearTokensIfCurrent(profileId, snapshot, generation) }
            }
            throw error
        }
    }

    /**
     * Callers are expected to hold the monitor; every shown caller does.
     */
    internal fun generation(profileId: String): Long = generations[profileId] ?: 0L

    /**
     * Example: receivedAtSeconds=1000 and expiresInSeconds=3600 give 4600; with
     * receivedAtSeconds=0 at now=2000 it gives 5600.
     */
    private fun expiry(tokens: ChatGptTokens): Long =
        (tokens.receivedAtSeconds.takeIf { it > 0L } ?: nowMillis() / 1000L) + tokens.expiresInSeconds

    /**
     * Called under the monitor; cancellation or a generation change is checked before timeout.
     */
    private fun requireCurrent(attempt: Attempt) {
        if (attempt.status != "pending" || generation(attempt.profileId) != attempt.generation) {
            throw ChatGptOAuthException("login_cancelled", "ChatGPT authorization was cancelled or changed.")
        }
        if (nowMillis() >= attempt.expiresAtMillis) {
            throw ChatGptOAuthException("login_timeout", "ChatGPT sign-in timed out. Please try again.")
        }
    }

    /**
     * Compares the live generation and the store's current registration with the snapshot; any
     * difference aborts as login_cancelled.
     */
    private fun requireUnchanged(
        profileId: String,
        snapshot: ChatGptRegistration,
        generation: Long
    ) {
        if (generation(profileId) != generation || store.read(profileId) != snapshot) {
            throw ChatGptOAuthException("login_cancelled", "ChatGPT authorization was cancelled or changed.")
        }
    }

    /**
     * Only a pending attempt takes the failure, so cancelled or completed attempts keep their
     * state.
     */
    private fun failLogin(
        attemptId: String,
        error: ChatGptOAuthException
    ) = synchronized(lock) {
        attempts[attemptId]?.takeIf { it.status == "pending" }?.let {
            it.status = "failed"
            it.error = error
        }
    }

    /**
     * Must be called while holding the monitor, as both callers do.
     */
    internal fun cancelPendingLocked(profileId: String) {
        attempts.values
            .filter { it.profileId == profileId && it.status == "pending" }
            .forEach { it.status = "cancelled" }
    }

    /**
     * Revisions keep rising even if the clock goes back: previous 5000 at now=4000 gives 5001,
     * while now=9000 gives 9000.
     */
    private fun nextRevision(snapshot: ChatGptRegistration?): Long =
        maxOf(nowMillis(), (snapshot?.accountRevision ?: 0L) + 1L)

    /**
     * Returns without writing when the generation moved or the stored registration no longer
     * matches the snapshot.
     */
    private fun clearTokensIfCurrent(
        profileId: String,
        snapshot: ChatGptRegistration,
        generation: Long
    ) {
        if (generation(profileId) != generation || store.read(profileId) != snapshot) return
        store.write(profileId, snapshot.copy(
            accessToken = null,
            refreshToken = null,
            idToken = null,
            loginNonce = null,
            expiresAtSeconds = 0L,
            earliestRefreshAtSeconds = 0L,
            scopes = emptySet(),
            accountRevision = nextRevision(snapshot)
        ))
    }

    companion object {
        /** What account() reports for a profile that was never signed in. */
        val DISCONNECTED_ACCOUNT: Map<String, Any?> = mapOf(
            "connected" to false,
            "email" to null,
            "planEnabled" to false,
            "needsReauth" to false,
            "registered" to false,
            "revision" to 0L
        )
    }

    /**
     * Mutable status moves from pending to cancelled, failed or completed; status, error and
     * exchanging are changed only under the coordinator's monitor.
     */
    internal class Attempt(
        val id: String,
        val profileId: String,
        val generation: Long,
        val registration: ChatGptRegistration?,
        val redirectUri: String,
        val state: String,
        val nonce: String,
        val verifier: String,
        val authUrl: String,
        val expiresAtMillis: Long
    ) {
        var status = "pending"
        var error: ChatGptOAuthException? = null
        var exchanging = false

        /**
         * Prints only the status, leaving state, nonce, verifier and authorization URL out of
         * string output.
         */
        override fun toString(): String = "ChatGptOAuthAttempt(status=$status)"
    }
}
