package cn.com.cyvera.bot.mcp

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * The default client allows 20 s to connect and 120 s per read.
 */
class RemoteMcpClient(
    private val loadConfig: () -> String,
    private val saveConfig: (String) -> Unit,
    private val httpClient: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
) {
    private companion object {
        /**
         * Used whenever a session has no negotiated protocol version.
         */
        private const val DEFAULT_PROTOCOL_VERSION = "2025-11-25"
    }

    internal enum class ProtocolEra {
        UNKNOWN,
        MODERN,
        LEGACY
    }

    internal data class RemoteMcpSession(
        val sessionId: String?,
        val protocolVersion: String = DEFAULT_PROTOCOL_VERSION,
        val initialized: Boolean = false,
        val initializeResult: Map<String, Any?> = emptyMap(),
        val effectiveTransport: RemoteMcpTransport? = null,
        val protocolEra: ProtocolEra = ProtocolEra.UNKNOWN
    )

    private data class HttpJsonResponse(
        val code: Int,
        val body: String,
        val contentType: String?,
        val sessionId: String?
    )

    private data class ModernHeaderBinding(
        val name: String,
        val path: List<String>,
        val type: String
    )

    private val sessionCache = ConcurrentHashMap<String, RemoteMcpSession>()

    // Values passed as null keep what the cached session already holds.
    private fun updateSession(
        key: String,
        sessionId: String? = null,
        protocolVersion: String? = null,
        initialized: Boolean? = null,
        initializeResult: Map<String, Any?>? = null,
        effectiveTransport: RemoteMcpTransport? = null,
        protocolEra: ProtocolEra? = null
    ) {
        /**
         * compute runs atomically per key, so concurrent updates to one session do not lose
         * fields. Because null means "keep", a field that holds a value can never be reset to null
         * or to its default here.
         */
        sessionCache.compute(key) { _, current ->
            RemoteMcpSession(
                sessionId = sessionId ?: current?.sessionId,
                protocolVersion = protocolVersion ?: current?.protocolVersion ?: DEFAULT_PROTOCOL_VERSION,
                initialized = initialized ?: current?.initialized ?: false,
                initializeResult = initializeResult ?: current?.initializeResult ?: emptyMap(),
                effectiveTransport = effectiveTransport ?: current?.effectiveTransport,
                protocolEra = protocolEra ?: current?.protocolEra ?: ProtocolEra.UNKNOWN
            )
        }
    }

    private suspend fun invokeTool(
        server: RemoteMcpServerConfig,
        toolName: String,
        arguments: Map<String, Any?>
    ): ToolExecutionResult = withContext(Dispatchers.IO) {
        // Every failure, including one from persisting servers, becomes a
        // ToolExecutionResult.Error instead of propagating. Success and error results both name
        // the tool as "mcp.<serverId>.<toolName>".
        runCatching {
            val result =
                when (server.transport) {
                    RemoteMcpTransport.STREAMABLE_HTTP -> invokeToolStreamableHttp(
                        server = server,
                        toolName = toolName,
                        arguments = arguments
                    )

                    RemoteMcpTransport.SSE -> invokeToolSse(
                        server = server,
                        toolName = toolName,
                        arguments = arguments
                    )

                    // AUTO tries streamable HTTP first. It switches to SSE only when
                    // shouldFallbackToSse accepts the error, and any other failure is rethrown
                    // unchanged.
                    RemoteMcpTransport.AUTO -> {
                        try {
                            invokeToolStreamableHttp(
                                server = server,
                                toolName = toolName,
                                arguments = arguments
                            )
                        } catch (error: Throwable) {
                            if (!shouldFallbackToSse(error)) {
                                throw error
                            }
                            invokeToolSse(
                                server = server,
                                toolName = toolName,
                                arguments = arguments
                            )
                        }
                    }
                }

            // The second element is the session that actually served the call, which may be a
            // refreshed one.
            val sessionToPersist = result.second
            // The server list is rewritten only when a transport was settled and the session
            // differs from the stored one. Data-class equality compares every field, including
            // initializeResult, so a repeat call with an unchanged session does no write.
            val text =
                if (
                    sessionToPersist.effectiveTransport != null &&
                    sessionToPersist != server.cachedSession
                ) {
                    val updated = server.copy(cachedSession = sessionToPersist)
                    persistServers(upsertServer(loadServers(), updated))
                    result.first
                } else {
                    result.first
                }

            ToolExecutionResult.RemoteMcpResult(
                serverId = server.id,
                serverName = server.displayName,
                toolName = toolName,
                displayToolName = "mcp.${server.id}.$toolName",
                text = text
            )
        }.getOrElse { error ->
            ToolExecutionResult.Error(
                toolName = "mcp.${server.id}.$toolName",
                message = error.message ?: "远程 MCP 调用失败"
            )
        }
    }

    private fun invokeToolStreamableHttp(
        server: RemoteMcpServerConfig,
        toolName: String,
        arguments: Map<String, Any?>
    ): Pair<String, RemoteMcpSession> {
        // The first attempt passes allowFallback = true and reuses a cached session when one is
        // available.
        val baseSession =
            ensureStreamableSession(
                server = server,
                forceRefresh = false,
                allowFallback = true
            )
        return try {
            val payload =
                requestStreamableHttpJson(
                    server = server,
                    session = baseSession,
                    method = "tools/call",
                    params =
                        linkedMapOf(
                            "name" to toolName,
                            "arguments" to arguments
                        )
                )
            renderToolCallResult(payload) to baseSession
        } catch (error: Throwable) {
            // Only an invalid-session error earns a single retry on a force-refreshed session. A
            // failure on the retry propagates, so there is no loop.
            if (!isInvalidSessionError(error)) {
                throw error
            }
            // The retry disables fallback, so the refresh stays on this transport.
            val refreshedSession =
                ensureStreamableSession(
                    server = server,
                    forceRefresh = true,
                    allowFallback = false
                )
            val payload =
                requestStreamableHttpJson(
                    server = server,
                    session = refreshedSession,
                    method = "tools/call",
                    params =
                        linkedMapOf(
                            "name" to toolName,
                            "arguments" to arguments
                        )
                )
            renderToolCallResult(payload) to refreshedSession
        }
    }

    private fun invokeToolSse(
        server: RemoteMcpServerConfig,
        toolName: String,
        arguments: Map<String, Any?>
    ): Pair<String, RemoteMcpSession> {
        // This mirrors the streamable HTTP path: one forced refresh and retry, and only on an
        // invalid-session error.
        val baseSession =
            ensureLegacySseSession(
                server = server,
                forceRefresh = false,
                allowFallback = true
            )
        return try {
            val payload =
                requestLegacySseJson(
                    server = server,
                    session = baseSession,
                    method = "tools/call",
                    params =
                        linkedMapOf(
                            "name" to toolName,
                            "arguments" to arguments
                        )
                )
            renderToolCallResult(payload) to baseSession
        } catch (error: Throwable) {
            if (!isInvalidSessionError(error)) {
                throw error
            }
            val refreshedSession =
                ensureLegacySseSession(
                    server = server,
                    forceRefresh = true,
                    allowFallback = false
                )
            val payload =
                requestLegacySseJson(
                    server = server,
                    session = refreshedSession,
                    method = "tools/call",
                    params =
                        linkedMapOf(
                            "name" to toolName,
                            "arguments" to arguments
                        )
                )
            renderToolCallResult(payload) to refreshedSession
        }
    }

    /**
     * Both error types extend IOException, so any handler for I/O failures also catches HTTP
     * status and JSON-RPC errors. Each keeps its numeric code.
     */
    private class HttpStatusException(
        val code: Int,
        val responseBody: String,
        override val message: String
    ) : IOException(message)

    private class RpcErrorException(
        val code: Int,
        override val message: String
    ) : IOException(message)

}
