package cn.com.cyvera.bot.mcp

/**
 * How a remote MCP server is reached: the user's choice (streamable HTTP, SSE, or AUTO: streamable
 * HTTP, falling back to SSE), and LEGACY_HTTP_SSE, the transport a session settled on when it runs
 * over the legacy HTTP+SSE protocol.
 */
enum class RemoteMcpTransport(val value: String) {
    STREAMABLE_HTTP("streamable_http"),
    SSE("sse"),
    AUTO("auto"),
    LEGACY_HTTP_SSE("legacy_http_sse");

    companion object {
        fun fromValue(value: String?): RemoteMcpTransport =
            entries.firstOrNull { it.value == value?.trim()?.lowercase() } ?: AUTO
    }
}
