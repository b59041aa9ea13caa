/*
 * Builds a query window from optional ISO-8601 strings in a JSON object and renders it back as ISO
 * instants. from fills missing bounds with defaults and rejects empty or reversed windows.
 */
package cn.com.cyvera.bot.agent.personal

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeParseException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Query window in epoch milliseconds; the start must lie before the end. */
data class ContextTimeRange(
    val start: Long,
    val end: Long,
) {
    fun payload() = mapOf(
        "startAt" to Instant.ofEpochMilli(start).toString(),
        "endAt" to Instant.ofEpochMilli(end).toString(),
    )

    companion object {
        fun from(json: JsonObject, defaultDays: Long = 1): ContextTimeRange {
            // Read once, so the default start and the default end share the same now.
            val end = System.currentTimeMillis()
            val textStart = (json["startAt"] as? JsonPrimitive)?.contentOrNull
            // With no startAt and the default of one day, start is now minus 86,400,000 ms, a
            // 24-hour window ending now.
            val start = if (textStart == null) end - defaultDays * 86_400_000 else parse(textStart)
            val textEnd = (json["endAt"] as? JsonPrimitive)?.contentOrNull
            val finalEnd = if (textEnd == null) end else parse(textEnd)
            // Equal bounds fail too, and a future startAt with no endAt fails because end then
            // defaults to now.
            if (start >= finalEnd) {
                throw IllegalArgumentException("endAt must be after startAt")
            }
            return ContextTimeRange(start, finalEnd)
        }

        // Text with a zone or offset parses as an instant. Text without one is read as local time
        // in the device's default zone, and anything else becomes an IllegalArgumentException.
        private fun parse(value: String): Long = try {
            Instant.parse(value).toEpochMilli()
        } catch (instant: DateTimeParseException) {
            try {
                LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            } catch (local: DateTimeException) {
                throw IllegalArgumentException("Time must be an ISO-8601 timestamp")
            }
        }
    }
}
