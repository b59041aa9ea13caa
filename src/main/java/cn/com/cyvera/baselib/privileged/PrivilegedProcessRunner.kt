/*
 * Runs an external command, optionally as root through su, and returns its exit code, captured
 * output and an error tag. execute calls launch, which works under one lock: it checks both
 * admission callbacks and refuses a requestId that is still active. In root mode it also wraps the
 * command in a supervisor script with a random grant marker and a lease file. execute then drains
 * stdout and stderr on daemon threads, waits up to the timeout and strips the marker from stderr.
 * ManagedProcess.close deletes the lease, stops the process, closes its streams and frees the
 * requestId, so an id can be reused only after close.
 */
package cn.com.cyvera.baselib.privileged

import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Root mode needs a non-null leaseDirectory; the root watcher keeps the child alive only while
 * kill -0 on ownerPid succeeds.
 */
class PrivilegedProcessRunner(
    internal val root: Boolean = false,
    private val leaseDirectory: File? = null,
    private val ownerPid: Int = 0,
    private val admission: () -> Boolean = { true },
    private val accessDenied: () -> Unit = {},
    private val startProcess: (List<String>) -> Process = { command ->
        ProcessBuilder(command).redirectErrorStream(false).start()
    },
) {
    private val lock = Any()
    // Maps each running requestId to its process; launch adds entries and the close callback
    // removes them.
    private val active = ConcurrentHashMap<String, ManagedProcess>()

    fun execute(
        requestId: String,
        command: List<String>,
        timeoutSeconds: Long,
        admitCommittedWork: () -> Boolean,
    ): PrivilegedProcessResult {
        val managed = try {
            launch(requestId, command, admitCommittedWork)
        } catch (exception: IllegalStateException) {
            // Only the admission failure becomes a result; request_already_running,
            // root_storage_unavailable and other exceptions propagate to the caller.
            if (exception.message == "privileged_access_changed") {
                return PrivilegedProcessResult(
                    error = "privileged_access_changed",
                )
            }
            throw exception
        } catch (_: IOException) {
            // IOException from createTempFile or startProcess is reported by mode rather than
            // thrown.
            return PrivilegedProcessResult(
                error = if (root) "root_unavailable" else "process_unavailable",
            )
        }
        // use closes the process on every path, deleting the lease and freeing the requestId.
        return managed.use { process ->
            val stdout = OutputCollector()
            val stderr = OutputCollector()
            val stdoutReader = thread(isDaemon = true, start = true) {
                copyStream(process.process.inputStream, stdout)
            }
            val stderrReader = thread(isDaemon = true, start = true) {
                copyStream(process.process.errorStream, stderr)
            }
            // Closing stdin gives the child EOF; in root mode the script passes its stdin on
            // through <&0.
            process.process.outputStream.close()
            val finished = process.process.waitFor(timeoutSeconds, TimeUnit.SECONDS)
            val exitCode = if (finished) process.process.exitValue() else null
            // On timeout the process is killed at once so the readers reach EOF; exitCode stays
            // null.
            if (!finished) {
                process.close()
            }
            // Each join is capped at one second; a reader still alive afterwards yields
            // output_incomplete.
            stdoutReader.join(1000L)
            stderrReader.join(1000L)
            val stderrText = stderr.text()
            val marker = process.grantMarker
            // The root supervisor prints the marker to stderr only once su has granted uid 0.
            val grantEvidence = marker == null || stderrText.contains("$marker\n")
            // If su refuses, the script never prints the marker, so a finished run lacks it and
            // accessDenied fires; a timed-out run never triggers the callback.
            if (finished && !grantEvidence) {
                accessDenied()
            }
            PrivilegedProcessResult(
                exitCode = exitCode,
                stdout = stdout.text(),
                stderr = if (marker != null) stderrText.replace("$marker\n", "") else stderrText,
                timedOut = !finished,
                truncated = stdout.truncated ||
                    stderr.truncated,
                error = when {
                    // root_denied is checked first, so it wins over output_incomplete.
                    finished && !grantEvidence -> "root_denied"
                    stdoutReader.isAlive || stderrReader.isAlive ->
                        "output_incomplete"
                    else -> null
                },
            )
        }
    }

    internal fun launch(
        requestId: String,
        command: List<String>,
        admitCommittedWork: () -> Boolean,
    ): ManagedProcess {
        synchronized(lock) {
            // Admission and registration share the lock, so two launches cannot interleave between
            // the check and the put.
            if (!admission() || !admitCommittedWork()) {
                throw IllegalStateException("privileged_access_changed")
            }
            check(!active.containsKey(requestId)) {
                "request_already_running"
            }
            // A fresh marker per launch; execute matches it only with its trailing newline.
            val grant = if (root) "__OMNI_ROOT_${UUID.randomUUID()}__" else null
            val lease = if (root) {
                val directory = requireNotNull(leaseDirectory)
                check(directory.isDirectory || directory.mkdirs()) {
                    "root_storage_unavailable"
                }
                File.createTempFile("process-", ".lease", directory)
            } else {
                null
            }
            val launchCommand = try {
                if (root) {
                    listOf(
                        "su",
                        "-c",
                        rootSupervisor(command, grant!!, lease!!),
                    )
                } else {
                    command
                }
            } catch (exception: Exception) {
                // The lease is deleted if building the script or starting the process fails, so no
                // file is left behind.
                lease?.delete()
                throw exception
            }
            val process = try {
                startProcess(launchCommand)
            } catch (exception: Exception) {
                lease?.delete()
                throw exception
            }
            // lateinit lets the callback reference its own instance; remove(key, value) drops the
            // entry only while it still maps to this instance.
            lateinit var managed: ManagedProcess
            managed = ManagedProcess(process, grant, lease) {
                active.remove(requestId, managed)
            }
            active[requestId] = managed
            return managed
        }
    }

    // Runs the command in its own session and kills that process group once the
    // lease file is gone or the owner process has died.
    private fun rootSupervisor(
        command: List<String>,
        grant: String,
        lease: File,
    ): String {
        // Every argument is single-quoted; exec makes the command replace the inner shell.
        val execCommand = "exec " + command.joinToString(" ") { shellQuote(it) }
        // The script exits 77 unless it runs as uid 0. setsid puts the child in its own group so
        // kill -- -pid reaches the whole group. The watcher polls every 0.2 seconds. The trap
        // cleans up and exits 143, and otherwise the child's exit status is passed on.
        return """
            [ "${'$'}(id -u)" = 0 ] || exit 77
            printf '%s\n' ${shellQuote(grant)} >&2
            /system/bin/setsid /system/bin/sh -c ${shellQuote(execCommand)} <&0 &
            omni_child=${'$'}!
            (
                while [ -f ${shellQuote(lease.absolutePath)} ] && kill -0 $ownerPid 2>/dev/null; do
                    sleep 0.2
                done
                kill -TERM -- -${'$'}omni_child 2>/dev/null
                sleep 0.2
                kill -KILL -- -${'$'}omni_child 2>/dev/null
            ) </dev/null >/dev/null 2>&1 &
            omni_watch=${'$'}!
            omni_cleanup() {
                if kill -0 -- -${'$'}omni_child 2>/dev/null; then
                    kill -TERM -- -${'$'}omni_child 2>/dev/null
                    sleep 0.2
                    kill -KILL -- -${'$'}omni_child 2>/dev/null
                fi
                kill ${'$'}omni_watch 2>/dev/null
                wait ${'$'}omni_watch 2>/dev/null
            }
            trap 'omni_cleanup; exit 143' HUP INT TERM
            wait ${'$'}omni_child
            omni_exit=${'$'}?
            omni_cleanup
            exit ${'$'}omni_exit
        """.trimIndent()
    }

    internal class ManagedProcess(
        val process: Process,
        val grantMarker: String?,
        private val lease: File?,
        private val released: () -> Unit,
    ) : AutoCloseable {
        private val closed = AtomicBoolean()

        override fun close() {
            // compareAndSet makes close idempotent, since both the timeout path and use call it.
            if (!closed.compareAndSet(false, true)) return
            lease?.delete()
            try {
                // Give the root supervisor time to notice the removed lease and stop the child.
                if (lease != null && process.isAlive) {
                    process.waitFor(800L, TimeUnit.MILLISECONDS)
                }
                if (process.isAlive) {
                    process.destroy()
                }
                // The process gets 200 ms after destroy before it is killed by force.
                if (process.isAlive &&
                    !process.waitFor(200L, TimeUnit.MILLISECONDS)
                ) {
                    process.destroyForcibly()
                }
            } catch (_: InterruptedException) {
                process.destroyForcibly()
                // The interrupt flag is set again so callers still see it.
                Thread.currentThread().interrupt()
            } finally {
                runCatching { process.outputStream.close() }
                runCatching { process.inputStream.close() }
                runCatching { process.errorStream.close() }
                // released runs in finally, so the active entry goes away even if stopping the
                // process throws.
                released()
            }
        }
    }

    companion object {
        fun shellQuote(value: String): String {
            // Each quote closes the quoted string, adds a double-quoted quote and reopens it:
            // shellQuote("it's") gives 'it'"'"'s'.
            return "'${value.replace("'", "'\"'\"'")}'"
        }
    }
}
