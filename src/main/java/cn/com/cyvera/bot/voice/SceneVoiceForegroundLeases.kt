package cn.com.cyvera.bot.voice

import cn.com.cyvera.bot.ui.channel.`FileSaveChannel$1`
import kotlinx.coroutines.CompletableDeferred

/**
 * The foreground-service leases of read-aloud playback. Each playing message holds a lease; the first
 * lease starts the foreground service under a new generation, and a lease is ready once the service
 * of its generation is in the foreground (onForeground). When the last lease is released the service
 * is stopped; stopAll ends the leases of a generation (or all) and tells each owner why.
 */
class SceneVoiceForegroundLeases(
    private val startService: (Long) -> Unit,
    private val stopService: () -> Unit,
    private val clock: () -> Long,
) {
    class Lease(
        @JvmField val owner: Any?,
        @JvmField val onStopped: `FileSaveChannel$1`,
    ) {
        @JvmField val ready = CompletableDeferred<Unit>()

        /**
         * Volatile, so a deactivation on one thread is seen by isReady on another.
         */
        @Volatile
        @JvmField
        var active = true

        @JvmField var generation = 0L

        /** A cancelled or failed ready deferred counts as not ready, even while active. */
        val isReady: Boolean
            get() = this.active && this.ready.isCompleted && !this.ready.isCancelled
    }

    /** The leases held now; read and changed under this object's lock. */
    val activeLeases = LinkedHashSet<Lease>()
    private var generation = 0L
    private var foregroundGeneration: Long? = null
    private var startRequestedAt = 0L

    /**
     * Takes a lease for owner. The service is started when no generation is in the foreground or
     * starting, or when the last start got no answer within START_TIMEOUT_MS.
     */
    fun acquire(owner: Any?, onStopped: `FileSaveChannel$1`): Lease {
        val lease = Lease(owner, onStopped)
        val start: Long?
        synchronized(this) {
            val starting = activeLeases.isNotEmpty() && clock() - startRequestedAt < START_TIMEOUT_MS
            start = if (foregroundGeneration == generation && activeLeases.isNotEmpty() || starting) null else {
                generation += 1
                foregroundGeneration = null
                startRequestedAt = clock()
                generation
            }
            lease.generation = generation
            if (foregroundGeneration == generation) lease.ready.complete(Unit)
            activeLeases += lease
        }
        start?.let(startService)
        return lease
    }

    /** The service of that generation is in the foreground: its leases become ready. False for a stale generation. */
    fun onForeground(generation: Long): Boolean = synchronized(this) {
        if (generation != this.generation || activeLeases.isEmpty()) return false
        foregroundGeneration = generation
        activeLeases.forEach { it.ready.complete(Unit) }
        true
    }

    /** Gives the lease back; the service stops with the last one. */
    fun release(lease: Lease) {
        lease.active = false
        synchronized(this) { if (activeLeases.remove(lease) && activeLeases.isEmpty()) stop() }
    }

    /** Ends the leases of generation (all of them when null), giving each owner the message. */
    fun stopAll(generation: Long?, message: String?) {
        val stopped = synchronized(this) {
            activeLeases.filter { generation == null || it.generation == generation }.also { activeLeases.removeAll(it.toSet()) }
        }
        stopped.forEach { lease ->
            lease.active = false
            lease.ready.cancel()
            lease.onStopped.invoke(message)
        }
        synchronized(this) { if (activeLeases.isEmpty()) stop() }
    }

    private fun stop() {
        synchronized(this) {
            foregroundGeneration = null
            stopService()
        }
    }

    private companion object {
        const val START_TIMEOUT_MS = 10_000L
    }
}
