package cn.com.cyvera.assists.controller.http

import cn.com.cyvera.baselib.llm.ModelSceneRegistry.ResponseParser
import cn.com.cyvera.baselib.llm.ModelSceneRegistry.SceneRuntimeProfile
import cn.com.cyvera.baselib.llm.ModelSceneRegistry.SceneTransport
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.internal.RealEventSource

object HttpController {

    suspend fun awaitChatGptCompletion(
        client: OkHttpClient,
        payload: JsonObject,
        parser: ResponseParser,
        routeTag: String?
    ): SceneChatCompletionResponse {
        val result = CompletableDeferred<SceneChatCompletionResponse>()
        // This reference is shared by the listener and the adapter. The listener writes the
        // "response.completed" payload here and the adapter reads it.
        val completedResponse = Ref.ObjectRef<String?>()
        val adapter = wrapResponsesListener(
            AwaitChatGptAdapter(
                result = result,
                completedResponse = completedResponse,
                parser = parser,
                routeTag = routeTag
            )
        )
        val listener = AwaitChatGptListener(
            adapter = adapter,
            completedResponse = completedResponse
        )
        val eventSource = RealEventSource(buildResponsesRequest(payload), listener)
        eventSource.connect(client)
        // The finally block cancels the stream whether await returns, throws, or the calling
        // coroutine is cancelled, so the connection never outlives this call.
        return try {
            result.await()
        } finally {
            eventSource.cancel()
        }
    }

    // Completes the pending result once the stream signals [DONE] or fails.
    private class AwaitChatGptAdapter(
        private val result: CompletableDeferred<SceneChatCompletionResponse>,
        private val completedResponse: Ref.ObjectRef<String?>,
        private val parser: ResponseParser,
        private val routeTag: String?
    ) : EventSourceListener() {
        override fun onEvent(
            eventSource: EventSource,
            id: String?,
            type: String?,
            data: String
        ) {
            // Every event except the "[DONE]" sentinel is ignored here. If no completed payload
            // was seen, the parser receives a null body.
            if (data != "[DONE]") {
                return
            }
            result.complete(
                parseResponsesSceneResponse(
                    responseBody = completedResponse.element,
                    parser = parser,
                    routeTag = routeTag
                )
            )
        }

        override fun onFailure(
            eventSource: EventSource,
            t: Throwable?,
            response: Response?
        ) {
            val body = if (response != null && !response.isSuccessful) {
                // peekBody reads at most 65536 bytes without consuming the body. A read error
                // gives a null body.
                runCatching { response.peekBody(65536).string() }.getOrNull()
            } else {
                null
            }
            // complete() only takes effect the first time, so a failure after "[DONE]" cannot
            // replace a result that was already parsed.
            result.complete(
                buildFailureSceneResponse(
                    statusCode = response?.code?.toString().orEmpty().ifBlank { "500" },
                    message = when {
                        // A 401 is checked before the body check, so it always gets the
                        // authorization message, with the extracted detail appended.
                        response?.code == 401 -> {
                            "ChatGPT 身份或套餐授权未被接受，请检查所选账号和授权范围。 ${extractAvailabilityMessage(body)}"
                        }

                        !body.isNullOrBlank() -> extractAvailabilityMessage(body)
                        t?.message?.isNotBlank() == true -> t?.message.orEmpty()
                        else -> "Responses request failed"
                    },
                    parser = parser,
                    routeTag = routeTag,
                    rawBody = body
                )
            )
        }
    }

    // Remembers the payload of the "response.completed" event before forwarding every callback.
    private class AwaitChatGptListener(
        private val adapter: EventSourceListener,
        private val completedResponse: Ref.ObjectRef<String?>
    ) : EventSourceListener() {
        override fun onOpen(
            eventSource: EventSource,
            response: Response
        ) {
            adapter.onOpen(eventSource, response)
        }

        override fun onEvent(
            eventSource: EventSource,
            id: String?,
            type: String?,
            data: String
        ) {
            val payload = runCatching {
                completionJson.parseToJsonElement(data) as? JsonObject
            }.getOrNull()
            // The SSE event type wins. When it is absent, the JSON "type" field is used. Data that
            // is not a JSON object, such as "[DONE]", gives a null payload and matches nothing.
            when (type ?: payload?.let { text("type", it) }) {
                "response.completed" -> {
                    // A later "response.completed" event overwrites an earlier one.
                    completedResponse.element = payload?.get("response")?.toString()
                }
            }
            // The payload is stored before forwarding so the adapter can read it when the later
            // "[DONE]" event arrives.
            adapter.onEvent(eventSource, id, type, data)
        }

        override fun onClosed(eventSource: EventSource) {
            adapter.onClosed(eventSource)
        }

        override fun onFailure(
            eventSource: EventSource,
            t: Throwable?,
            response: Response?
        ) {
            adapter.onFailure(eventSource, t, response)
        }
    }

    data class ResolvedSceneRequest(
        val requestedModel: String,
        val resolvedModel: String,
        val sceneProfile: SceneRuntimeProfile?,
        val effectiveTransport: SceneTransport,
        val responseParser: ResponseParser,
        val apiBase: String?,
        val apiKey: String?,
        val customHeaders: Map<String, String>,
        val providerProfileId: String?,
        val providerProfileName: String?,
        val routeTag: String?,
        val customApiBaseApplied: Boolean,
        val bindingApplied: Boolean,
        val bindingProfileMissing: Boolean,
        val overrideApplied: Boolean,
        val overrideModel: String?,
        val protocolType: String,
        val wireApi: String,
        val oauthProfileId: String?
    )

    private class DummyFailureEventSource : EventSource {
        override fun request(): Request {
            return Request.Builder()
                .url("https://localhost")
                .build()
        }

        override fun cancel() = Unit
    }

    private data class ResponseToolCallState(
        val index: Int,
        var id: String,
        var name: String,
        val arguments: StringBuilder = StringBuilder()
    )
}
