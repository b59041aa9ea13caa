/*
 * Wraps an EventSourceListener so that each callback still reaches a delegate while stream
 * diagnostics and token usage are collected. When the stream closes or fails, one AI request log
 * entry is written. Its state sits in Ref cells and buffers created by createLoggingEventListener,
 * so one instance serves a single stream. onOpen records the HTTP code. onEvent captures usage,
 * tracks Responses API completion when requireResponsesCompleted is set, and buffers raw events.
 * onClosed and onFailure finish usage, forward to the delegate, then persist status, code, body
 * and error. Most parsing and logging errors are caught and written as warnings.
 */
package cn.com.cyvera.assists.controller.http

import cn.com.cyvera.baselib.database.DatabaseHelper
import cn.com.cyvera.baselib.llm.AiRequestLogStore
import cn.com.cyvera.baselib.util.OmniLog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener

/**
 * The Ref parameters are mutable cells that carry values between callbacks. For example, onFailure
 * reuses the code captured in onOpen when its own response is null.
 */
internal class LoggingEventListener(
    private val responseCode: Ref.ObjectRef<Int?>,
    private val delegate: EventSourceListener,
    private val requireResponsesCompleted: Boolean,
    private val responsesFailure: Ref.ObjectRef<String?>,
    private val responsesCompleted: Ref.BooleanRef,
    private val usage: HttpController.RequestTokenUsageAccumulator?,
    private val diagnosticChars: Ref.IntRef,
    private val fullContent: StringBuilder,
    private val rawEvents: MutableList<String>,
    private val label: String,
    private val requestLogSeed: HttpController.AiRequestLogSeed,
) : EventSourceListener() {
    override fun onOpen(eventSource: EventSource, response: Response) {
        // This code is the fallback status code for the log written in onFailure.
        responseCode.element = response.code
        delegate.onOpen(eventSource, response)
    }

    override fun onEvent(
        eventSource: EventSource,
        id: String?,
        type: String?,
        data: String,
    ) {
        // Usage is captured from every event before any classification. A parsing error is only
        // warned about, and the event still reaches the delegate.
        runCatching { usage?.capture(data) }
            .onFailure {
                OmniLog.w(
                    "HttpController",
                    "ignore token usage parsing failure: ${it.message}",
                    null,
                )
            }
        if (requireResponsesCompleted) {
            val event =
                runCatching { HttpController.completionJson.parseToJsonElement(data) as? JsonObject }.getOrNull()
            val eventType =
                type?.takeIf { it.isNotBlank() } ?: event?.let { HttpController.text("type", it) }
            // Any payload carrying an object "error" field is recorded as a failure, whatever its
            // type. Only its first 500 characters are kept.
            if (event?.get("error") is JsonObject) {
                responsesFailure.element = data.take(500)
            }
            when (eventType) {
                "response.completed" -> {
                    val response = event?.get("response") as? JsonObject
                    val status = response?.let { HttpController.text("status", it) }
                    // A response.completed whose nested status is anything but "completed" counts
                    // as a failure. Completion and failure can both end up set, and the close log
                    // treats that as failed.
                    if (status == "completed") {
                        responsesCompleted.element = true
                    } else {
                        responsesFailure.element = "Invalid response.completed payload"
                    }
                }

                "response.failed", "response.incomplete", "error" -> {
                    responsesFailure.element = data.take(500)
                }
            }
        }
        delegate.onEvent(eventSource, id, type, data)
        runCatching {
            // Responses streams keep at most 1 MiB of diagnostic data
            if (!requireResponsesCompleted || diagnosticChars.element + data.length <= 1024 * 1024) {
                HttpController.appendStreamLogChunk(fullContent, data)
                val rawData =
                    data.trim().takeIf { it.isNotEmpty() && it != "[DONE]" }
                rawData?.let(rawEvents::add)
                // The counter grows by every kept chunk. With 1,048,000 characters stored, a
                // 1,000-character event is skipped (1,049,000 > 1,048,576), while a 500-character
                // one still fits.
                diagnosticChars.element += data.length
            }
        }.onFailure {
            OmniLog.w("HttpController", "ignore stream log chunk for $label: ${it.message}", null)
        }
    }

    override fun onClosed(eventSource: EventSource) {
        // Usage is finished before the delegate runs, so token records are emitted even if the
        // delegate's onClosed throws.
        finishUsage(usage)
        delegate.onClosed(eventSource)
        runCatching {
            if (fullContent.isNotEmpty()) {
                HttpController.logResponseBody(label, fullContent.toString())
            }
        }.onSuccess {
            // The request log is persisted only if logging the response body did not throw.
            runCatching {
                val status =
                    !(requireResponsesCompleted && (!responsesCompleted.element || responsesFailure.element != null))
                val body = AiRequestLogStore.buildStreamResponseJson(rawEvents)
                // A Responses stream that closes after only delta events logs status false with
                // "Responses stream ended before response.completed".
                val error =
                    if (requireResponsesCompleted && (!responsesCompleted.element || responsesFailure.element != null)) {
                        responsesFailure.element
                            ?: "Responses stream ended before response.completed"
                    } else {
                        null
                    }
                HttpController.persistAiRequestLog(
                    requestLogSeed,
                    status,
                    responseCode.element,
                    body,
                    error,
                )
            }
                .onFailure {
                OmniLog.w(
                    "HttpController",
                    "ignore stream close logging for $label: ${it.message}",
                    null,
                )
            }
        }.onFailure {
            OmniLog.w(
                "HttpController",
                "ignore stream close logging for $label: ${it.message}",
                null,
            )
        }
    }

    override fun onFailure(
        eventSource: EventSource,
        t: Throwable?,
        response: Response?,
    ) {
        val responseLog =
            runCatching {
                val rawBody = response?.body
                val contentType = rawBody?.contentType()
                val body =
                    contentType?.let {
                        it.subtype == "json" || it.subtype.endsWith("+json")
                    } == true
                // A missing response or an event-stream body gives no text. A successful JSON body
                // is read only when completion is not required. An error body is read up to 1 MiB
                // otherwise, or up to 64 KiB for Responses streams that buffered no events.
                // peekBody copies the bytes without consuming the body, so the delegate can still
                // read it.
                when {
                    response == null || contentType?.subtype == "event-stream" -> null
                    response.isSuccessful ->
                        if (!requireResponsesCompleted && body) {
                            response.peekBody(Long.MAX_VALUE).string()
                        } else {
                            null
                        }

                    !requireResponsesCompleted -> response.peekBody(1024 * 1024).string()
                    rawEvents.isEmpty() -> response.peekBody(64 * 1024).string()
                    else -> null
                }
            }.getOrNull()
        // A successful body read above is also passed to usage capture, so tokens reported in a
        // plain JSON reply are still counted.
        if (response?.isSuccessful == true && responseLog != null) {
            runCatching { usage?.capture(responseLog) }
                .onFailure {
                    OmniLog.w(
                        "HttpController",
                        "ignore token usage parsing failure: ${it.message}",
                        null,
                    )
                }
        }
        finishUsage(usage)
        delegate.onFailure(eventSource, t, response)
        runCatching {
            if (fullContent.isNotEmpty()) {
                HttpController.logResponseBody("$label (partial)", fullContent.toString())
            }
        }.onSuccess {
            runCatching {
                // Status is true only for a Responses stream that completed cleanly. Every
                // onFailure for a stream without the completion requirement is therefore logged as
                // failed.
                val status =
                    requireResponsesCompleted &&
                        responsesCompleted.element &&
                        responsesFailure.element == null
                val statusCode = response?.code ?: responseCode.element
                // Buffered events are preferred. If they build only blank JSON, the peeked body is
                // stored instead, pretty-printed when it parses.
                val body =
                    AiRequestLogStore.buildStreamResponseJson(rawEvents)
                        .takeIf { events ->
                            events.isNotBlank()
                        }
                        ?: AiRequestLogStore.prettyJsonOrRaw(responseLog)
                val error =
                    if (requireResponsesCompleted &&
                        responsesCompleted.element &&
                        responsesFailure.element == null
                    ) {
                        null
                    } else {
                        // A recorded Responses failure takes priority over the throwable's
                        // message; both may be null.
                        responsesFailure.element ?: t?.message
                    }
                HttpController.persistAiRequestLog(
                    requestLogSeed,
                    status,
                    statusCode,
                    body,
                    error,
                )
            }
                .onFailure {
                OmniLog.w(
                    "HttpController",
                    "ignore stream failure logging for $label: ${it.message}",
                    null,
                )
            }
        }.onFailure {
            OmniLog.w(
                "HttpController",
                "ignore stream failure logging for $label: ${it.message}",
                null,
            )
        }
    }
}

/**
 * This is one process-wide IO scope with a SupervisorJob, so a failing insert does not cancel the
 * other usage inserts.
 */
private val usageScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * A stream listener that logs the stream, records its token usage against the conversation,
 * and writes one request-log entry when it ends.
 */
fun HttpController.createLoggingEventListener(
    label: String,
    delegate: EventSourceListener,
    requestLogSeed: HttpController.AiRequestLogSeed,
    requireResponsesCompleted: Boolean = false,
): EventSourceListener = LoggingEventListener(
    responseCode = Ref.ObjectRef(),
    delegate = delegate,
    requireResponsesCompleted = requireResponsesCompleted,
    responsesFailure = Ref.ObjectRef(),
    responsesCompleted = Ref.BooleanRef(),
    usage = requestLogSeed.conversationId.takeIf { it > 0 }?.let { conversationId ->
        HttpController.RequestTokenUsageAccumulator(requestLogSeed.protocolType, conversationId, requestLogSeed.model) { record ->
            usageScope.launch {
                /**
                 * Usage records are created only for conversation ids above zero, and each is
                 * inserted asynchronously. When the database or its DAO is null, the safe calls
                 * skip the insert silently.
                 */
                runCatching { DatabaseHelper.database?.tokenUsageRecordDao()?.insert(record) }
                    .onFailure { OmniLog.w("HttpController", "token usage record failed: ${it.message}", null) }
            }
        }
    },
    diagnosticChars = Ref.IntRef(),
    fullContent = StringBuilder(),
    rawEvents = ArrayList(),
    label = label,
    requestLogSeed = requestLogSeed,
)
