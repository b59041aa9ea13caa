package cn.com.cyvera.baselib.permission

import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI

/**
 * Whether the URL's host is on the local network (private, link-local or unique-local addresses, or a
 * .local name), where Android's local network permission applies. Resolves the host, so call it off
 * the main thread.
 */
fun isLocalNetworkEndpoint(rawUrl: String): Boolean {
    val host = runCatching { URI(rawUrl.trim()).host }.getOrNull()?.removeSurrounding("[", "]") ?: return false
    if (host.endsWith(".local", ignoreCase = true)) return true
    val addresses = runCatching { InetAddress.getAllByName(host) }.getOrNull() ?: return false
    return addresses.any {
        it.isSiteLocalAddress || it.isLinkLocalAddress ||
            (it is Inet6Address && (it.address[0].toInt() and 0xfe) == 0xfc)
    }
}
