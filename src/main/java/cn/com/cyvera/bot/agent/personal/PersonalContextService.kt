package cn.com.cyvera.bot.agent.personal

import android.content.ContentUris
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.CancellationSignal
import android.provider.CalendarContract
import java.time.Instant
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Runs the personal-context tools over the device's data. A missing grant answers
 * {success: false, code, message, capabilityId} (code permission_required when the user can still grant it).
 */
class PersonalContextService(context: Context) {
    val context: Context = context.applicationContext
    private val access = PersonalContextAccess(this.context)

    suspend fun execute(name: String, args: JsonObject): Map<String, Any?> = try {
        when (name) {
            "context_capabilities" -> mapOf("success" to true, "capabilities" to access.all().map { it.payload() })
            "context_notifications_query" -> notifications(args)
            "context_calendar_events" -> calendar(name, args)
            "context_sensor_read" -> sensor(args["sensor"]?.let { (it as? JsonPrimitive)?.contentOrNull }.orEmpty())
            else -> throw IllegalArgumentException("Unknown personal context tool: $name")
        }
    } catch (e: PersonalContextException) {
        mapOf("success" to false, "code" to e.code, "message" to e.message, "capabilityId" to e.capability)
    } catch (e: IllegalArgumentException) {
        mapOf("success" to false, "code" to "invalid_argument", "message" to e.message)
    }

    private fun page(args: JsonObject) = ContextPage(
        ((args["limit"] as? JsonPrimitive)?.intOrNull ?: 20).coerceIn(1, 100),
        ((args["offset"] as? JsonPrimitive)?.intOrNull ?: 0).coerceAtLeast(0),
    )

    private fun notifications(args: JsonObject): Map<String, Any?> {
        access.requireAccess("notifications")
        val range = ContextTimeRange.from(args)
        val page = page(args)
        val packageName = (args["packageName"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        val items = ArrayList<Map<String, Any?>>()
        PersonalNotificationHistory.get(context).readableDatabase.query(
            "notifications",
            arrayOf("packageName", "title", "text", "postedAt", "contentTruncated"),
            "postedAt >= ? AND postedAt < ?" + if (packageName != null) " AND packageName = ?" else "",
            listOfNotNull(range.start.toString(), range.end.toString(), packageName).toTypedArray(),
            null, null, "postedAt DESC", "${page.offset},${page.limit + 1}",
        ).use { cursor ->
            while (cursor.moveToNext()) items += mapOf(
                "packageName" to cursor.getString(0),
                "title" to cursor.getString(1),
                "text" to cursor.getString(2),
                "postedAt" to Instant.ofEpochMilli(cursor.getLong(3)).toString(),
                "contentTruncated" to (cursor.getInt(4) != 0),
            )
        }
        @Suppress("UNCHECKED_CAST")
        return page.result("notifications", items, range.payload()) as Map<String, Any?>
    }

    /** Runs [executeCalendar] on a background thread; cancelling the call cancels its query. */
    suspend fun calendar(name: String, args: JsonObject): Map<String, Any?> =
        suspendCancellableCoroutine { continuation ->
            val signal = CancellationSignal()
            continuation.invokeOnCancellation(`PersonalContextService$calendar$2$1`(signal, 0))
            Dispatchers.IO.dispatch(EmptyCoroutineContext, `PersonalContextService$calendar$2$2`(signal, this, name, args, continuation))
        }

    /** The calendar's event instances in the requested range (default: the last day), paged. */
    fun executeCalendar(name: String, args: JsonObject, signal: CancellationSignal): Map<String, Any?> {
        access.requireAccess("calendar_read")
        val range = ContextTimeRange.from(args)
        val page = page(args)
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon().also {
            ContentUris.appendId(it, range.start)
            ContentUris.appendId(it, range.end)
        }.build()
        val cursor = context.contentResolver.query(
            uri,
            arrayOf(CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.EVENT_LOCATION),
            null, null, CalendarContract.Instances.BEGIN + " ASC", signal,
        ) ?: throw PersonalContextException("provider_unavailable", "The data provider did not return a result.", "calendar_read")
        val items = ArrayList<Map<String, Any?>>()
        cursor.use {
            if (it.moveToPosition(page.offset - 1) || page.offset == 0) {
                while (items.size <= page.limit && it.moveToNext()) {
                    signal.throwIfCanceled()
                    items += mapOf(
                        "eventId" to it.getLong(0),
                        "title" to it.getString(1),
                        "startAt" to Instant.ofEpochMilli(it.getLong(2)).toString(),
                        "endAt" to Instant.ofEpochMilli(it.getLong(3)).toString(),
                        "allDay" to (it.getInt(4) != 0),
                        "location" to it.getString(5),
                    )
                }
            }
        }
        @Suppress("UNCHECKED_CAST")
        return page.result(name, items, range.payload()) as Map<String, Any?>
    }

    /** One sample of the sensor, or sensor_unavailable when the device has none or it stays silent for 5 s. */
    private suspend fun sensor(name: String): Map<String, Any?> {
        val type = PersonalContextTools.supportedSensorType(name) ?: throw IllegalArgumentException("Unsupported sensor.")
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = manager.getDefaultSensor(type)
            ?: throw PersonalContextException("sensor_unavailable", "This device has no $name sensor.", "environment")
        val event = withTimeoutOrNull(5_000L) {
            suspendCancellableCoroutine<SensorEvent> { continuation ->
                val listener = object : SensorEventListener {
                    override fun onSensorChanged(event: SensorEvent) {
                        manager.unregisterListener(this)
                        if (continuation.isActive) continuation.resumeWith(Result.success(event))
                    }

                    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
                }
                continuation.invokeOnCancellation { manager.unregisterListener(listener) }
                manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
            }
        } ?: throw PersonalContextException("sensor_unavailable", "The $name sensor gave no reading.", "environment")
        return mapOf(
            "success" to true,
            "sensor" to name,
            "values" to event.values.toList(),
            "accuracy" to event.accuracy,
            "sampledAt" to Instant.now().toString(),
        )
    }
}
