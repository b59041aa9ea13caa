/*
 * Holds one captured notification with its source package, timestamps and a flag for cut-short
 * content.
 */
package cn.com.cyvera.bot.agent.personal

data class ContextNotification(
    val key: String,
    val packageName: String,
    val title: String?,
    val text: String?,
    val postedAt: Long,
    val capturedAt: Long,
    val contentTruncated: Boolean,
)
