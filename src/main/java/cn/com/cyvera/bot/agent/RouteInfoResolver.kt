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
        baseUrl: String,
        requestApiKey: String?,
        cachedApiKey: String?,
        headerOverride: Map<String, String>,
        requestPath: String?,
        requestProviderProfileId: String?,
        requestProviderProfileItemId: String?
    ): HttpController.ChatCompletionRouteInfo {
        // Argument order differs from invoke: the profile ids come before the override's
        // oauthProfileId, and headerOverride goes last. With a null modelOverride, a null OAuth
        // profile id is passed.
        return HttpController.resolveChatCompletionRouteInfo(
            baseUrl,
            requestApiKey,
            cachedApiKey,
            requestPath,
            requestProviderProfileId,
            requestProviderProfileItemId,
            modelOverride?.oauthProfileId,
            headerOverride
        )
    }
}
