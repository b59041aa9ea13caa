package cn.com.cyvera.bot.media

/** The platform gateway's media routes: the gateway URL stands where an OpenAI-style API has its "/v1". */
object PlatformMediaProtocol {
    fun endpoint(credentials: PlatformGatewayCredentials, path: String): String =
        credentials.gatewayUrl.trimEnd('/') + path.removePrefix("/v1")
}
