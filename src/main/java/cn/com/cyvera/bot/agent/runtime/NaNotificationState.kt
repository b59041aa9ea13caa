/*
 * Persisted notification settings and sync progress; the all-default value is the disabled state
 * that disable writes to reset everything.
 */
package cn.com.cyvera.bot.agent.runtime

data class NaNotificationState(
    val enabled: Boolean = false,
    val owner: String = "",
    val lease: String = "",
    val development: Boolean = false,
    val baseUrl: String = "",
    val cursor: Long = 0,
    val postedIds: List<String> = emptyList(),
    val lastSyncAt: String? = null,
    val error: String? = null
)
