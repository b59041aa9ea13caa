package cn.com.cyvera.bot.agent.runtime

import okhttp3.Request

/**
 * Streams the server-sent events after the given cursor from the connection's events endpoint
 * (GET /api/events?after=N), handing each "na" event to onEvent until it answers false; the stream
 * ending first throws (readNaEvents). A failed answer throws its Na failure.
 *
 * (Plain suspend code for the suspend lambda the shrinker merged here; its press-gesture kind was
 * Compose's own, left out: README.)
 */
internal suspend fun NaCloudConnection.openNaEvents(
    runtime: NaCloudRuntime,
    after: Long,
    onEvent: (Map<String, Any?>) -> Boolean,
) {
    // For cursor 42 the request goes to apiBaseUrl followed by /api/events?after=42, asking for an
    // event stream.
    val request = Request.Builder()
        .url("$apiBaseUrl/api/events?after=$after")
        .header("Accept", "text/event-stream")
        .build()
    execute(runtime.eventClient, request, false) { response ->
        if (!response.isSuccessful) throw naHttpFailure(response.code, null, "response")
        readNaEvents(response.body.source(), onEvent)
    }
}
