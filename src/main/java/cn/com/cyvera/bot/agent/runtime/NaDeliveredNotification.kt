/*
 * Value record of a delivered notification, with an optional conversation id.
 */
package cn.com.cyvera.bot.agent.runtime

data class NaDeliveredNotification(
    val id: String,
    val title: String,
    val body: String,
    val conversationId: String?
)
