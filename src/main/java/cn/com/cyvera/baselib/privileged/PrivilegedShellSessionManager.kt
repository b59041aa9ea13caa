package cn.com.cyvera.baselib.privileged

import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Persistent privileged shells, one shell process each. exec writes the command and then an end marker
 * with its exit status, and waits for that marker, so the working directory, variables and other shell
 * state carry over between calls. Output of both streams goes to one transcript.
 */
class PrivilegedShellSessionManager(private val runner: PrivilegedProcessRunner) {
    private val sessions = ConcurrentHashMap<String, ShellSession>()

    fun start(request: PrivilegedRequest): PrivilegedResult {
        val id = request.sessionId ?: throw IllegalArgumentException("sessionId is required.")
        val name = request.arguments["sessionName"]?.takeIf { it.isNotBlank() } ?: "session-${id.take(8)}"
        val prelude = shellPrelude(request)
        val session = ShellSession(name, runner.launch("session-$id", listOf("sh")) { true })
        if (!session.awaitGrant()) {
            session.managed.close()
            return request.result("root_denied", resultMessage("root_denied"))
        }
        val setup = session.exec(request.copy(timeoutSeconds = 30), "exec 2>&1\n${prelude}true")
        if (!setup.success || sessions.putIfAbsent(id, session) != null) {
            session.managed.close()
            return setup.copy(success = false, code = "session_start_failed", message = "The privileged shell did not start.")
        }
        return request.result("ok", "Privileged shell session started.", data = mapOf("sessionId" to id, "sessionName" to name))
    }

    fun exec(request: PrivilegedRequest): PrivilegedResult {
        val command = request.command?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("command is required.")
        return find(request)?.exec(request, command) ?: notFound(request)
    }

    fun read(request: PrivilegedRequest): PrivilegedResult = find(request)?.read(request) ?: notFound(request)

    fun stop(request: PrivilegedRequest): PrivilegedResult {
        val session = request.sessionId?.let(sessions::remove) ?: return notFound(request)
        session.managed.close()
        return request.result("ok", "Privileged shell session stopped.", data = mapOf("sessionId" to request.sessionId))
    }

    fun shutdown() {
        sessions.keys.forEach { sessions.remove(it)?.managed?.close() }
    }

    private fun find(request: PrivilegedRequest) = request.sessionId?.let(sessions::get)

    private fun notFound(request: PrivilegedRequest) =
        request.result("session_not_found", "The privileged session does not exist.")

    internal inner class ShellSession(
        private val name: String,
        val managed: PrivilegedProcessRunner.ManagedProcess
    ) {
        private val lock = Object()
        private val execLock = Any()
        private val transcript = StringBuilder()
        private var dropped = 0L
        private var granted = managed.grantMarker == null
        private var closedMessage: String? = null
        private val input = managed.process.outputStream.bufferedWriter()

        init {
            thread(isDaemon = true) { pump(managed.process.inputStream) }
            thread(isDaemon = true) { pump(managed.process.errorStream) }
            thread(isDaemon = true) {
                val exitCode = runCatching { managed.process.waitFor() }.getOrNull()
                handleProcessClosed("The privileged shell session exited" + (exitCode?.let { " with code $it." } ?: "."))
            }
        }

        fun handleProcessClosed(message: String) = synchronized(lock) {
            if (closedMessage == null) closedMessage = message
            lock.notifyAll()
        }

        /** Root shells count only once the supervisor printed its grant marker. */
        fun awaitGrant(): Boolean = synchronized(lock) {
            val deadline = System.currentTimeMillis() + 30_000
            while (!granted && closedMessage == null && System.currentTimeMillis() < deadline) lock.wait(100)
            granted
        }

        fun exec(request: PrivilegedRequest, command: String): PrivilegedResult = synchronized(execLock) {
            val end = "__OMNI_END_${UUID.randomUUID()}__"
            val deadline = System.currentTimeMillis() + timeoutSeconds(request) * 1000L
            val start = synchronized(lock) {
                closedMessage?.let { return request.result("session_closed", it) }
                dropped + transcript.length
            }
            try {
                input.write("$command\nprintf '\\n%s %s\\n' $end \"\$?\"\n")
                input.flush()
            } catch (_: IOException) {
                return request.result("session_closed", "The privileged shell session is closed.")
            }
            synchronized(lock) {
                while (true) {
                    val from = (start - dropped).coerceAtLeast(0).toInt()
                    val at = transcript.indexOf("\n$end ", from)
                    val lineEnd = if (at < 0) -1 else transcript.indexOf("\n", at + 1)
                    if (lineEnd >= 0) {
                        val exitCode = transcript.substring(at + end.length + 2, lineEnd).trim().toIntOrNull()
                        val output = transcript.substring(from, at)
                        transcript.delete(at, lineEnd + 1)
                        val code = if (exitCode == 0) "ok" else "command_failed"
                        return request.result(code, resultMessage(code, exitCode), output, exitCode)
                    }
                    val left = deadline - System.currentTimeMillis()
                    closedMessage?.let { return request.result("session_closed", it, transcript.substring(from)) }
                    if (left <= 0) {
                        return request.result(
                            "timeout",
                            "The command is still running in the session; read the session later.",
                            transcript.substring(from)
                        )
                    }
                    lock.wait(left)
                }
                error("unreachable")
            }
        }

        fun read(request: PrivilegedRequest): PrivilegedResult = synchronized(lock) {
            request.result(
                "ok",
                closedMessage ?: "The latest session output.",
                transcript.takeLast(READ_LIMIT).toString(),
                data = mapOf("sessionName" to name, "running" to (closedMessage == null).toString())
            )
        }

        private fun pump(stream: InputStream) {
            val reader = stream.reader()
            val buffer = CharArray(4096)
            try {
                while (true) {
                    val count = reader.read(buffer)
                    if (count < 0) return
                    synchronized(lock) {
                        transcript.appendRange(buffer, 0, count)
                        val marker = managed.grantMarker
                        if (!granted && marker != null) {
                            val at = transcript.indexOf("$marker\n")
                            if (at >= 0) {
                                transcript.delete(at, at + marker.length + 1)
                                granted = true
                            }
                        }
                        if (transcript.length > TRANSCRIPT_LIMIT) {
                            val cut = transcript.length - TRANSCRIPT_LIMIT
                            transcript.delete(0, cut)
                            dropped += cut
                        }
                        lock.notifyAll()
                    }
                }
            } catch (_: IOException) {
            }
        }
    }

    private companion object {
        const val TRANSCRIPT_LIMIT = 256 * 1024
        const val READ_LIMIT = 16 * 1024
    }
}
