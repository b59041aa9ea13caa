/*
 * Holds AppQueryItem, which pairs an app's display name with its package name.
 */
package cn.com.cyvera.bot.agent

object AgentRuntimeContextRepository {
    data class AppQueryItem(
        val appName: String,
        val packageName: String,
    )
}
