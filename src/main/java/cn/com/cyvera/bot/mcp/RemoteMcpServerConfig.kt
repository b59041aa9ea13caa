package cn.com.cyvera.bot.mcp

/**
 * A remote MCP server the user added: its id (the middle part of the agent's tool names
 * mcp.<id>.<tool>), name, transport, endpoint (the streamable HTTP endpoint, or the SSE stream's
 * address), extra request headers, and the session last settled with it.
 */
data class RemoteMcpServerConfig(
    val id: String,
    val displayName: String,
    val transport: RemoteMcpTransport,
    val endpointUrl: String,
    val headers: Map<String, String> = emptyMap(),
    val cachedSession: RemoteMcpClient.RemoteMcpSession? = null,
) {
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "id" to id,
        "name" to displayName,
        "transport" to transport.value,
        "url" to endpointUrl,
        "headers" to headers,
        "session" to cachedSession?.let {
            linkedMapOf(
                "sessionId" to it.sessionId,
                "protocolVersion" to it.protocolVersion,
                "initialized" to it.initialized,
                "initializeResult" to it.initializeResult,
                "effectiveTransport" to it.effectiveTransport?.value,
                "protocolEra" to it.protocolEra.name,
            )
        },
    )

    companion object {
        val ID = Regex("^[A-Za-z0-9_-]{1,64}$")

        fun fromMap(map: Map<*, *>): RemoteMcpServerConfig {
            val id = map["id"]?.toString()?.trim().orEmpty()
            require(ID.matches(id)) { "Invalid MCP server id: $id" }
            val url = map["url"]?.toString()?.trim().orEmpty()
            require(url.startsWith("http://") || url.startsWith("https://")) { "Invalid MCP server URL: $url" }
            val session = map["session"] as? Map<*, *>
            return RemoteMcpServerConfig(
                id = id,
                displayName = map["name"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: id,
                transport = RemoteMcpTransport.fromValue(map["transport"]?.toString()),
                endpointUrl = url,
                headers = (map["headers"] as? Map<*, *>).orEmpty().entries.associate { it.key.toString() to it.value.toString() },
                cachedSession = session?.let {
                    @Suppress("UNCHECKED_CAST")
                    RemoteMcpClient.RemoteMcpSession(
                        sessionId = it["sessionId"]?.toString(),
                        protocolVersion = it["protocolVersion"]?.toString() ?: RemoteMcpClient.DEFAULT_PROTOCOL_VERSION,
                        initialized = it["initialized"] == true,
                        initializeResult = it["initializeResult"] as? Map<String, Any?> ?: emptyMap(),
                        effectiveTransport = it["effectiveTransport"]?.toString()?.let(RemoteMcpTransport::fromValue),
                        protocolEra = runCatching { RemoteMcpClient.ProtocolEra.valueOf(it["protocolEra"].toString()) }
                            .getOrDefault(RemoteMcpClient.ProtocolEra.UNKNOWN),
                    )
                },
            )
        }
    }
}
