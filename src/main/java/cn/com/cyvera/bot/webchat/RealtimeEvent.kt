/*
 * Holds one realtime event: its id, event name, insertion-ordered data and timestamp.
 */
package cn.com.cyvera.bot.webchat

import java.util.LinkedHashMap

data class RealtimeEvent(
    val id: String,
    val event: String,
    val data: LinkedHashMap<String, Any?>,
    val timestamp: Long,
)
