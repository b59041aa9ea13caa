package cn.com.cyvera.baselib.util

import java.net.InetAddress
import java.net.URI

/** Where credentials may be sent: over HTTPS, or plain HTTP to this device or the local network when allowed. */
object CredentialEndpointSecurity {
    fun requireSafe(baseUrl: String, allowInsecureLocalEndpoint: Boolean): String {
        val uri = URI(baseUrl.trim())
        val scheme = uri.scheme?.lowercase()
        val host = requireNotNull(uri.host) { "User content endpoint URL has no host." }
        require(uri.userInfo == null) { "User content endpoint URL must not carry credentials." }
        if (scheme != "https") {
            require(scheme == "http" && allowInsecureLocalEndpoint && isLocal(host)) { "User content endpoint URL must use HTTPS." }
        }
        return uri.toString().trimEnd('/')
    }

    private fun isLocal(host: String): Boolean = runCatching {
        InetAddress.getAllByName(host.removeSurrounding("[", "]")).all { it.isLoopbackAddress || it.isSiteLocalAddress || it.isLinkLocalAddress }
    }.getOrDefault(false)
}
