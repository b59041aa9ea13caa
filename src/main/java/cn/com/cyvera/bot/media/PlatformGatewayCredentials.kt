package cn.com.cyvera.bot.media

/** The platform AI gateway of the signed-in account (its synced AI settings) and the session's bearer token. */
data class PlatformGatewayCredentials(val gatewayUrl: String, val bearerToken: String)
