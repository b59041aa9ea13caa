/*
 * Waits for a run to reach a terminal status by polling it and, between polls, following its event
 * stream from the cursor the poll returned. Every snapshot, and any terminal run seen on the
 * stream, goes through awaitNaRunProject, which hands each item to onItem. readNaEvents decodes
 * the stream and feeds "na" payloads to the openEvents callback until it returns false.
 */
package cn.com.cyvera.bot.agent.runtime

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import okio.BufferedSource
import java.io.IOException

val naTerminalStates = setOf("completed", "cancelled", "failed")

suspend fun awaitNaRun(
    runId: String,
    fetchRun: suspend () -> Map<String, Any?>,
    openEvents: suspend (Long, (Map<String, Any?>) -> Boolean) -> Unit,
    onTick: () -> Unit,
    onItem: (Map<String, Any?>) -> Unit,
): Map<String, Any?> {
  // Counts consecutive I/O failures; it resets whenever an event with a new id arrives, so only
  // failures without progress count toward the limit of three.
  var failures = 0

  while (true) {
    currentCoroutineContext().ensureActive()
    onTick()
    val payload = fetchRun()
    val run = payload["run"] as? Map<String, Any?> ?: payload
    awaitNaRunProject(onTick, onItem, run)
    if (run["status"] in naTerminalStates) return run

    val cursorValue = payload["eventCursor"]
    val cursorNumber = cursorValue as? Number
    // Without a numeric cursor there is nothing to stream from, so the run is polled again after
    // 600 ms.
    if (cursorNumber == null) {
      delay(600)
      continue
    }
    var cursor = cursorNumber.toLong()
    var terminal: Map<String, Any?>? = null
    val context = currentCoroutineContext()

    try {
      openEvents(cursor) { event ->
        context.ensureActive()
        onTick()
        val id = event["id"] as? Number ?: throw IOException("Missing Na cursor")
        // Ids go through Number because Gson decodes JSON numbers in a map as Double.
        if (id.toLong() > cursor) {
          if (event["runId"] == runId) {
            val data = event["data"] as? Map<String, Any?> ?: emptyMap()
            val item = data["item"] as? Map<String, Any?>
            if (event["type"] == "item.updated" && item != null) onItem(item)
            val eventRun = data["run"] as? Map<String, Any?>
            if (eventRun?.get("status") in naTerminalStates) {
              awaitNaRunProject(onTick, onItem, eventRun!!)
              terminal = eventRun
            }
          }
          cursor = id.toLong()
          failures = 0
          // Returning false after a terminal run stops readNaEvents; events for other runs only
          // advance the cursor.
          terminal == null
        } else {
          // Already seen events keep the stream open.
          true
        }
      }
      terminal?.let { return it }
      // A stream that ends without a terminal run counts as a failure, like any other IOException
      // here.
      throw IOException("Na event connection ended before completion")
    } catch (error: IOException) {
      currentCoroutineContext().ensureActive()
      failures += 1
      if (failures >= 3) throw error
      // Backoff is 300 ms after the first failure and 600 ms after the second, then the loop
      // refetches the run and its cursor; a third failure rethrows.
      delay(failures * 300L)
    }
  }
}

@Suppress("UNCHECKED_CAST")
private fun awaitNaRunProject(
    onTick: () -> Unit,
    onItem: (Map<String, Any?>) -> Unit,
    run: Map<String, Any?>,
) {
  onTick()
  // Non-map entries are skipped, and keys are turned into strings for onItem.
  val items = run["items"] as? List<*> ?: return
  items.forEach { value ->
    (value as? Map<*, *>)?.let { item ->
      onItem(item.entries.associate { entry -> entry.key.toString() to entry.value })
    }
  }
}

// Reads a server-sent event stream; a blank line dispatches the buffered "na" event,
// lines starting with ':' are comments. The size limit applies per event.
@Suppress("UNCHECKED_CAST")
fun readNaEvents(source: BufferedSource, onEvent: (Map<String, Any?>) -> Boolean) {
  val gson = Gson()
  val type = object : TypeToken<Map<String, Any?>>() {}.type
  val data = StringBuilder()
  var event = ""
  var bytes = 0L

  while (!source.exhausted()) {
    val line = source.readUtf8LineStrict(8 * 1024 * 1024L)
    // Sums UTF-8 bytes plus one per line break over the current event, so a many-line event can
    // hit the limit though each line is under it.
    bytes += line.toByteArray().size + 1L
    if (bytes > 8 * 1024 * 1024L) throw IOException("Na event exceeds the size limit")

    if (line.isEmpty()) {
      if (event == "na" && data.isNotEmpty()) {
        val payload =
            try {
              gson.fromJson<Map<String, Any?>>(data.toString(), type)
            } catch (error: Exception) {
              throw IOException("Invalid Na event", error)
            }
                ?: throw IOException("Empty Na event")
        if (!onEvent(payload)) return
      }
      event = ""
      bytes = 0L
      data.setLength(0)
      continue
    }

    if (line.startsWith(":")) continue
    // A line without a colon is a field with an empty value; fields other than event and data are
    // ignored.
    val field = line.substringBefore(':')
    val value = line.substringAfter(':', "").removePrefix(" ")
    when (field) {
      "event" -> event = value
      "data" ->
          data.apply {
            if (isNotEmpty()) append('\n')
            append(value)
          }
    }
  }

  // Ending without the callback asking to stop is an error, so awaitNaRun retries.
  throw IOException("Na event connection closed")
}
