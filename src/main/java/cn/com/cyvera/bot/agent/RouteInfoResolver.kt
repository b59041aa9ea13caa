package cn.com.cyvera.bot.agent

import cn.com.cyvera.assists.controller.http.HttpController

internal class RouteInfoResolver(
    private val modelOverride: AgentModelOverride?
) : (
    String,
    String?,
    String?,
    Map<String, String>,
    String?,
    String?,
    String?
) -> HttpController.ChatCompletionRouteInfo {
    override fun invoke(
        model: String,
        apiBase: String?,
        apiKey: String?,
        customHeaders: Map<String, String>,
        protocolType: String?,
        wireApi: String?,
        providerProfileId: String?
    ): HttpController.ChatCompletionRouteInfo {
        // Argument order differs from invoke: the protocol, wire API and profile id come before the
        // override's oauthProfileId, and the headers go last. With a null modelOverride, a null
        // OAuth profile id is passed.
        return HttpController.resolveChatCompletionRouteInfo(
            model,
            apiBase,
            apiKey,
            protocolType,
            wireApi,
            providerProfileId,
            modelOverride?.oauthProfileId,
            customHeaders
        )
    }
}
