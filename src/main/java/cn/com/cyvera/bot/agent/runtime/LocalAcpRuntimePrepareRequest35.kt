/*
 * Forwards an extension method name and its params unchanged to the raw agent notification or
 * request sender, and returns whatever that sender returns.
 */
package cn.com.cyvera.bot.agent.runtime

internal suspend fun LocalAcpRuntime.prepareRequestSendNotification(
    extensionMethod: String,
    params: Any?
): Any? {
    return sendRawAgentNotification(extensionMethod, params)
}

internal suspend fun LocalAcpRuntime.prepareRequestSendRequestValue(
    extensionMethod: String,
    params: Any?
): Any? {
    return sendRawAgentRequestValue(extensionMethod, params)
}
