/*
 * Resolves a delivered notification into a bound conversation. It skips notifications that carry
 * no conversation id and checks that the connection revision and notification state are current.
 * It then fetches the conversation record and requires its id to match. After the request it
 * checks both again, then binds the prefixed id with the record's title.
 */
package cn.com.cyvera.bot.agent.runtime

internal class NaCloudNotificationRequestLambda(
    private val runtime: NaCloudRuntime,
    private val connection: NaCloudConnection,
    private val barrier: NaNotificationStore,
    private val state: NaNotificationState,
    private val revision: Long
) : suspend (NaDeliveredNotification) -> Any? {

    override suspend fun invoke(notification: NaDeliveredNotification): Any? {
        // A notification without a conversation id yields null, and no request is sent.
        val conversationCardId = notification.conversationId ?: return null
        runtime.requireCurrentConnection(connection, revision)
        barrier.requireCurrent(state)
        val request = runtime.request("GET", "/api/conversations/" + conversationCardId)
        val record = map(request as Map<*, *>)
        if (record["id"] != conversationCardId) {
            throw IllegalStateException("Na 提醒会话不匹配。")
        }
        // The connection or notification state may have changed while the request was running
        runtime.requireCurrentConnection(connection, revision)
        barrier.requireCurrent(state)
        val conversationId = "${connection.prefix}$conversationCardId"
        val title = record["title"]?.toString()
        return runtime.bind(conversationId, null, title)
    }
}
