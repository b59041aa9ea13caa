package cn.com.cyvera.baselib.llm.chatgpt

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal object ChatGptOAuthManager {
    @Volatile var coordinator: ChatGptOAuthCoordinator? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val listenerLock = Any()
    private val listeners = mutableMapOf<String, Listener>()

    /**
     * Only the two secure-storage codes become a disconnected account with
     * secureStorageAvailable=false plus the message and code; any other coordinator error is
     * rethrown.
     */
    fun account(profileId: String): Map<String, Any?> = try {
        coordinator?.account(profileId) ?: ChatGptOAuthCoordinator.DISCONNECTED_ACCOUNT
    } catch (error: ChatGptOAuthException) {
        if (error.code in setOf("secure_storage_unavailable", "secure_storage_invalid_format")) {
            ChatGptOAuthCoordinator.DISCONNECTED_ACCOUNT + mapOf(
                "secureStorageAvailable" to false,
                "error" to error.message,
                "errorCode" to error.code
            )
        } else throw error
    }

    fun startLogin(profileId: String): Map<String, Any?> {
        val activeCoordinator = requireCoordinator()
        // Cancels and closes any earlier attempt for this profile first, so listeners opened here
        // stay at one per profile.
        closeListenersForProfile(profileId)
        val server = try {
            // Port 0 lets the system pick a free port. The one-second accept timeout makes listen
            // re-check the attempt status about once a second.
            ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))
                .apply { soTimeout = 1000 }
        } catch (_: Exception) {
            throw ChatGptOAuthException(
                "callback_unavailable",
                "Could not open the local ChatGPT sign-in callback. Please try again."
            )
        }
        // No listener owns the socket yet, so it is closed here if beginLogin fails.
        val attempt = try {
            activeCoordinator.beginLogin(profileId, "http://127.0.0.1:${server.localPort}/auth/callback")
        } catch (error: Exception) {
            server.close(); throw error
        }
        val listener = Listener(profileId, server)
        // The listener is registered before the job exists. If a cancel arrives in between, it
        // still closes the socket, and the coroutine's accept then throws SocketException and
        // returns.
        synchronized(listenerLock) { listeners[attempt.id] = listener }
        listener.job = scope.launch { listen(activeCoordinator, attempt, server) }
        return mapOf("attemptId" to attempt.id, "authUrl" to attempt.authUrl)
    }

    /**
     * With no coordinator, every attempt reports as cancelled.
     */
    fun loginStatus(attemptId: String): Map<String, Any?> = coordinator?.loginStatus(attemptId)
        ?: mapOf("status" to "cancelled", "error" to "This sign-in attempt is no longer active.")

    fun cancelLogin(attemptId: String) {
        coordinator?.cancelLogin(attemptId)
        // The map is only touched under the lock; closing the socket and cancelling the job happen
        // outside it.
        val listener = synchronized(listenerLock) { listeners.remove(attemptId) }
        listener?.let { runCatching { it.server.close() }; it.job?.cancel() }
    }

    fun closeListenersForProfile(profileId: String) {
        // Matching entries are copied and removed in one locked step; the coordinator cancel and
        // socket close then run without holding listenerLock.
        val closing = synchronized(listenerLock) {
            listeners.filterValues { it.profileId == profileId }.toList()
                .onEach { (attemptId, _) -> listeners.remove(attemptId) }
        }
        closing.forEach { (attemptId, listener) ->
            coordinator?.cancelLogin(attemptId)
            runCatching { listener.server.close() }; listener.job?.cancel()
        }
    }

    fun removeProfile(profileId: String) {
        closeListenersForProfile(profileId)
        val activeCoordinator = coordinator ?: return
        // While holding the coordinator lock, and then the store lock in that order, this
        // increments the profile's generation, cancels its pending work and removes its stored
        // entry.
        synchronized(activeCoordinator.lock) {
            activeCoordinator.generations[profileId] = activeCoordinator.generation(profileId) + 1L
            activeCoordinator.cancelPendingLocked(profileId)
            val store = activeCoordinator.store
            synchronized(store) {
                store.safely { store.remove(profileId) }
            }
        }
    }

    private suspend fun listen(
        activeCoordinator: ChatGptOAuthCoordinator,
        attempt: ChatGptOAuthCoordinator.Attempt,
        server: ServerSocket
    ) {
        // Each accept timeout leads back here, so the loop ends within about a second once the
        // attempt leaves "pending".
        while (activeCoordinator.loginStatus(attempt.id)["status"] == "pending") {
            // A closed socket (the attempt was cancelled or replaced) ends the loop.
            val socket = try { server.accept() } catch (_: SocketTimeoutException) { continue } catch (_: SocketException) { return }
            // A malformed request, a wrong Host, a parse error or a state mismatch gets a 400 and
            // returns null, so the loop keeps waiting instead of ending the attempt; use closes
            // the connection either way.
            val callback = socket.use {
                it.soTimeout = 2000
                val parsed = try {
                    ChatGptOAuthProtocol.parseCallback(readTarget(it, server.localPort), attempt.redirectUri)
                } catch (_: Exception) {
                    null
                }
                if (parsed == null || !ChatGptOAuthProtocol.stateMatches(attempt.state, parsed["state"])) {
                    runCatching { reply(it, false) }
                    return@use null
                }
                runCatching { reply(it, true) }
                parsed
            } ?: continue
            // Only the first verified callback is used: the socket is closed before completeLogin,
            // so no further connections are accepted.
            server.close()
            activeCoordinator.completeLogin(attempt.id, callback)
            return
        }
        // Reached when the status stops being "pending" without a verified callback.
        runCatching { server.close() }
        synchronized(listenerLock) { listeners.remove(attempt.id) }
    }

    // Reads the request line and headers; only a GET with exactly one Host header naming this listener is accepted.
    private fun readTarget(socket: Socket, localPort: Int): String {
        val stream = socket.getInputStream()
        var bytesRead = 0
        // Reads bytes up to LF and strips a trailing CR. bytesRead counts across every line, so
        // the request line and headers together are capped at 16384 bytes, and end of stream
        // before LF fails.
        fun line(): String {
            val output = ByteArrayOutputStream()
            while (true) {
                require(++bytesRead <= 16384)
                when (val value = stream.read()) {
                    -1 -> throw IllegalArgumentException("Failed requirement.")
                    10 -> return output.toString("US-ASCII").removeSuffix("\r")
                    else -> output.write(value)
                }
            }
        }
        val request = line().split(' ')
        // For example, "GET /auth/callback?code=x&state=y HTTP/1.1" splits into exactly three
        // parts; a target containing a space gives more parts and is rejected.
        require(request.size == 3 && request[0] == "GET" && request[2] in setOf("HTTP/1.1", "HTTP/1.0"))
        var host: String? = null
        while (true) {
            val header = line()
            if (header.isEmpty()) {
                require(host == "127.0.0.1:$localPort")
                return request[1]
            }
            if (header.substringBefore(':').equals("Host", true)) {
                // A second Host header fails here.
                require(host == null)
                host = header.substringAfter(':').trim()
            }
        }
    }

    /**
     * Content-Length is the UTF-8 byte length of the body, and the Connection: close header
     * matches the socket being closed after the reply.
     */
    private fun reply(socket: Socket, success: Boolean) {
        val status = if (success) "200 OK" else "400 Bad Request"
        val body = ("<!doctype html><html lang=\"en\"><meta charset=\"utf-8\"><title>OmniBot</title><body><p>" +
            (if (success) "Sign-in response received. Return to OmniBot to finish."
            else "This sign-in response could not be verified. Return to OmniBot and try again.") +
            "</p></body></html>").toByteArray(Charsets.UTF_8)
        val headers = "HTTP/1.1 $status\r\nContent-Type: text/html; charset=utf-8\r\n" +
            "Content-Length: ${body.size}\r\nConnection: close\r\nCache-Control: no-store\r\n" +
            "Content-Security-Policy: default-src 'none'; frame-ancestors 'none'\r\n" +
            "Referrer-Policy: no-referrer\r\nX-Content-Type-Options: nosniff\r\n\r\n"
        socket.getOutputStream().run {
            write(headers.toByteArray(Charsets.US_ASCII)); write(body); flush()
        }
    }

    fun requireCoordinator(): ChatGptOAuthCoordinator = coordinator
        ?: throw ChatGptOAuthException(
            "not_initialized",
            "ChatGPT sign-in is not available yet. Please reopen the app."
        )

    /**
     * job is set only after launch, so it can still be null when a cancel runs.
     */
    private class Listener(val profileId: String, val server: ServerSocket) { var job: Job? = null }
}
