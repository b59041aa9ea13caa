package cn.com.cyvera.bot.agent

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.bot.agent.tool.handlers.AgentToolHandlerHelper
import cn.com.cyvera.bot.agent.tool.handlers.ToolHandler
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The calendar tools over the device's calendar provider (CalendarContract): the calendars, and the
 * events of a time range, created, changed and deleted. Reading needs READ_CALENDAR and writing
 * WRITE_CALENDAR; without them the call answers which permissions are missing.
 */
class AgentCalendarToolService(context: Context) : ToolHandler {
    private val helper = AgentToolHandlerHelper(context)
    private val resolver get() = helper.context.contentResolver

    override val toolNames: Set<String> =
        setOf("calendar_list", "calendar_event_create", "calendar_event_list", "calendar_event_update", "calendar_event_delete")

    override suspend fun execute(
        toolCall: AssistantToolCall,
        arguments: JsonObject,
        descriptor: AgentToolRegistry.RuntimeToolDescriptor,
        environment: DefaultAgentExecutionEnvironment,
        scopedToolCall: AgentCallback,
        toolHandle: NoOpAgentToolExecutionHandle,
    ): Any? {
        val name = toolCall.function.name
        val permissions = if (name == "calendar_list" || name == "calendar_event_list") {
            listOf(Manifest.permission.READ_CALENDAR)
        } else {
            listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        }
        helper.permissionRequiredResult(name, permissions)?.let { return it }
        return withContext(Dispatchers.IO) {
            when (name) {
                "calendar_list" -> listCalendars(flag(arguments, "writableOnly") ?: true, flag(arguments, "visibleOnly") ?: true)
                "calendar_event_create" -> createEvent(arguments)
                "calendar_event_list" -> listEvents(arguments)
                "calendar_event_update" -> updateEvent(arguments)
                else -> deleteEvent(text(arguments, "eventId")!!.toLong())
            }
        }
    }

    private fun text(arguments: JsonObject, key: String) = (arguments[key] as? JsonPrimitive)?.contentOrNull
    private fun flag(arguments: JsonObject, key: String) = (arguments[key] as? JsonPrimitive)?.booleanOrNull

    /** An ISO-8601 time: with an offset, a local date-time in the zone, or a date (its start). */
    private fun millis(value: String, zone: ZoneId): Long = runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }
        .recoverCatching { LocalDateTime.parse(value).atZone(zone).toInstant().toEpochMilli() }
        .recoverCatching { LocalDate.parse(value).atStartOfDay(zone).toInstant().toEpochMilli() }
        .getOrElse { throw IllegalArgumentException("时间格式无效（需要 ISO-8601）：$value") }

    private fun utcDay(millis: Long, zone: ZoneId): Long =
        Instant.ofEpochMilli(millis).atZone(zone).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    private fun iso(millis: Long, zone: String): String =
        ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), runCatching { ZoneId.of(zone) }.getOrDefault(ZoneId.systemDefault())).toOffsetDateTime().toString()

    fun listCalendars(writableOnly: Boolean, visibleOnly: Boolean): Map<String, Any?> {
        val calendars = mutableListOf<Map<String, Any?>>()
        resolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(
                CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.VISIBLE,
            ),
            null, null, CalendarContract.Calendars._ID,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val writable = cursor.getInt(3) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR
                val visible = cursor.getInt(4) != 0
                if ((writableOnly && !writable) || (visibleOnly && !visible)) continue
                calendars += mapOf(
                    "calendarId" to cursor.getLong(0).toString(), "name" to cursor.getString(1), "accountName" to cursor.getString(2),
                    "writable" to writable, "visible" to visible,
                )
            }
        } ?: throw IllegalStateException("日历服务不可用")
        return mapOf("success" to true, "count" to calendars.size, "calendars" to calendars)
    }

    private fun defaultCalendarId(): Long =
        (listCalendars(writableOnly = true, visibleOnly = true)["calendars"] as List<*>).firstOrNull()
            ?.let { ((it as Map<*, *>)["calendarId"] as String).toLong() }
            ?: throw IllegalStateException("没有可写的日历")

    private fun values(arguments: JsonObject, existing: `AgentCalendarToolService$EventSnapshot`?): ContentValues {
        val timezone = text(arguments, "timezone") ?: existing?.timezone ?: ZoneId.systemDefault().id
        val zone = runCatching { ZoneId.of(timezone) }.getOrElse { throw IllegalArgumentException("时区无效：$timezone") }
        val allDay = flag(arguments, "allDay") ?: existing?.allDay ?: false
        val start = text(arguments, "startAt")?.let { millis(it, zone) } ?: existing?.startMillis ?: throw IllegalArgumentException("startAt is required")
        val end = text(arguments, "endAt")?.let { millis(it, zone) }
            ?: existing?.endMillis?.takeIf { text(arguments, "startAt") == null }
            ?: (start + if (allDay) 86_400_000L else 3_600_000L)
        require(end >= start) { "endAt 早于 startAt" }
        return ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, text(arguments, "calendarId")?.toLong() ?: existing?.calendarId ?: defaultCalendarId())
            put(CalendarContract.Events.TITLE, text(arguments, "title") ?: existing?.title.orEmpty())
            put(CalendarContract.Events.DESCRIPTION, text(arguments, "description") ?: existing?.description.orEmpty())
            put(CalendarContract.Events.EVENT_LOCATION, text(arguments, "location") ?: existing?.location.orEmpty())
            put(CalendarContract.Events.DTSTART, if (allDay) utcDay(start, zone) else start)
            put(CalendarContract.Events.DTEND, if (allDay) utcDay(end, zone) else end)
            put(CalendarContract.Events.EVENT_TIMEZONE, if (allDay) "UTC" else timezone)
            put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
        }
    }

    private fun addReminders(eventId: Long, arguments: JsonObject) {
        (arguments["reminderMinutes"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }?.forEach { minutes ->
            resolver.insert(CalendarContract.Reminders.CONTENT_URI, ContentValues().apply {
                put(CalendarContract.Reminders.EVENT_ID, eventId)
                put(CalendarContract.Reminders.MINUTES, minutes)
                put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
            })
        }
    }

    fun createEvent(arguments: JsonObject): Map<String, Any?> {
        val uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values(arguments, null)) ?: throw IllegalStateException("无法创建日程")
        val eventId = ContentUris.parseId(uri)
        addReminders(eventId, arguments)
        return mapOf("success" to true, "created" to true, "event" to event(eventId)?.let(::payload))
    }

    fun updateEvent(arguments: JsonObject): Map<String, Any?> {
        val eventId = text(arguments, "eventId")!!.toLong()
        val existing = event(eventId) ?: return notFound(eventId)
        resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), values(arguments, existing), null, null)
        addReminders(eventId, arguments)
        return mapOf("success" to true, "updated" to true, "event" to event(eventId)?.let(::payload))
    }

    fun deleteEvent(eventId: Long): Map<String, Any?> {
        event(eventId) ?: return notFound(eventId)
        val deleted = resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null) > 0
        return mapOf("success" to deleted, "deleted" to deleted, "eventId" to eventId.toString())
    }

    private fun notFound(eventId: Long) = mapOf("success" to false, "code" to "event_not_found", "message" to "日程不存在：$eventId")

    /** Events overlapping the range (default: the next 30 days), by start, matching the query in title or location. */
    fun listEvents(arguments: JsonObject): Map<String, Any?> {
        val zone = ZoneId.systemDefault()
        val start = text(arguments, "startAt")?.let { millis(it, zone) } ?: System.currentTimeMillis()
        val end = text(arguments, "endAt")?.let { millis(it, zone) } ?: (start + 30 * 86_400_000L)
        val query = text(arguments, "query")?.trim().orEmpty()
        val calendarId = text(arguments, "calendarId")
        val events = query(
            "${CalendarContract.Events.DTSTART} < ? AND ${CalendarContract.Events.DTEND} > ?" + (calendarId?.let { " AND ${CalendarContract.Events.CALENDAR_ID} = ?" } ?: ""),
            listOfNotNull(end.toString(), start.toString(), calendarId).toTypedArray(),
        ).filter { query.isEmpty() || it.title.contains(query, true) || it.location.contains(query, true) }
        val offset = (arguments["offset"] as? JsonPrimitive)?.intOrNull ?: 0
        val page = events.drop(offset).let { rest -> (arguments["limit"] as? JsonPrimitive)?.intOrNull?.let { rest.take(it) } ?: rest }
        val next = offset + page.size
        return mapOf(
            "success" to true, "count" to page.size, "total" to events.size, "events" to page.map(::payload),
            "hasMore" to (next < events.size), "nextOffset" to if (next < events.size) next else null,
        )
    }

    private fun event(eventId: Long) = query("${CalendarContract.Events._ID} = ?", arrayOf(eventId.toString())).firstOrNull()

    private fun query(selection: String, args: Array<String>): List<`AgentCalendarToolService$EventSnapshot`> {
        val events = mutableListOf<`AgentCalendarToolService$EventSnapshot`>()
        resolver.query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(
                CalendarContract.Events._ID, CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
                CalendarContract.Events.EVENT_TIMEZONE, CalendarContract.Events.ALL_DAY,
            ),
            selection, args, CalendarContract.Events.DTSTART,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                events += `AgentCalendarToolService$EventSnapshot`(
                    cursor.getLong(0), cursor.getLong(1), cursor.getString(2).orEmpty(), cursor.getString(3).orEmpty(),
                    cursor.getString(4).orEmpty(), cursor.getLong(5), cursor.getLong(6), cursor.getString(7) ?: ZoneId.systemDefault().id,
                    cursor.getInt(8) != 0,
                )
            }
        } ?: throw IllegalStateException("日历服务不可用")
        return events
    }

    private fun payload(event: `AgentCalendarToolService$EventSnapshot`): Map<String, Any?> = mapOf(
        "eventId" to event.eventId.toString(), "calendarId" to event.calendarId.toString(), "title" to event.title,
        "description" to event.description, "location" to event.location, "startAt" to iso(event.startMillis, event.timezone),
        "endAt" to iso(event.endMillis, event.timezone), "timezone" to event.timezone, "allDay" to event.allDay,
    )
}
