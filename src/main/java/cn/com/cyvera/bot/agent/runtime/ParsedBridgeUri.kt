/*
 * Holds a bridge URI split into scheme, host, port, path and a nullable query.
 */
package cn.com.cyvera.bot.agent.runtime

data class ParsedBridgeUri(
    val scheme: String,
    val host: String,
    val port: Int,
    val path: String,
    val query: String?,
)
