/*
 * Opens a server-sent-event stream to an Anthropic messages endpoint. It normalizes the base URL,
 * builds a JSON POST with an event-stream Accept header and logs its headers. It then starts the
 * request on one of two shared streaming clients, chosen by forceHttp1. The caller's listener is
 * wrapped by wrapAnthropicListener and then by a logging listener seeded with the request details,
 * so every stream callback passes through both layers before reaching the caller.
 */
package cn.com.cyvera.assists.controller.http

import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSource
import okhttp3.sse.EventSources

internal fun HttpController.postAnthropicStreamRequest(
    request: HttpController.ResolvedSceneRequest,
    requestJson: String,
    forceHttp1: Boolean,
    event: EventSourceListener,
    conversationId: Long,
): EventSource {
    val resolvedModel = request.resolvedModel
    // A null apiBase is passed on as an empty string. If normalizeBaseUrl returns null, an
    // IllegalArgumentException is thrown before any request is built.
    val baseUrl =
        ModelProviderConfigStore.normalizeBaseUrl(request.apiBase ?: "")
            ?: throw IllegalArgumentException("Invalid apiBase for Anthropic")
    val url = HttpController.buildAnthropicMessagesUrl(baseUrl)
    val requestBody =
        requestJson.toRequestBody("application/json".toMediaType())
            .asSingleAttemptInferenceBody()
    // The fourth argument is a plain substring test on the whole JSON text, so "cache_control"
    // appearing anywhere, even inside message content, makes it true.
    val requestBuilder =
        HttpController.buildAnthropicRequestBuilder(
            url,
            requestBody,
            request.apiKey,
            requestJson.contains("cache_control"),
            request.customHeaders,
        )
    requestBuilder.addHeader("Accept", "text/event-stream")
    var requestObj = requestBuilder.build()
    logRequestHeadersFor(resolvedModel, requestObj)

    // forceHttp1 selects openAIHttp1StreamingClient; otherwise openAIStreamingClient is used.
    val streamClient =
        if (forceHttp1) HttpController.openAIHttp1StreamingClient else HttpController.openAIStreamingClient
    val listener =
        HttpController.createLoggingEventListener(
            "[anthropic stream model=$resolvedModel]",
            HttpController.wrapAnthropicListener(event),
            requestLogSeed =
                HttpController.AiRequestLogSeed(
                    "anthropic/messages",
                    conversationId,
                    request.resolvedModel,
                    "anthropic",
                    url,
                    requestJson,
                    true,
                ),
        )
    if (requestObj.headers["Accept"] == null) {
        requestObj =
            requestObj.newBuilder()
                .addHeader("Accept", "text/event-stream")
                .build()
    }
    // The returned EventSource delivers every callback to the logging listener first, which then
    // forwards it to the wrapped caller listener.
    return EventSources.createFactory(streamClient).newEventSource(requestObj, listener)
}

// Logs each header once, with repeated values joined by commas
private fun logRequestHeadersFor(resolvedModel: String?, requestObj: okhttp3.Request) {
    // toMultimap groups values under lower-cased names, so two Accept headers "a" and "b" are
    // logged as one "accept" entry with "a,b".
    HttpController.logRequestHeaders(
        "[anthropic stream model=$resolvedModel]",
        requestObj.headers.toMultimap().mapValues { it.value.joinToString(",") },
    )
}
