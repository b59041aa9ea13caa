package cn.com.cyvera.bot.agent

import cn.com.cyvera.assists.controller.http.HttpController
import cn.com.cyvera.assists.controller.http.SceneChatCompletionResponse
import cn.com.cyvera.assists.controller.http.asSingleAttemptInferenceBody
import cn.com.cyvera.assists.controller.http.createLoggingEventListener
import cn.com.cyvera.assists.controller.http.postAnthropicStreamRequest
import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.baselib.llm.AssistantToolCallFunction
import cn.com.cyvera.baselib.llm.ChatCompletionRequest
import cn.com.cyvera.baselib.llm.DeepSeekProvider
import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.ModelSceneRegistry.ResponseParser
import cn.com.cyvera.baselib.llm.ModelSceneRegistry.SceneTransport
import cn.com.cyvera.baselib.llm.OpenAiWireApi
import cn.com.cyvera.baselib.llm.PlatformAiProvisioner
import cn.com.cyvera.baselib.llm.requestLogJson
import cn.com.cyvera.baselib.llm.toStreamingRequestBody
import java.io.IOException
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * The agent's model calls: one streamed chat completion a turn, on the route of the request's
 * model (a scene id or a model) or of the run's model override. Text and thinking reach their
 * callbacks as they stream, one at a time in arrival order; tool calls once the stream ends.
 */
class HttpAgentLlmClient(
    private val scope: CoroutineScope,
    private val modelOverride: AgentModelOverride? = null,
) {
    /** The tokens the last streamed turn used, where the provider reported them. */
    @Volatile
    var lastTurnUsage: AgentOrchestrator.TurnUsage? = null
        private set

    /**
     * Streams one turn. An attempt that failed before anything was streamed or answered (a
     * connection failure) is tried once more over HTTP/1.1; any other failure is thrown.
     */
    suspend fun streamTurn(
        request: ChatCompletionRequest,
        onContentUpdate: (suspend (String) -> Unit)? = null,
        onReasoningUpdate: (suspend (String) -> Unit)? = null,
        onToolCallUpdate: (suspend (AssistantToolCall) -> Unit)? = null,
    ): SceneChatCompletionResponse {
        val route = resolveRoute(request.model)
        var forceHttp1 = false
        while (true) {
            val produced = Ref.BooleanRef()
            try {
                return doStreamTurnOnce(request, route, onContentUpdate, onReasoningUpdate, onToolCallUpdate, produced, forceHttp1)
            } catch (e: AgentStreamRequestException) {
                if (forceHttp1 || produced.element || e.statusCode != null) throw e
                forceHttp1 = true
            }
        }
    }

    /** The provider the turn goes to: the override's endpoint, or the route HttpController resolves for the model. */
    private fun resolveRoute(model: String): HttpController.ResolvedSceneRequest {
        val override = modelOverride
        val info = RouteInfoResolver(override).invoke(
            override?.modelId ?: model,
            override?.apiBase,
            override?.apiKey,
            override?.customHeaders.orEmpty(),
            override?.protocolType,
            override?.wireApi,
            override?.providerProfileId,
        )
        val profile = info.providerProfileId?.let { id ->
            ModelProviderConfigStore.getProfile(id) ?: PlatformAiProvisioner.officialProfileOrNull()?.takeIf { it.id == id }
        }
        return HttpController.ResolvedSceneRequest(
            requestedModel = info.requestedModel,
            resolvedModel = info.resolvedModel,
            sceneProfile = null,
            effectiveTransport = SceneTransport.OPENAI_COMPATIBLE,
            responseParser = ResponseParser.TEXT,
            apiBase = info.apiBase,
            apiKey = override?.apiKey ?: profile?.apiKey,
            customHeaders = override?.customHeaders ?: profile?.customHeaders.orEmpty(),
            providerProfileId = info.providerProfileId,
            providerProfileName = info.providerProfileName,
            routeTag = info.routeTag,
            customApiBaseApplied = override != null,
            bindingApplied = info.bindingApplied,
            bindingProfileMissing = info.bindingProfileMissing,
            overrideApplied = info.overrideApplied,
            overrideModel = null,
            protocolType = info.protocolType,
            wireApi = info.wireApi,
            oauthProfileId = override?.oauthProfileId,
        )
    }

    internal suspend fun doStreamTurnOnce(
        request: ChatCompletionRequest,
        route: HttpController.ResolvedSceneRequest,
        onContentUpdate: (suspend (String) -> Unit)?,
        onReasoningUpdate: (suspend (String) -> Unit)?,
        onToolCallUpdate: (suspend (AssistantToolCall) -> Unit)?,
        attemptProducedOutput: Ref.BooleanRef,
        forceHttp1: Boolean,
    ): SceneChatCompletionResponse = coroutineScope {
        val callbacks = StreamTurnRetryCallbacks(attemptProducedOutput, onReasoningUpdate, onToolCallUpdate)
        val emissions = Channel<suspend () -> Unit>(Channel.UNLIMITED)
        val emitter = launch { EmissionLoop(emissions).run() }
        val stream = StreamState()
        val listener = object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                stream.opened = true
            }

            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                if (data.trim() == "[DONE]") return
                val chunk = runCatching { HttpController.completionJson.parseToJsonElement(data) as? JsonObject }.getOrNull() ?: return
                (chunk["error"] as? JsonObject)?.let { error ->
                    stream.failure = AgentProviderStreamException(
                        (error["code"] as? JsonPrimitive)?.intOrNull,
                        HttpController.text("type", error),
                        HttpController.text("message", error) ?: data.take(500),
                    )
                    return
                }
                (chunk["usage"] as? JsonObject)?.let { stream.usage = turnUsage(it) }
                val choice = (chunk["choices"] as? JsonArray)?.firstOrNull() as? JsonObject ?: return
                HttpController.text("finish_reason", choice)?.let { stream.finishReason = it }
                val delta = choice["delta"] as? JsonObject ?: return
                piece("content", delta)?.let { text ->
                    stream.content.append(text)
                    if (text.isNotBlank()) attemptProducedOutput.element = true
                    onContentUpdate?.let { update -> emissions.trySend { ContentEmitter(update, text).emit() } }
                }
                (piece("reasoning_content", delta) ?: piece("reasoning", delta))?.let { text ->
                    stream.reasoning.append(text)
                    emissions.trySend { callbacks.onReasoning(text) }
                }
                (delta["tool_calls"] as? JsonArray)?.forEach { item ->
                    val call = item as? JsonObject ?: return@forEach
                    val index = (call["index"] as? JsonPrimitive)?.intOrNull ?: 0
                    val partial = stream.toolCalls.getOrPut(index) { PartialToolCall() }
                    HttpController.text("id", call)?.let { partial.id = it }
                    (call["function"] as? JsonObject)?.let { function ->
                        HttpController.text("name", function)?.let { partial.name = it }
                        piece("arguments", function)?.let { partial.arguments.append(it) }
                    }
                }
            }

            override fun onClosed(eventSource: EventSource) {
                stream.done.complete(Unit)
            }

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                if (t is IOException && t.message == "Canceled") return
                val body = runCatching { response?.body?.string() }.getOrNull()
                stream.failure = AgentStreamRequestException(
                    response?.code,
                    HttpController.extractAvailabilityMessage(body).ifBlank { t?.message ?: response?.message ?: "stream failed" },
                    body,
                    stream.opened && response?.isSuccessful == true,
                    t,
                    response?.header("Retry-After")?.toLongOrNull()?.times(1000),
                )
                stream.done.complete(Unit)
            }
        }
        val body = HttpController.completionJson.encodeToJsonElement(ChatCompletionRequest.serializer(), request.copy(stream = true)).jsonObject
        val source = openStreamingEventSource(route, listener, forceHttp1, body)
        try {
            stream.done.await()
        } catch (e: CancellationException) {
            source.cancel()
            throw e
        }
        val toolCalls = stream.toolCalls.toSortedMap().values.map {
            AssistantToolCall(it.id ?: "call_${it.hashCode()}", "function", AssistantToolCallFunction(it.name.orEmpty(), it.arguments.toString()))
        }
        toolCalls.forEach { call -> emissions.trySend { callbacks.onToolCall(call) } }
        emissions.close()
        emitter.join()
        stream.failure?.let { throw it }
        lastTurnUsage = stream.usage
        SceneChatCompletionResponse(
            true, "200", "success", ResponseParser.TEXT, route.routeTag, stream.content.toString(), stream.reasoning.toString(),
            stream.finishReason, toolCalls, null,
        )
    }

    private class PartialToolCall {
        var id: String? = null
        var name: String? = null
        val arguments = StringBuilder()
    }

    private class StreamState {
        val done = CompletableDeferred<Unit>()
        val content = StringBuilder()
        val reasoning = StringBuilder()
        val toolCalls = HashMap<Int, PartialToolCall>()
        @Volatile var opened = false
        @Volatile var finishReason: String? = null
        @Volatile var usage: AgentOrchestrator.TurnUsage? = null
        @Volatile var failure: Throwable? = null
    }

    private fun piece(key: String, obj: JsonObject): String? =
        (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.takeIf { it.isNotEmpty() }

    private fun turnUsage(usage: JsonObject): AgentOrchestrator.TurnUsage {
        fun count(obj: JsonObject?, key: String) = (obj?.get(key) as? JsonPrimitive)?.intOrNull
        return AgentOrchestrator.TurnUsage(
            promptTokens = count(usage, "prompt_tokens"),
            completionTokens = count(usage, "completion_tokens"),
            totalTokens = count(usage, "total_tokens"),
            cachedTokens = count(usage["prompt_tokens_details"] as? JsonObject, "cached_tokens"),
            cacheCreationTokens = count(usage, "cache_creation_input_tokens"),
        )
    }
}

/**
 * Opens a streaming inference request for the resolved scene, either through the Anthropic
 * conversion or as an OpenAI compatible / ChatGPT request.
 */
internal suspend fun openStreamingEventSource(
    request: HttpController.ResolvedSceneRequest,
    listener: EventSourceListener,
    forceHttp1: Boolean,
    body: JsonObject
): EventSource {
    val resolvedModel = request.resolvedModel
    val protocolType = request.protocolType
    val oauthProfileId = request.oauthProfileId
    // Anthropic requests return here; everything below handles the OpenAI-style paths.
    if (protocolType == "anthropic") {
        return runCatching {
            HttpController.completionJson
                .decodeFromJsonElement(ChatCompletionRequest.serializer(), body)
                .copy(model = request.resolvedModel, stream = true)
        }.fold(
            onSuccess = { chatRequest ->
                val anthropicJson = HttpController.convertToAnthropicRequestJson(chatRequest)
                val conversationId = HttpController.conversationIdFromPromptCacheKey(
                    (body["prompt_cache_key"] as? JsonPrimitive)?.contentOrNull
                )
                HttpController.postAnthropicStreamRequest(
                    request,
                    anthropicJson,
                    forceHttp1,
                    listener,
                    conversationId
                )
            },
            onFailure = {
                val dummySource = object : EventSource {
                    // Nothing is sent to this URL. The source exists only so a parse failure
                    // reaches the listener through onFailure, like any stream error.
                    override fun request(): Request = Request.Builder().url("http://localhost/").build()
                    override fun cancel() = Unit
                }
                listener.onFailure(
                    dummySource,
                    RuntimeException("Failed to parse request for Anthropic conversion"),
                    null
                )
                dummySource
            }
        )
    }

    val baseUrl = ModelProviderConfigStore.normalizeBaseUrl(request.apiBase ?: "")
        ?: throw IllegalArgumentException("Invalid apiBase")
    val wireApi = OpenAiWireApi.normalize(request.wireApi)
    // An OAuth profile takes precedence over wireApi when building the payload.
    val payload = when {
        oauthProfileId != null -> HttpController.buildChatGptResponsesRequestPayload(resolvedModel, body)
        OpenAiWireApi.isResponses(wireApi) -> HttpController.buildOpenAIResponsesRequestPayload(
            body,
            resolvedModel,
            DeepSeekProvider.requestCapabilities(protocolType, baseUrl, resolvedModel)
        )
        else -> HttpController.buildOpenAICompatibleRequestPayload(body, resolvedModel, true, protocolType, baseUrl)
    }
    val requestBody = HttpController.completionJson.toStreamingRequestBody(payload).asSingleAttemptInferenceBody()
    val url = HttpController.buildOpenAIInferenceUrl(baseUrl, wireApi)
    // OAuth requests are built by chatGptRequest, so apiKey and customHeaders are not used on that
    // path.
    val httpRequest = if (oauthProfileId == null) {
        HttpController.buildOpenAIRequestBuilder(url, requestBody, request.apiKey, request.customHeaders)
            .addHeader("Accept", "text/event-stream")
            .build()
    } else {
        HttpController.chatGptRequest(oauthProfileId, payload)
    }

    // This only labels log lines. Anything other than "responses", including null, is logged as
    // chat completions.
    val wireApiKind = when (wireApi?.trim()?.lowercase(Locale.ROOT)) {
        "responses" -> "responses"
        "chat-completions", "chat/completions", "chatcompletions" -> "chat_completions"
        else -> "chat_completions"
    }
    val wireLabel = if (wireApiKind == "responses") "responses" else "chat-completions"
    HttpController.logRequestHeaders(
        "[openai $wireLabel model=$resolvedModel]",
        httpRequest.headers.toMultimap().mapValues { it.value.joinToString(",") }
    )

    // The responses wrapper sits inside the logging listener, so logging sees events before the
    // wrapper does.
    var streamListener = listener
    if (OpenAiWireApi.isResponses(wireApi)) {
        streamListener = HttpController.wrapResponsesListener(listener, oauthProfileId != null)
    }
    val client = if (oauthProfileId != null) {
        if (forceHttp1) HttpController.chatGptHttp1StreamingClient else HttpController.chatGptStreamingClient
    } else {
        if (forceHttp1) HttpController.openAIHttp1StreamingClient else HttpController.openAIStreamingClient
    }
    val endpointName = if (OpenAiWireApi.isResponses(wireApi)) {
        "openai/responses.stream"
    } else {
        "openai/chat.completions.stream"
    }
    val conversationId = HttpController.conversationIdFromPromptCacheKey(
        (body["prompt_cache_key"] as? JsonPrimitive)?.contentOrNull
    )
    val loggingListener = HttpController.createLoggingEventListener(
        "[openai_compatible $wireLabel model=$resolvedModel]",
        streamListener,
        HttpController.AiRequestLogSeed(
            endpointName,
            conversationId,
            request.resolvedModel,
            protocolType,
            url,
            HttpController.completionJson.requestLogJson(payload),
            true
        ),
        oauthProfileId != null
    )
    return EventSources.createFactory(client).newEventSource(httpRequest, loggingListener)
}

