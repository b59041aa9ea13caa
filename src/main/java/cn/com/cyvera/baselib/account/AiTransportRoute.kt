/*
 * One resolved AI transport: base URL, key, extra headers, protocol, wire API and an optional
 * route tag.
 */
package cn.com.cyvera.baselib.account

data class AiTransportRoute(
    val apiBase: String?,
    val apiKey: String?,
    val customHeaders: Map<String, String>,
    val protocolType: String,
    val wireApi: String,
    val routeTag: String?,
)
