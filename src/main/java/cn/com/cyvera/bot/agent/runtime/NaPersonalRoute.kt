/*
 * Plain value holding an operation name, method, path and an optional string-keyed payload.
 */
package cn.com.cyvera.bot.agent.runtime

data class NaPersonalRoute(
    val operation: String,
    val method: String,
    val path: String,
    val payload: Map<String, Any?>?
)
