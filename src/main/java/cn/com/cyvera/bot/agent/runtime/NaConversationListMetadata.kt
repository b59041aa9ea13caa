/*
 * List-row metadata; the second constructor takes preview before message count.
 */
package cn.com.cyvera.bot.agent.runtime

data class NaConversationListMetadata(
    val updatedAt: Long,
    val messageCount: Int,
    val preview: String?
) {
    constructor(updatedAt: Long, preview: String?, messageCount: Int) :
        this(updatedAt, messageCount, preview)
}
