/*
 * Keeps a stored on/off switch for root access and the result of an asynchronous probe, published
 * as a StateFlow of snapshots. State changes happen while holding lock, but the probe itself runs
 * in scope outside it. A probe's result is applied only if no later change has bumped the
 * generation counter. Enabling or requesting access starts a probe or joins one already running,
 * and disabling cancels it. revoke is called whenever access is lost or refused.
 */
package cn.com.cyvera.baselib.privileged

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RootAccessController(
    internal val preferences: RootAccessPreferences,
    private val scope: CoroutineScope,
    internal val probe: suspend () -> RootAccessStatus,
    private val revoke: () -> Unit
) {

    internal val lock = Any()

    /** Set once PrivilegedCapabilityManager.initialize ran its start-up check. */
    internal var initialized = false

    /**
     * Initial status comes only from the stored switch: an enabled switch starts as NOT_GRANTED,
     * never GRANTED, until a probe confirms it.
     */
    internal val mutableState = MutableStateFlow(
        RootAccessSnapshot(
            enabled = preferences.prefs.getBoolean(KEY_ENABLED, false),
            status = if (preferences.prefs.getBoolean(KEY_ENABLED, false)) {
                RootAccessStatus.NOT_GRANTED
            } else {
                RootAccessStatus.DISABLED
            }
        )
    )

    val state: StateFlow<RootAccessSnapshot> = mutableState.asStateFlow()
    /**
     * The probe job in flight, if any; it is read and replaced only under lock.
     */
    private var pending: Deferred<*>? = null

    val snapshot: RootAccessSnapshot
        get() = state.value

    /**
     * Does nothing while disabled; otherwise it bumps the generation, so a probe that is still
     * running cannot overwrite the given status.
     */
    fun markUnavailable(status: RootAccessStatus) {
        synchronized(lock) {
            val snapshot = snapshot
            if (!snapshot.enabled) return
            preferences.setPreviouslyGranted(false)
            mutableState.value = snapshot.copy(status = status, generation = snapshot.generation + 1L)
            revoke()
        }
    }

    suspend fun requestAccess(): RootAccessSnapshot {
        val job = synchronized(lock) {
            // If access is already granted or the switch is off, no probe is started.
            if (!snapshot.enabled || snapshot.granted) return snapshot
            startCheck()
        }
        // Awaited outside the lock, since the probe needs the lock to publish its result.
        // A check cancelled by disabling ends the wait; only the caller's own cancellation propagates.
        try {
            job.await()
        } catch (e: CancellationException) {
            currentCoroutineContext().ensureActive()
        }
        return snapshot
    }

    suspend fun setEnabled(value: Boolean): RootAccessSnapshot {
        return if (value) {
            val job = synchronized(lock) {
                // Already granted: nothing changes. An enabled switch without a grant restarts a
                // probe or joins the running one.
                if (snapshot.granted) return snapshot
                preferences.prefs.edit()
                    .putBoolean(KEY_ENABLED, true)
                    .apply()
                mutableState.value = snapshot.copy(enabled = true)
                startCheck()
            }
            try {
                job.await()
            } catch (e: CancellationException) {
                currentCoroutineContext().ensureActive()
            }
            snapshot
        } else {
            synchronized(lock) {
                preferences.prefs.edit()
                    .putBoolean(KEY_ENABLED, false)
                    .apply()
                preferences.setPreviouslyGranted(false)
                mutableState.value = RootAccessSnapshot(
                    enabled = false,
                    status = RootAccessStatus.DISABLED,
                    generation = snapshot.generation + 1L
                )
                // The running probe is dropped here; a late result would be discarded anyway,
                // because the generation has already moved.
                pending?.cancel()
                pending = null
                revoke()
            }
            snapshot
        }
    }

    /**
     * Callers hold lock. Example: at generation 3 this publishes CHECKING with token 4; if
     * markUnavailable or disabling moves the generation to 5 before the probe returns, the result
     * is ignored.
     */
    internal fun startCheck(): Deferred<*> {
        // A probe that is still active is shared rather than started twice.
        pending?.let { running ->
            if (running.isActive) {
                return running
            }
        }
        val token = snapshot.generation + 1L
        preferences.setPreviouslyGranted(false)
        mutableState.value = snapshot.copy(status = RootAccessStatus.CHECKING, generation = token)
        return scope.async {
            val result = probe()
            synchronized(lock) {
                // A newer state change supersedes this check's result.
                if (snapshot.enabled && snapshot.generation == token) {
                    preferences.setPreviouslyGranted(result == RootAccessStatus.GRANTED)
                    mutableState.value = snapshot.copy(status = result)
                    if (result != RootAccessStatus.GRANTED) {
                        revoke()
                    }
                }
            }
        }.also { job ->
            pending = job
        }
    }

    private companion object {
        /**
         * Preference key read at construction and written by setEnabled.
         */
        private const val KEY_ENABLED = "enabled"
    }
}
