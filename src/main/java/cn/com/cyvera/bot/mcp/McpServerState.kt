/*
 * Snapshot of the MCP server's settings and run status.
 */
package cn.com.cyvera.bot.mcp

data class McpServerState(

    val enabled: Boolean,

    val running: Boolean,

    val host: String?,

    val port: Int,

    val token: String

) {

    /**
     * Keys repeat the property names, and host may map to null.
     */
    fun toMap(): Map<String, Any?> = mapOf(

        "enabled" to enabled,

        "running" to running,

        "host" to host,

        "port" to port,

        "token" to token

    )

}
