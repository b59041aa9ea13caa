/*
 * Routes chat requests from the app to LLM providers over OkHttp. It turns a model or scene id
 * into a provider endpoint, key and protocol, and translates between the chat-completions shape
 * used inside the app and the OpenAI Responses and Anthropic Messages shapes. Non-streaming calls
 * go through postSceneChatCompletion, then resolveSceneRequest, then sendSceneCompletion. That
 * last step takes one of three branches: a ChatGPT OAuth stream awaited as a single result, an
 * Anthropic call, or an OpenAI-compatible call that retries simpler request variants after a 400.
 * A stream listener can be wrapped by wrapResponsesListener or wrapAnthropicListener so that every
 * stream reaches it as chat.completion.chunk JSON ending in "[DONE]". Each HTTP exchange is
 * written to the AI request log, and RequestTokenUsageAccumulator folds the usage it sees into one
 * TokenUsageRecord when a stream finishes.
 */
package cn.com.cyvera.assists.controller.http

import cn.com.cyvera.baselib.database.TokenUsageRecord
import cn.com.cyvera.baselib.llm.AiRequestLogEntry
import cn.com.cyvera.baselib.llm.AiRequestLogStore
import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.baselib.llm.AssistantToolCallFunction
import cn.com.cyvera.baselib.llm.ChatCompletionMessage
import cn.com.cyvera.baselib.llm.ChatCompletionRequest
import cn.com.cyvera.baselib.llm.DeepSeekProvider
import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.ModelProviderProfile
import cn.com.cyvera.baselib.llm.ModelSceneRegistry
import cn.com.cyvera.baselib.llm.ModelSceneRegistry.ResponseParser
import cn.com.cyvera.baselib.llm.ModelSceneRegistry.SceneRuntimeProfile
import cn.com.cyvera.baselib.llm.ModelSceneRegistry.SceneTransport
import cn.com.cyvera.baselib.llm.OpenAiWireApi
import cn.com.cyvera.baselib.llm.PlatformAiProvisioner
import cn.com.cyvera.baselib.llm.ProviderCustomHeaderUtils
import cn.com.cyvera.baselib.llm.ProviderModelOption
import cn.com.cyvera.baselib.llm.ProviderRequestCapabilities
import cn.com.cyvera.baselib.llm.SceneModelBindingStore
import cn.com.cyvera.baselib.llm.SceneModelOverrideStore
import cn.com.cyvera.baselib.llm.chatgpt.ChatGptOAuthException
import cn.com.cyvera.baselib.llm.chatgpt.ChatGptOAuthManager
import cn.com.cyvera.baselib.llm.chatgpt.ChatGptResponsesRequest
import cn.com.cyvera.baselib.util.OmniLog
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's LLM client: it resolves a model or scene to a provider route, sends OpenAI-compatible
 * chat completions, OpenAI Responses and Anthropic Messages requests (plain and streamed), lists
 * provider models, and keeps a request log and token usage of each call.
 */
object HttpController {
    private const val TAG = "HttpController"
    /**
     * Sent as the anthropic-version header by applyAuthHeaders on every Anthropic request, both
     * model listing and messages.
     */
    private const val ANTHROPIC_VERSION = "2023-06-01"
    /**
     * Media type for the body of the ChatGPT OAuth request built in chatGptRequest; the scene
     * completion paths build their own JSON media type inline.
     */
    private val jsonType = "application/json".toMediaType()

    /** Reads provider JSON leniently and leaves nulls out of what it writes. */
    val completionJson = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        // With explicitNulls off, null properties of an encoded ChatCompletionRequest are left
        // out. Non-null defaults are still written because encodeDefaults is on, so an unset list
        // can arrive as an empty array, which is why the payload builders test tools for emptiness
        // rather than presence.
        encodeDefaults = true
        isLenient = true
    }

    // Non-streaming scene completions: no limit on reading a long answer.
    val sceneCompletionClient: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(60L, TimeUnit.SECONDS)
        builder.readTimeout(0L, TimeUnit.SECONDS)
        builder.writeTimeout(60L, TimeUnit.SECONDS)
        builder.build()
    }

    /**
     * Base client for streamed inference. Connection retries and redirects are off, so OkHttp does
     * not resend or reroute a POST on its own. The read timeout of 0 lets an SSE stream sit idle
     * between events without failing. The other clients derive from it via newBuilder and share
     * its connection pool and dispatcher.
     */
    val openAIStreamingClient: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
        builder.retryOnConnectionFailure(false)
        builder.followRedirects(false)
        builder.followSslRedirects(false)
        builder.connectTimeout(60L, TimeUnit.SECONDS)
        builder.readTimeout(0L, TimeUnit.SECONDS)
        builder.writeTimeout(60L, TimeUnit.SECONDS)
        builder.build()
    }

    /**
     * Same settings as openAIStreamingClient, but only HTTP/1.1 is offered during protocol
     * negotiation.
     */
    val openAIHttp1StreamingClient: OkHttpClient by lazy {
        val builder = openAIStreamingClient.newBuilder()
        builder.protocols(listOf(Protocol.HTTP_1_1))
        builder.build()
    }

    // Model lists: retried and redirected like ordinary calls.
    private val modelListClient: OkHttpClient by lazy {
        val builder = openAIStreamingClient.newBuilder()
        builder.retryOnConnectionFailure(true)
        builder.followRedirects(true)
        builder.followSslRedirects(true)
        // Overrides the inherited 0 read timeout, so a listing that stalls for 60 seconds fails
        // instead of waiting forever.
        builder.readTimeout(60L, TimeUnit.SECONDS)
        builder.build()
    }

    // ChatGPT streams arrive as Responses SSE, normalised before the event source reads them.
    val chatGptStreamingClient: OkHttpClient by lazy {
        val builder = openAIStreamingClient.newBuilder()
        // An application interceptor runs once per call and wraps the response the network chain
        // returns, so the event source only sees the body after normalize has processed it.
        builder.addInterceptor(Interceptor { chain -> OpenAiResponsesSseBody.normalize(chain.proceed(chain.request())) })
        builder.followRedirects(false)
        builder.followSslRedirects(false)
        builder.retryOnConnectionFailure(false)
        builder.build()
    }

    /**
     * newBuilder copies the interceptor list, so this HTTP/1.1-only variant still normalises
     * Responses streams.
     */
    val chatGptHttp1StreamingClient: OkHttpClient by lazy {
        val builder = chatGptStreamingClient.newBuilder()
        builder.protocols(listOf(Protocol.HTTP_1_1))
        builder.build()
    }

    /**
     * Used only by awaitChatGptCompletion. Unlike the streaming clients it has a 60-second read
     * timeout, so an awaited completion that gets no bytes for a minute ends through onFailure
     * with the timeout's message.
     */
    private val chatGptCompletionClient: OkHttpClient by lazy {
        val builder = chatGptStreamingClient.newBuilder()
        builder.readTimeout(60L, TimeUnit.SECONDS)
        builder.build()
    }

    /** A string member, trimmed; a blank or missing one gives null. */
    fun text(key: String, obj: JsonObject): String? =
        (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Sends a user text to a model (or a scene id) and returns the answer's text; a failed call
     * throws with the provider's message.
     */
    suspend fun postLLMRequest(model: String, content: String): String {
        // The text becomes a single user message. The model argument may also be a scene id,
        // because resolution happens later in resolveSceneRequest.
        val response = postSceneChatCompletion(
            ChatCompletionRequest(model = model, messages = listOf(ChatCompletionMessage(role = "user", content = JsonPrimitive(content))))
        )
        // A failure is raised instead of returned. When the response carries no message, the
        // status code is used, giving for example "LLM request failed (500)".
        if (!response.success) throw IllegalStateException(response.message ?: "LLM request failed (${response.code})")
        // Only the answer text is returned; reasoning and tool calls in the response are dropped,
        // and content can be empty when the model answered only with tool calls.
        return response.content
    }

    /** One non-streaming completion on the route the request's model (or scene) resolves to. */
    suspend fun postSceneChatCompletion(request: ChatCompletionRequest): SceneChatCompletionResponse =
        withContext(Dispatchers.IO) { sendSceneCompletion(resolveSceneRequest(request.model), request, true) }

    /**
     * The route of a model or scene id: the scene's own binding (or the one it inherits) when its
     * profile is configured; else the official service for a platform scene when provisioned; else
     * the profile being edited with the scene's default model (or the model asked for).
     */
    private fun resolveSceneRequest(requestedModel: String): ResolvedSceneRequest {
        // When no scene profile comes back for the id, it is treated as a plain model name: there
        // is no binding and no override, and the editing profile's endpoint is used with the model
        // exactly as asked.
        val scene = ModelSceneRegistry.getRuntimeProfile(requestedModel)
        val bindings = SceneModelBindingStore.getBindingMap()
        // The scene's own binding wins; the inheritance chain below is consulted only when the
        // scene has none.
        var binding = scene?.let { bindings[it.sceneId] }
        var parent = scene?.inheritsModelFrom
        val visited = mutableSetOf<String>()
        // Follows inheritsModelFrom until a binding is found, the chain ends, or a scene repeats.
        // Example: A inherits from B and B from A, with no bindings. B is checked, then A, then
        // adding B to visited fails and the loop stops instead of cycling.
        while (binding == null && parent != null && visited.add(parent)) {
            binding = bindings[parent]
            parent = ModelSceneRegistry.getRuntimeProfile(parent)?.inheritsModelFrom
        }
        // Null when no official platform profile has been provisioned; the PLATFORM branch below
        // then cannot apply.
        val official = PlatformAiProvisioner.officialProfileOrNull()
        val boundProfile = binding?.let {
            // The bound profile id is looked up among stored profiles first, then matched against
            // the official profile. If neither matches, boundProfile stays null and
            // bindingProfileMissing is reported as true.
            ModelProviderConfigStore.getProfile(it.providerProfileId) ?: official?.takeIf { profile -> profile.id == it.providerProfileId }
        }
        // A binding only takes effect when its profile reports isConfigured(). Otherwise the scene
        // falls through to the platform or editing profile, even though a binding exists.
        val bindingApplied = boundProfile?.isConfigured() == true
        // Order of choice: the applied binding's profile, then the official profile for a
        // PLATFORM-transport scene, then whatever profile is currently being edited.
        val profile = when {
            bindingApplied -> boundProfile!!
            scene?.transport == SceneTransport.PLATFORM && official != null -> official
            else -> ModelProviderConfigStore.getEditingProfile()
        }
        // The override is only reported through overrideModel and overrideApplied; the
        // resolvedModel below comes from the binding or the scene, not from it.
        val overrideModel = scene?.let { SceneModelOverrideStore.getOverride(it.sceneId) }
        // resolvedModel is the binding's modelId when a binding applied, else the scene's model,
        // else the id as asked. An applied binding also forces the OPENAI_COMPATIBLE transport.
        // oauthProfileId is set only for chatgpt_oauth profiles, and sendSceneCompletion uses it
        // to choose the OAuth branch.
        return ResolvedSceneRequest(
            requestedModel = requestedModel,
            resolvedModel = if (bindingApplied) binding!!.modelId else scene?.model ?: requestedModel,
            sceneProfile = scene,
            effectiveTransport = if (bindingApplied) SceneTransport.OPENAI_COMPATIBLE else scene?.transport ?: SceneTransport.OPENAI_COMPATIBLE,
            responseParser = scene?.responseParser ?: ResponseParser.TEXT,
            apiBase = profile.baseUrl,
            apiKey = profile.apiKey,
            customHeaders = profile.customHeaders,
            providerProfileId = profile.id,
            providerProfileName = profile.name,
            routeTag = scene?.sceneId,
            customApiBaseApplied = false,
            bindingApplied = bindingApplied,
            bindingProfileMissing = binding != null && boundProfile == null,
            overrideApplied = bindingApplied && overrideModel != null,
            overrideModel = overrideModel,
            protocolType = profile.protocolType,
            wireApi = OpenAiWireApi.normalize(profile.wireApi),
            oauthProfileId = profile.id.takeIf { profile.sourceType == "chatgpt_oauth" },
        )
    }

    /**
     * The agent's route for a model: the explicit endpoint it was given, or else the scene/model
     * route; the provider's request capabilities come with it.
     */
    fun resolveChatCompletionRouteInfo(
        requestedModel: String,
        apiBase: String?,
        apiKey: String?,
        protocolType: String?,
        wireApi: String?,
        providerProfileId: String?,
        oauthProfileId: String?,
        customHeaders: Map<String, String>,
    ): ChatCompletionRouteInfo {
        // An apiBase that fails normalisation gives null here, so such a call falls back to scene
        // resolution just as if no base had been passed, unless an OAuth profile id was given.
        val explicitBase = apiBase?.let { ModelProviderConfigStore.normalizeBaseUrl(it) }
        // Scene resolution is skipped entirely when an explicit base or OAuth profile is given;
        // routeTag is then null and every binding flag is false.
        val resolved = if (explicitBase == null && oauthProfileId == null) resolveSceneRequest(requestedModel) else null
        val base = explicitBase ?: resolved?.apiBase
        // Explicit arguments win over the resolved route; with neither, the protocol defaults to
        // openai_compatible.
        val protocol = protocolType ?: resolved?.protocolType ?: "openai_compatible"
        val model = resolved?.resolvedModel ?: requestedModel
        // An explicit provider profile id is preferred, then the OAuth profile id, then the
        // resolved route's profile.
        val profileId = providerProfileId ?: oauthProfileId ?: resolved?.providerProfileId
        // The profile name comes from the store when the chosen id is found there, otherwise from
        // the resolved route. Capabilities are computed from the final protocol, base and model,
        // not the requested ones.
        return ChatCompletionRouteInfo(
            requestedModel = requestedModel,
            resolvedModel = model,
            apiBase = base,
            providerProfileId = profileId,
            providerProfileName = profileId?.let { ModelProviderConfigStore.getProfile(it)?.name } ?: resolved?.providerProfileName,
            routeTag = resolved?.routeTag,
            bindingApplied = resolved?.bindingApplied == true,
            bindingProfileMissing = resolved?.bindingProfileMissing == true,
            overrideApplied = resolved?.overrideApplied == true,
            protocolType = protocol,
            wireApi = OpenAiWireApi.normalize(wireApi ?: resolved?.wireApi),
            providerCapabilities = DeepSeekProvider.requestCapabilities(protocol, base, model),
        )
    }

    /** The models a provider lists (OpenAI /models, or Anthropic /v1/models). */
    suspend fun getModelList(
        baseUrl: String,
        apiKey: String?,
        customHeaders: Map<String, String>?,
        protocolType: String?,
    ): List<ProviderModelOption> = withContext(Dispatchers.IO) {
        // A base URL that normalises to null throws IllegalArgumentException out of withContext,
        // before any request is made.
        val base = ModelProviderConfigStore.normalizeBaseUrl(baseUrl) ?: throw IllegalArgumentException("Invalid apiBase")
        val anthropic = protocolType == "anthropic"
        // Anthropic listing reuses the messages URL rule and swaps the last segment. A base ending
        // in /api becomes /api/v1/messages and then /api/v1/models; a base already ending in /v1
        // gives /v1/models. Other protocols simply append /models.
        val url = if (anthropic) buildAnthropicMessagesUrl(base).removeSuffix("/messages") + "/models" else "$base/models"
        val builder = Request.Builder().url(url).get()
        // Listing uses the same auth as inference: x-api-key plus the version header for
        // Anthropic, Bearer for the rest, then the custom headers.
        applyAuthHeaders(builder, apiKey, customHeaders.orEmpty(), anthropic)
        // use closes the response whether parsing succeeds or throws.
        modelListClient.newCall(builder.build()).execute().use { response ->
            val body = response.body.string()
            // A non-2xx status becomes an IOException such as "HTTP 401: invalid key", with the
            // message pulled out by extractAvailabilityMessage.
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}: ${extractAvailabilityMessage(body)}")
            // The reply must be an object holding a data array; anything else throws. Entries that
            // are not objects, or that lack a non-blank string id, are skipped rather than failing
            // the list.
            val data = (completionJson.parseToJsonElement(body) as? JsonObject)?.get("data") as? JsonArray
                ?: throw IOException("model list has no data")
            data.mapNotNull { item ->
                val model = item as? JsonObject ?: return@mapNotNull null
                val id = text("id", model) ?: return@mapNotNull null
                // Non-primitive entries and JSON nulls in a modality array are dropped; a missing
                // key gives null rather than an empty list.
                fun strings(key: String) = (model[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                // display_name is preferred over name. context_length is read from the primitive's
                // text, so 8192 and "8192" both give 8192, while 8192.0 fails toIntOrNull and
                // gives null.
                ProviderModelOption(
                    id = id,
                    displayName = text("display_name", model) ?: text("name", model),
                    inputModalities = strings("input_modalities"),
                    outputModalities = strings("output_modalities"),
                    contextLimit = (model["context_length"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull(),
                )
            }
        }
    }

    /**
     * Only the custom headers can come from the profile, and only when the caller passes null;
     * base URL, key and protocol always come from the arguments.
     */
    suspend fun requestProviderModels(
        profile: ModelProviderProfile,
        baseUrl: String,
        protocolType: String,
        apiKey: String?,
        customHeaders: Map<String, String>?,
    ): List<ProviderModelOption> = getModelList(baseUrl, apiKey, customHeaders ?: profile.customHeaders, protocolType)

    /**
     * A null or blank key adds no credential header, and a present key is trimmed. Custom headers
     * are applied last through header(), which replaces any earlier value of the same name, so a
     * sanitized custom header named like an auth header wins.
     */
    private fun applyAuthHeaders(builder: Request.Builder, apiKey: String?, customHeaders: Map<String, String>, anthropic: Boolean) {
        if (!apiKey.isNullOrBlank()) {
            if (anthropic) builder.header("x-api-key", apiKey.trim()) else builder.header("Authorization", "Bearer ${apiKey.trim()}")
        }
        if (anthropic) builder.header("anthropic-version", ANTHROPIC_VERSION)
        ProviderCustomHeaderUtils.sanitizeCustomHeaders(customHeaders).forEach { (name, value) -> builder.header(name, value) }
    }

    fun buildOpenAIRequestBuilder(
        url: String,
        body: RequestBody,
        apiKey: String?,
        customHeaders: Map<String, String>,
    ): Request.Builder {
        // Content-Type is set as a header alongside the body's own media type, then Bearer auth
        // and custom headers are added through applyAuthHeaders.
        val builder = Request.Builder().url(url).post(body).header("Content-Type", "application/json")
        applyAuthHeaders(builder, apiKey, customHeaders, anthropic = false)
        return builder
    }

    fun buildAnthropicRequestBuilder(
        url: String,
        body: RequestBody,
        apiKey: String?,
        usesCacheControl: Boolean,
        customHeaders: Map<String, String>,
    ): Request.Builder {
        val builder = Request.Builder().url(url).post(body).header("Content-Type", "application/json")
        applyAuthHeaders(builder, apiKey, customHeaders, anthropic = true)
        // The prompt-caching beta header is added only when the caller says the body uses
        // cache_control; sendAnthropicCompletion decides that by searching the encoded body.
        if (usesCacheControl) builder.header("anthropic-beta", "prompt-caching-2024-07-31")
        return builder
    }

    /**
     * Trailing slashes are trimmed first. A base ending in /v1/ with a Responses wire api gives
     * /v1/responses; any wire api that isResponses rejects gives /v1/chat/completions.
     */
    fun buildOpenAIInferenceUrl(base: String, wireApi: String?): String =
        base.trimEnd('/') + if (OpenAiWireApi.isResponses(wireApi)) "/responses" else "/chat/completions"

    /** Anthropic's path carries its own /v1, so a base without it gets it added. */
    fun buildAnthropicMessagesUrl(base: String): String {
        val trimmed = base.trimEnd('/')
        // Examples: /api/v1/ becomes /api/v1/messages, while /api becomes /api/v1/messages, so a
        // base without /v1 never ends up with the path missing.
        return if (trimmed.endsWith("/v1")) "$trimmed/messages" else "$trimmed/v1/messages"
    }

    /**
     * The string must parse to a JSON object, since jsonObject throws on anything else. The body
     * built here is always non-streaming.
     */
    fun buildOpenAICompatibleRequestBody(json: String, model: String, protocolType: String, base: String): String =
        completionJson.encodeToString(
            JsonObject.serializer(),
            buildOpenAICompatibleRequestPayload(completionJson.parseToJsonElement(json).jsonObject, model, false, protocolType, base)
        )

    /**
     * A chat-completions body for the provider: the model set, no empty tool list (nor tool
     * options without tools), a prompt cache key only where the provider takes it, the reasoning
     * text kept on tool-call turns only where it must be replayed, and usage asked for on streams.
     */
    fun buildOpenAICompatibleRequestPayload(
        body: JsonObject,
        model: String,
        stream: Boolean,
        protocolType: String,
        base: String,
    ): JsonObject {
        // Capabilities depend on protocol, base and model together, so the same body can be shaped
        // differently for two providers serving one model.
        val capabilities = DeepSeekProvider.requestCapabilities(protocolType, base, model)
        // An empty tools array counts as no tools, the same as a missing one.
        val hasTools = (body["tools"] as? JsonArray)?.isNotEmpty() == true
        val payload = body.toMutableMap()
        // The model and stream flag of the incoming body are always overwritten with the
        // arguments.
        payload["model"] = JsonPrimitive(model)
        payload["stream"] = JsonPrimitive(stream)
        // Only streamed requests ask for include_usage, which makes the provider send token usage
        // in the stream.
        if (stream) payload["stream_options"] = buildJsonObject { put("include_usage", true) }
        // Without tools, tool_choice and parallel_tool_calls are dropped as well, so the body
        // never carries tool options that refer to no tools.
        if (!hasTools) {
            payload.remove("tools")
            payload.remove("tool_choice")
            payload.remove("parallel_tool_calls")
        }
        if (!capabilities.supportsChatPromptCacheKey) payload.remove("prompt_cache_key")
        // Only an explicit "auto" choice is dropped for providers that reject it; values such as
        // "required" or a named function are kept.
        if (!capabilities.supportsExplicitAutoToolChoice && (payload["tool_choice"] as? JsonPrimitive)?.contentOrNull == "auto") {
            payload.remove("tool_choice")
        }
        (payload["messages"] as? JsonArray)?.let { messages ->
            payload["messages"] = JsonArray(messages.map { message ->
                val obj = message as? JsonObject ?: return@map message
                // reasoning_content survives only on messages that have tool_calls, and only when
                // the provider requires it there. An assistant message with reasoning and no tool
                // calls always loses it. Entries that are not objects pass through untouched.
                val keepReasoning = capabilities.requiresReasoningContentForToolCalls && obj["tool_calls"] != null
                if (obj["reasoning_content"] != null && !keepReasoning) JsonObject(obj - "reasoning_content") else obj
            })
        }
        return JsonObject(payload)
    }

    fun buildOpenAIResponsesRequestBody(json: String, model: String, capabilities: ProviderRequestCapabilities): String =
        completionJson.encodeToString(
            JsonObject.serializer(),
            buildOpenAIResponsesRequestPayload(completionJson.parseToJsonElement(json).jsonObject, model, capabilities)
        )

    /**
     * A Responses body from a chat-completions one: system messages become the instructions, the
     * other messages input items (tool calls and their results as function_call items), tools
     * flat function tools, and the token limit max_output_tokens.
     */
    fun buildOpenAIResponsesRequestPayload(
        body: JsonObject,
        model: String,
        capabilities: ProviderRequestCapabilities,
    ): JsonObject {
        val instructions = StringBuilder()
        val input = ArrayList<JsonElement>()
        (body["messages"] as? JsonArray).orEmpty().forEach { element ->
            val message = element as? JsonObject ?: return@forEach
            // A message without a string role is treated as a user message.
            val role = text("role", message) ?: "user"
            val content = message["content"]
            when (role) {
                "system", "developer" -> {
                    // Several system or developer messages are joined with a blank line, so "A"
                    // and "B" become "A\n\nB".
                    if (instructions.isNotEmpty()) instructions.append("\n\n")
                    instructions.append(contentText(content))
                }
                "tool" -> input += buildJsonObject {
                    // A tool result becomes a function_call_output item; a missing tool_call_id
                    // gives an empty call_id.
                    put("type", "function_call_output")
                    put("call_id", text("tool_call_id", message).orEmpty())
                    put("output", contentText(content))
                }
                else -> {
                    // Assistant text is replayed as output_text and every other role's text as
                    // input_text, because Responses types input parts by their side of the
                    // conversation.
                    val partType = if (role == "assistant") "output_text" else "input_text"
                    val parts = when (content) {
                        is JsonArray -> content.mapNotNull { part ->
                            val obj = part as? JsonObject ?: return@mapNotNull null
                            when (text("type", obj)) {
                                "text" -> buildJsonObject { put("type", partType); put("text", text("text", obj).orEmpty()) }
                                "image_url" -> buildJsonObject {
                                    put("type", "input_image")
                                    put("image_url", ((obj["image_url"] as? JsonObject)?.let { text("url", it) } ?: text("image_url", obj)).orEmpty())
                                }
                                else -> null
                            }
                        }
                        is JsonPrimitive -> listOfNotNull(content.contentOrNull?.takeIf { it.isNotEmpty() }?.let {
                            buildJsonObject { put("type", partType); put("text", it) }
                        })
                        else -> emptyList()
                    }
                    // A message whose content gives no parts is left out, but its tool calls below
                    // are still added, so an assistant turn made only of tool calls yields just
                    // function_call items.
                    if (parts.isNotEmpty()) input += buildJsonObject {
                        put("role", role)
                        put("content", JsonArray(parts))
                    }
                    (message["tool_calls"] as? JsonArray).orEmpty().forEach { call ->
                        val callObj = call as? JsonObject ?: return@forEach
                        // Calls without a function object are skipped; missing arguments default
                        // to "{}" and a missing id gives an empty call_id.
                        val function = callObj["function"] as? JsonObject ?: return@forEach
                        input += buildJsonObject {
                            put("type", "function_call")
                            put("call_id", text("id", callObj).orEmpty())
                            put("name", text("name", function).orEmpty())
                            put("arguments", (function["arguments"] as? JsonPrimitive)?.contentOrNull ?: "{}")
                        }
                    }
                }
            }
        }
        return buildJsonObject {
            put("model", model)
            // The instructions key appears only when at least one system or developer message had
            // text.
            if (instructions.isNotEmpty()) put("instructions", instructions.toString())
            put("input", JsonArray(input))
            (body["tools"] as? JsonArray)?.takeIf { it.isNotEmpty() }?.let { tools ->
                put("tools", JsonArray(tools.mapNotNull { tool ->
                    val function = (tool as? JsonObject)?.get("function") as? JsonObject ?: return@mapNotNull null
                    buildJsonObject {
                        put("type", "function")
                        function.forEach { (key, value) -> put(key, value) }
                    }
                }))
                // tool_choice and parallel_tool_calls are copied only inside this branch, so they
                // are left out whenever the tools array is missing or empty.
                body["tool_choice"]?.let { put("tool_choice", it) }
                if (capabilities.supportsResponsesParallelToolCalls) body["parallel_tool_calls"]?.let { put("parallel_tool_calls", it) }
            }
            body["temperature"]?.let { put("temperature", it) }
            body["top_p"]?.let { put("top_p", it) }
            (body["max_completion_tokens"] ?: body["max_tokens"])?.let { put("max_output_tokens", it) }
            if (capabilities.supportsResponsesPromptCacheKey) body["prompt_cache_key"]?.let { put("prompt_cache_key", it) }
            // The body's own stream flag is carried over, defaulting to false; store is always
            // false.
            put("stream", body["stream"] ?: JsonPrimitive(false))
            put("store", false)
        }
    }

    /** The ChatGPT backend takes a Responses body, normalised to what it accepts. */
    fun buildChatGptResponsesRequestPayload(model: String, body: JsonObject): JsonObject =
        ChatGptResponsesRequest.normalize(
            buildOpenAIResponsesRequestPayload(body, model, DeepSeekProvider.requestCapabilities("openai_compatible", "https://api.openai.com/v1", model))
        )

    /**
     * The Responses request of a ChatGPT OAuth profile: posted to the profile's endpoint with the
     * signed-in account's access token (refreshed when it is about to expire), as an SSE stream.
     */
    suspend fun chatGptRequest(profileId: String, payload: JsonObject): Request {
        // An unknown profile id fails with invalid_profile before any token is requested.
        val profile = ModelProviderConfigStore.getProfile(profileId)
            ?: throw ChatGptOAuthException("invalid_profile", "Select a ChatGPT OAuth provider first.")
        val base = ModelProviderConfigStore.normalizeBaseUrl(profile.baseUrl) ?: throw IllegalArgumentException("Invalid apiBase")
        // The access token comes from the shared OAuth coordinator for this profile; any exception
        // it raises propagates to the caller.
        val accessToken = ChatGptOAuthManager.requireCoordinator().accessToken(profileId, null)
        // The endpoint is always the Responses path, whatever wire api the profile records, and
        // the request asks for an event stream.
        return Request.Builder().url(buildOpenAIInferenceUrl(base, OpenAiWireApi.RESPONSES))
            .post(completionJson.encodeToString(JsonObject.serializer(), payload).toRequestBody(jsonType))
            .header("Authorization", "Bearer $accessToken")
            .header("Accept", "text/event-stream")
            .build()
    }

    /**
     * An Anthropic Messages body: system messages become the system text, tool calls tool_use
     * blocks and tool results tool_result blocks in a user turn, and max_tokens is always set.
     */
    fun convertToAnthropicRequestJson(request: ChatCompletionRequest): String {
        val system = StringBuilder()
        val messages = ArrayList<JsonObject>()
        // Blocks are appended to the last message when it has the same role. Example: a tool
        // result, which goes as a user turn, followed by a user text gives one user message
        // holding a tool_result block and then a text block. An empty block list adds nothing.
        fun add(role: String, blocks: List<JsonObject>) {
            if (blocks.isEmpty()) return
            val last = messages.lastOrNull()
            // Anthropic wants the roles to alternate, so consecutive turns of one role are joined.
            if (last != null && text("role", last) == role) {
                messages[messages.size - 1] = buildJsonObject {
                    put("role", role)
                    // The cast holds because every message in the list is built here with array
                    // content.
                    put("content", JsonArray((last["content"] as JsonArray) + blocks))
                }
            } else {
                messages += buildJsonObject { put("role", role); put("content", JsonArray(blocks)) }
            }
        }
        request.messages.forEach { message ->
            val contentText = contentText(message.content)
            when (message.role) {
                "system", "developer" -> {
                    if (system.isNotEmpty()) system.append("\n\n")
                    system.append(contentText)
                }
                "tool" -> add("user", listOf(buildJsonObject {
                    put("type", "tool_result")
                    put("tool_use_id", message.toolCallId.orEmpty())
                    put("content", contentText)
                }))
                else -> {
                    // Any role other than assistant, system, developer or tool is sent as user.
                    val role = if (message.role == "assistant") "assistant" else "user"
                    val blocks = ArrayList<JsonObject>()
                    val content = message.content
                    // Array content keeps only text parts and base64 data-URL images; an image
                    // given as an ordinary web URL does not match the pattern and is dropped.
                    if (content is JsonArray) {
                        content.forEach { part ->
                            val obj = part as? JsonObject ?: return@forEach
                            when (text("type", obj)) {
                                "text" -> blocks += buildJsonObject { put("type", "text"); put("text", text("text", obj).orEmpty()) }
                                "image_url" -> {
                                    val url = ((obj["image_url"] as? JsonObject)?.let { text("url", it) }).orEmpty()
                                    // For a URL such as data:image/png;base64,AAAA the first group
                                    // is image/png and the second is AAAA.
                                    val match = Regex("^data:([^;]+);base64,(.*)$").find(url)
                                    if (match != null) blocks += buildJsonObject {
                                        put("type", "image")
                                        put("source", buildJsonObject {
                                            put("type", "base64")
                                            put("media_type", match.groupValues[1])
                                            put("data", match.groupValues[2])
                                        })
                                    }
                                }
                            }
                        }
                    } else if (contentText.isNotEmpty()) {
                        blocks += buildJsonObject { put("type", "text"); put("text", contentText) }
                    }
                    // Tool calls follow the message's text and image blocks within the same turn.
                    message.toolCalls.orEmpty().forEach { call ->
                        blocks += buildJsonObject {
                            put("type", "tool_use")
                            put("id", call.id)
                            put("name", call.function.name)
                            // Arguments that are not valid JSON, or not a JSON object, are sent as
                            // an empty input object.
                            put("input", runCatching { completionJson.parseToJsonElement(call.function.arguments) as JsonObject }.getOrNull() ?: JsonObject(emptyMap()))
                        }
                    }
                    add(role, blocks)
                }
            }
        }
        val payload = buildJsonObject {
            put("model", request.model)
            if (system.isNotEmpty()) put("system", system.toString())
            put("messages", JsonArray(messages))
            // max_tokens is always present: maxTokens, else maxCompletionTokens, else 4096.
            put("max_tokens", request.maxTokens ?: request.maxCompletionTokens ?: 4096)
            request.temperature?.let { put("temperature", it) }
            request.topP?.let { put("top_p", it) }
            // Tools are sent only when the list is non-empty.
            if (request.tools.isNotEmpty()) {
                put("tools", JsonArray(request.tools.map { tool ->
                    buildJsonObject {
                        put("name", tool.function.name)
                        put("description", tool.function.description)
                        // An empty parameters object is replaced by a bare object schema.
                        put("input_schema", tool.function.parameters.takeIf { it.isNotEmpty() } ?: buildJsonObject { put("type", "object") })
                    }
                }))
            }
            put("stream", request.stream)
        }
        return completionJson.encodeToString(JsonObject.serializer(), payload)
    }

    /** The text of a message content: a string, or its text parts joined. */
    private fun contentText(element: JsonElement?): String = when (element) {
        is JsonPrimitive -> element.contentOrNull.orEmpty()
        is JsonArray -> element.joinToString("") { part -> (part as? JsonObject)?.let { text("text", it) }.orEmpty() }
        else -> ""
    }

    /** The text of a content value: a string, or the text parts of an array joined. */
    fun extractTextPayload(value: Any?): String = when (value) {
        // JSON null yields an empty string. An array is joined from its strings and its objects'
        // text fields, so ["a", {"text":"b"}, 3] gives "ab". Any other value, such as a number,
        // gives its toString.
        null, JSONObject.NULL -> ""
        is String -> value
        is JSONArray -> (0 until value.length()).joinToString("") { index ->
            when (val part = value.opt(index)) {
                is String -> part
                is JSONObject -> part.optString("text", "")
                else -> ""
            }
        }
        is JSONObject -> value.optString("text", "")
        else -> value.toString()
    }

    /** Tool calls of a chat choice (message.tool_calls, else the legacy function_call). */
    fun parseToolCalls(choice: JSONObject, message: JSONObject?): List<AssistantToolCall> {
        // tool_calls on the message is preferred over tool_calls on the choice.
        val calls = message?.optJSONArray("tool_calls") ?: choice.optJSONArray("tool_calls")
        if (calls == null) {
            // When only the single-call function_call form exists, it is given the fixed id
            // call_0.
            val function = message?.optJSONObject("function_call") ?: return emptyList()
            return listOf(AssistantToolCall("call_0", "function", AssistantToolCallFunction(function.optString("name"), function.optString("arguments", "{}"))))
        }
        return (0 until calls.length()).mapNotNull { index ->
            val call = calls.optJSONObject(index) ?: return@mapNotNull null
            val function = call.optJSONObject("function") ?: return@mapNotNull null
            AssistantToolCall(
                call.optString("id").ifEmpty { "call_$index" },
                "function",
                AssistantToolCallFunction(function.optString("name"), function.optString("arguments", "{}")),
            )
        }
    }

    /** The error message a provider put in its body (error.message, message or detail), else the body's text. */
    fun extractAvailabilityMessage(body: String?): String {
        // A blank or null body gives "". A body that is not a JSON object, including a JSON array,
        // falls back to its trimmed first 500 characters.
        if (body.isNullOrBlank()) return ""
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return body.trim().take(500)
        // Precedence: an error object with a message, then a non-blank error string, then message,
        // then detail. For example {"error":"quota"} gives "quota".
        val error = json.opt("error")
        return when {
            error is JSONObject && error.optString("message").isNotBlank() -> error.optString("message")
            error is String && error.isNotBlank() -> error
            json.optString("message").isNotBlank() -> json.optString("message")
            json.optString("detail").isNotBlank() -> json.optString("detail")
            else -> body.trim().take(500)
        }
    }

    /**
     * A blank message is replaced with one naming the status, such as "Request failed (429)". The
     * raw body is kept on the failure.
     */
    fun buildFailureSceneResponse(
        statusCode: String,
        message: String,
        parser: ResponseParser,
        routeTag: String?,
        rawBody: String?,
    ): SceneChatCompletionResponse =
        SceneChatCompletionResponse(false, statusCode, message.ifBlank { "Request failed ($statusCode)" }, parser, routeTag, rawResponse = rawBody)

    /**
     * A Responses result: the output_text parts of its messages, the reasoning summaries, and its
     * function calls; a status other than completed, or an error, is a failure.
     */
    fun parseResponsesSceneResponse(responseBody: String?, parser: ResponseParser, routeTag: String?): SceneChatCompletionResponse {
        // A null body is parsed as "" and fails, giving an "Invalid Responses payload" failure
        // coded 500.
        val root = runCatching { JSONObject(responseBody ?: "") }.getOrNull()
            ?: return buildFailureSceneResponse("500", "Invalid Responses payload", parser, routeTag, responseBody)
        // optJSONObject returns null for a JSON null, so "error": null does not count as an error.
        root.optJSONObject("error")?.let {
            return buildFailureSceneResponse("500", it.optString("message", "Responses error"), parser, routeTag, responseBody)
        }
        // A missing status counts as completed. Any other value, such as incomplete, becomes the
        // failure "Responses status incomplete".
        val status = root.optString("status", "completed")
        if (status != "completed") {
            return buildFailureSceneResponse("500", "Responses status $status", parser, routeTag, responseBody)
        }
        val content = StringBuilder()
        val reasoning = StringBuilder()
        val toolCalls = ArrayList<AssistantToolCall>()
        // A missing output array yields a successful but empty response.
        val output = root.optJSONArray("output") ?: JSONArray()
        for (i in 0 until output.length()) {
            val item = output.optJSONObject(i) ?: continue
            // Only output_text parts of message items are kept. Reasoning summaries are joined
            // through extractTextPayload. Function calls take call_id, then id, then call_ plus
            // the item's position.
            when (item.optString("type")) {
                "message" -> {
                    val parts = item.optJSONArray("content") ?: JSONArray()
                    for (j in 0 until parts.length()) {
                        val part = parts.optJSONObject(j) ?: continue
                        if (part.optString("type") == "output_text") content.append(part.optString("text"))
                    }
                }
                "reasoning" -> reasoning.append(extractTextPayload(item.optJSONArray("summary")))
                "function_call" -> toolCalls += AssistantToolCall(
                    item.optString("call_id").ifEmpty { item.optString("id", "call_$i") },
                    "function",
                    AssistantToolCallFunction(item.optString("name"), item.optString("arguments", "{}")),
                )
            }
        }
        // Any function call makes the finish reason tool_calls, whatever text came with it.
        val finishReason = if (toolCalls.isNotEmpty()) "tool_calls" else "stop"
        return SceneChatCompletionResponse(
            true, "200", "success", parser, routeTag, content.toString(), reasoning.toString(), finishReason, toolCalls, responseBody
        )
    }

    /** The conversation id at the end of a prompt cache key ("…:42" or "…-42"); 0 when there is none. */
    fun conversationIdFromPromptCacheKey(promptCacheKey: String?): Long =
        promptCacheKey?.let { Regex("(\\d+)$").find(it.trim())?.value?.toLongOrNull() } ?: 0L

    /** Logs the headers with the credentials masked. */
    fun logRequestHeaders(label: String, headers: Map<String, String>) {
        // Credential values are replaced by their length: a Bearer header with a 3-character key,
        // "Bearer abc", logs as ***(10). Names are matched case-insensitively.
        val masked = headers.mapValues { (name, value) ->
            if (name.equals("Authorization", true) || name.equals("x-api-key", true)) "***(${value.length})" else value
        }
        OmniLog.d(TAG, "$label request headers: $masked")
    }

    fun logResponseBody(label: String, body: String?) {
        // Only the first 4000 characters are logged; a null body logs as null.
        OmniLog.d(TAG, "$label response body: ${body?.take(4000)}")
    }

    /** Keeps a stream's text for its log, up to 1 MiB. */
    fun appendStreamLogChunk(buffer: StringBuilder, chunk: String) {
        // A chunk is dropped whole when adding it would pass 1,048,576 characters. The appended
        // newline is not counted. With 1,048,570 held, a 10-character chunk is dropped, while a
        // later 5-character one still fits.
        if (buffer.length + chunk.length <= 1024 * 1024) buffer.append(chunk).append('\n')
    }

    /** Writes one entry of the AI request log; a failure to write is only logged. */
    fun persistAiRequestLog(seed: AiRequestLogSeed, success: Boolean, statusCode: Int?, responseBody: String?, error: String?) {
        // Each entry gets a random UUID and the current time. The request JSON is pretty-printed
        // or kept raw, and any exception from the store is only logged, so logging never fails the
        // call.
        runCatching {
            AiRequestLogStore.append(
                AiRequestLogEntry(
                    id = UUID.randomUUID().toString(),
                    createdAt = System.currentTimeMillis(),
                    label = seed.label,
                    model = seed.model,
                    protocolType = seed.protocolType,
                    url = seed.url,
                    method = seed.method,
                    stream = seed.stream,
                    conversationId = seed.conversationId,
                    requestJson = AiRequestLogStore.prettyJsonOrRaw(seed.requestJson).orEmpty(),
                    success = success,
                    statusCode = statusCode,
                    responseBody = responseBody,
                    error = error,
                )
            )
        }.onFailure { OmniLog.w(TAG, "persist ai request log failed: ${it.message}", null) }
    }

    /**
     * Builds one chat-completions stream chunk with a single choice at index 0.
     * chunk({"content":"Hi"}) gives
     * {"object":"chat.completion.chunk","choices":[{"index":0,"delta":{"content":"Hi"}}]}, with
     * finish_reason and usage added only when passed.
     */
    private fun chunk(delta: JsonObject, finishReason: String? = null, usage: JsonObject? = null): String =
        buildJsonObject {
            put("object", "chat.completion.chunk")
            put("choices", JsonArray(listOf(buildJsonObject {
                put("index", 0)
                put("delta", delta)
                finishReason?.let { put("finish_reason", it) }
            })))
            usage?.let { put("usage", it) }
        }.toString()

    /**
     * id and type are written only when an id is passed and the name only when given, so the first
     * delta of a call names it and later deltas carry just the index and an argument fragment.
     * arguments is always present, even when empty.
     */
    private fun toolCallDelta(index: Int, id: String?, name: String?, arguments: String): JsonObject = buildJsonObject {
        put("tool_calls", JsonArray(listOf(buildJsonObject {
            put("index", index)
            id?.let { put("id", it); put("type", "function") }
            put("function", buildJsonObject {
                name?.let { put("name", it) }
                put("arguments", arguments)
            })
        })))
    }

    /**
     * Hands a Responses stream on as chat-completions chunks: text and reasoning deltas, function
     * calls as tool-call deltas, then a finish chunk with the usage and "[DONE]" on
     * response.completed; a failed or incomplete response, or an error event, is a failure.
     */
    fun wrapResponsesListener(listener: EventSourceListener, isChatGpt: Boolean = false): EventSourceListener =
        object : EventSourceListener() {
            // Maps Responses output_index to per-call state. Insertion order is kept, so
            // lastOrNull is the most recently started call.
            private val toolCalls = LinkedHashMap<Int, ResponseToolCallState>()
            // Set by a completion or failure event; any later event is ignored, so the listener
            // gets at most one finish chunk or failure from events.
            private var finished = false

            override fun onOpen(eventSource: EventSource, response: Response) = listener.onOpen(eventSource, response)

            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                if (finished) return
                // Data that does not parse to a JSON object is silently dropped.
                val event = runCatching { completionJson.parseToJsonElement(data) as? JsonObject }.getOrNull() ?: return
                // The SSE event name is preferred over the payload's type field.
                when (type ?: text("type", event)) {
                    "response.output_text.delta" -> listener.onEvent(eventSource, id, null, chunk(buildJsonObject {
                        put("content", (event["delta"] as? JsonPrimitive)?.contentOrNull.orEmpty())
                    }))
                    "response.reasoning_summary_text.delta", "response.reasoning_text.delta" ->
                        listener.onEvent(eventSource, id, null, chunk(buildJsonObject {
                            put("reasoning_content", (event["delta"] as? JsonPrimitive)?.contentOrNull.orEmpty())
                        }))
                    "response.output_item.added" -> {
                        // Only function_call items are tracked; message and reasoning items
                        // produce no chunk here.
                        val item = event["item"] as? JsonObject ?: return
                        if (text("type", item) != "function_call") return
                        val outputIndex = (event["output_index"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: toolCalls.size
                        // The chat tool-call index is the count of calls seen so far, not the
                        // output_index. A first call at output_index 2, after a reasoning item and
                        // a message, still gets index 0. call_id is preferred over id.
                        val state = ResponseToolCallState(toolCalls.size, text("call_id", item) ?: text("id", item).orEmpty(), text("name", item).orEmpty())
                        toolCalls[outputIndex] = state
                        listener.onEvent(eventSource, id, null, chunk(toolCallDelta(state.index, state.id, state.name, "")))
                    }
                    "response.function_call_arguments.delta" -> {
                        val outputIndex = (event["output_index"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
                        // An argument delta whose output_index is missing or unknown goes to the
                        // most recent call; with no call started, it is dropped.
                        val state = toolCalls[outputIndex] ?: toolCalls.values.lastOrNull() ?: return
                        val delta = (event["delta"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                        state.arguments.append(delta)
                        listener.onEvent(eventSource, id, null, chunk(toolCallDelta(state.index, null, null, delta)))
                    }
                    "response.completed" -> {
                        finished = true
                        // Responses usage is renamed to the chat shape: input 120 and output 30
                        // give prompt 120, completion 30, total 150. Without usage, the finish
                        // chunk simply has no usage key.
                        val usage = ((event["response"] as? JsonObject)?.get("usage") as? JsonObject)?.let { usage ->
                            val input = (usage["input_tokens"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0
                            val output = (usage["output_tokens"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0
                            buildJsonObject {
                                put("prompt_tokens", input)
                                put("completion_tokens", output)
                                put("total_tokens", input + output)
                            }
                        }
                        val reason = if (toolCalls.isEmpty()) "stop" else "tool_calls"
                        listener.onEvent(eventSource, id, null, chunk(JsonObject(emptyMap()), reason, usage))
                        // "[DONE]" is sent as the data of a separate event, the way a
                        // chat-completions stream ends.
                        listener.onEvent(eventSource, id, null, "[DONE]")
                    }
                    "response.failed", "response.incomplete", "error" -> {
                        finished = true
                        // The message comes from response.error.message, then error.message, then
                        // a top-level message, then the first 500 characters of the raw data. No
                        // HTTP response is passed with this failure.
                        val message = ((event["response"] as? JsonObject)?.get("error") as? JsonObject)?.let { text("message", it) }
                            ?: (event["error"] as? JsonObject)?.let { text("message", it) }
                            ?: text("message", event) ?: data.take(500)
                        listener.onFailure(eventSource, IOException(if (isChatGpt) "ChatGPT: $message" else message), null)
                    }
                }
            }

            override fun onClosed(eventSource: EventSource) = listener.onClosed(eventSource)

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) =
                listener.onFailure(eventSource, t, response)
        }

    /**
     * Hands an Anthropic Messages stream on as chat-completions chunks: text, thinking and
     * tool-use input deltas, then a finish chunk (stop reason and usage in the OpenAI shape) and
     * "[DONE]" on message_stop; an error event is a failure.
     */
    fun wrapAnthropicListener(listener: EventSourceListener): EventSourceListener =
        object : EventSourceListener() {
            // Blocks are keyed by Anthropic's content index. toolIndexes maps a tool_use block's
            // content index to its chat tool-call index.
            private val blocks = HashMap<Int, AnthropicStreamBlockBuilder>()
            private val toolIndexes = HashMap<Int, Int>()
            private val usage = AnthropicUsageAccumulator()
            private var stopReason: String? = null

            override fun onOpen(eventSource: EventSource, response: Response) = listener.onOpen(eventSource, response)

            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                val event = runCatching { completionJson.parseToJsonElement(data) as? JsonObject }.getOrNull() ?: return
                val index = (event["index"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0
                // message_start and message_delta both carry usage. merge overwrites per key, so
                // the input tokens from the start and the output tokens from the delta end up
                // combined. An error event is passed on as a failure with its message or the first
                // 500 characters of data.
                when (type ?: text("type", event)) {
                    "message_start" -> usage.merge((event["message"] as? JsonObject)?.get("usage") as? JsonObject)
                    "content_block_start" -> {
                        // A missing content_block gives an empty block whose type is "".
                        val block = AnthropicStreamBlockBuilder(event["content_block"] as? JsonObject ?: JsonObject(emptyMap()))
                        blocks[index] = block
                        if (block.blockType == "tool_use") {
                            // Tool indexes follow the order tool_use blocks appear. With text at
                            // content 0 and tool_use at 1 and 2, the tools get indexes 0 and 1.
                            val toolIndex = toolIndexes.size
                            toolIndexes[index] = toolIndex
                            listener.onEvent(eventSource, id, null, chunk(toolCallDelta(
                                toolIndex, text("id", block.initialBlock), text("name", block.initialBlock), ""
                            )))
                        } else if (block.text.isNotEmpty()) {
                            // Text already present in a non-tool block's start event is forwarded
                            // at once, so it is not lost before any delta arrives.
                            listener.onEvent(eventSource, id, null, chunk(buildJsonObject { put("content", block.text.toString()) }))
                        }
                    }
                    "content_block_delta" -> {
                        val delta = event["delta"] as? JsonObject ?: return
                        // The block may be null when no start event was seen; text and thinking
                        // deltas are still forwarded, but a tool input delta needs its toolIndexes
                        // entry or is dropped.
                        val block = blocks[index]
                        fun piece(key: String) = (delta[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
                        when (text("type", delta)) {
                            "text_delta" -> {
                                block?.text?.append(piece("text"))
                                listener.onEvent(eventSource, id, null, chunk(buildJsonObject { put("content", piece("text")) }))
                            }
                            "thinking_delta" -> {
                                block?.thinking?.append(piece("thinking"))
                                listener.onEvent(eventSource, id, null, chunk(buildJsonObject { put("reasoning_content", piece("thinking")) }))
                            }
                            "signature_delta" -> block?.signature?.append(piece("signature"))
                            "input_json_delta" -> {
                                block?.inputJson?.append(piece("partial_json"))
                                val toolIndex = toolIndexes[index] ?: return
                                listener.onEvent(eventSource, id, null, chunk(toolCallDelta(toolIndex, null, null, piece("partial_json"))))
                            }
                        }
                    }
                    "message_delta" -> {
                        usage.merge(event["usage"] as? JsonObject)
                        // The last message_delta that carries a stop_reason decides; a delta
                        // without one keeps the earlier value.
                        stopReason = (event["delta"] as? JsonObject)?.let { text("stop_reason", it) } ?: stopReason
                    }
                    "message_stop" -> {
                        // tool_use maps to tool_calls and max_tokens to length; end_turn, any
                        // other value, or none maps to stop.
                        val reason = when (stopReason) {
                            "tool_use" -> "tool_calls"
                            "max_tokens" -> "length"
                            else -> "stop"
                        }
                        // When no usage was seen, toOpenAIUsage gives null and the finish chunk
                        // carries no usage.
                        listener.onEvent(eventSource, id, null, chunk(JsonObject(emptyMap()), reason, usage.toOpenAIUsage()))
                        listener.onEvent(eventSource, id, null, "[DONE]")
                    }
                    "error" -> listener.onFailure(
                        eventSource,
                        IOException((event["error"] as? JsonObject)?.let { text("message", it) } ?: data.take(500)),
                        null
                    )
                }
            }

            override fun onClosed(eventSource: EventSource) = listener.onClosed(eventSource)

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) =
                listener.onFailure(eventSource, t, response)
        }



    /**
     * Turns a ChatGPT Responses stream into one awaited result. The outer listener records the
     * response.completed payload, and the adapter re-parses that payload when the wrapped stream
     * emits [DONE]. The streamed deltas themselves are ignored.
     */
    suspend fun awaitChatGptCompletion(
        oauthProfileId: String,
        payload: JsonObject,
        parser: ResponseParser,
        routeTag: String?
    ): SceneChatCompletionResponse {
        val result = CompletableDeferred<SceneChatCompletionResponse>()
        // Shared cell between the two listeners. AwaitChatGptListener writes it before forwarding
        // an event, so it is already set when the adapter reads it during the same synchronous
        // [DONE] callback.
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
        // chatGptRequest runs before the source exists, so a missing profile or token failure is
        // thrown to the caller instead of becoming a failure response.
        val eventSource = EventSources.createFactory(chatGptCompletionClient)
            .newEventSource(chatGptRequest(oauthProfileId, payload), listener)
        return try {
            // The stream is cancelled whether the await returns or the coroutine is cancelled
            // while waiting.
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
            // Chunks are not accumulated here; only the end marker triggers the result.
            if (data != "[DONE]") {
                return
            }
            // If response.completed carried no response object, the stored body is null and the
            // result is an "Invalid Responses payload" failure.
            result.complete(
                parseResponsesSceneResponse(
                    responseBody = completedResponse.element,
                    parser = parser,
                    routeTag = routeTag
                )
            )
        }

        override fun onClosed(eventSource: EventSource) {
            // complete() only takes effect the first time, so a close after "[DONE]" or a failure
            // keeps the earlier result.
            result.complete(
                buildFailureSceneResponse(
                    statusCode = "500",
                    message = "Responses stream closed before completion",
                    parser = parser,
                    routeTag = routeTag,
                    rawBody = null
                )
            )
        }

        override fun onFailure(
            eventSource: EventSource,
            t: Throwable?,
            response: Response?
        ) {
            // The body is read only for non-2xx responses, through peekBody with a cap of 65536
            // bytes, which leaves the response body itself unread.
            val body = if (response != null && !response.isSuccessful) {
                runCatching { response.peekBody(65536).string() }.getOrNull()
            } else {
                null
            }
            result.complete(
                buildFailureSceneResponse(
                    statusCode = response?.code?.toString().orEmpty().ifBlank { "500" },
                    message = when {
                        // A 401 gets a fixed account message plus the provider text. After that
                        // comes the provider message from the body, then the throwable's message,
                        // which is how the IOException built by wrapResponsesListener reaches the
                        // result, then a generic text.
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
            when (type ?: payload?.let { text("type", it) }) {
                "response.completed" -> {
                    // The response object is stored as its JSON string; a completed event without
                    // one stores null.
                    completedResponse.element = payload?.get("response")?.toString()
                }
            }
            // The event is forwarded unchanged, after the payload has been stored.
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

    /**
     * Carries everything one scene call needs. Endpoint, key, headers, protocol and wire api come
     * from the chosen provider profile, parser and route tag come from the scene, and the binding
     * and override flags describe how the route was picked.
     */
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

    /**
     * State of one streamed Responses function call; index is its position among chat tool calls,
     * and arguments collects the argument deltas in order.
     */
    private data class ResponseToolCallState(
        val index: Int,
        var id: String,
        var name: String,
        val arguments: StringBuilder = StringBuilder()
    )

    /**
     * Built from a content_block_start block; text, thinking and signature start from whatever the
     * block already held. The tool input is built only from input_json_delta pieces.
     */
    private class AnthropicStreamBlockBuilder(
        val initialBlock: JsonObject
    ) {
        val blockType: String = (initialBlock["type"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val text = StringBuilder((initialBlock["text"] as? JsonPrimitive)?.contentOrNull.orEmpty())
        val thinking = StringBuilder((initialBlock["thinking"] as? JsonPrimitive)?.contentOrNull.orEmpty())
        val signature = StringBuilder((initialBlock["signature"] as? JsonPrimitive)?.contentOrNull.orEmpty())
        val inputJson = StringBuilder()
    }

    /**
     * Keeps the latest value of each Anthropic usage field instead of summing them. Starting with
     * input 100 and output 1, then getting output 50, leaves input 100 and output 50. Negative
     * values become 0.
     */
    private class AnthropicUsageAccumulator {
        var inputTokens: Int = 0
        var cacheCreationInputTokens: Int = 0
        var cacheReadInputTokens: Int = 0
        var outputTokens: Int = 0
        /**
         * Set once any field parses, so a usage reporting only zeros still yields an object rather
         * than null.
         */
        var sawUsage: Boolean = false

        fun merge(usage: JsonObject?) {
            if (usage == null) return
            (usage["input_tokens"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()?.let {
                inputTokens = it.coerceAtLeast(0)
                sawUsage = true
            }
            (usage["cache_creation_input_tokens"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()?.let {
                cacheCreationInputTokens = it.coerceAtLeast(0)
                sawUsage = true
            }
            (usage["cache_read_input_tokens"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()?.let {
                cacheReadInputTokens = it.coerceAtLeast(0)
                sawUsage = true
            }
            (usage["output_tokens"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()?.let {
                outputTokens = it.coerceAtLeast(0)
                sawUsage = true
            }
        }

        fun toOpenAIUsage(): JsonObject? {
            // Example: input 10, cache creation 200, cache read 800 and output 40 give prompt
            // 1010, total 1050, cached_tokens 800 and cache_creation_tokens 200. Sums are made in
            // Long and capped at Int.MAX_VALUE.
            if (!sawUsage) return null
            // Anthropic reports cached input separately; OpenAI counts it as part of the prompt.
            val promptTokens = (
                inputTokens.toLong() +
                    cacheCreationInputTokens.toLong() +
                    cacheReadInputTokens.toLong()
                ).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            val totalTokens = (promptTokens.toLong() + outputTokens.toLong())
                .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            return buildJsonObject {
                put("prompt_tokens", promptTokens)
                put("completion_tokens", outputTokens)
                put("total_tokens", totalTokens)
                put("prompt_tokens_details", buildJsonObject {
                    put("cached_tokens", cacheReadInputTokens)
                    put("cache_creation_tokens", cacheCreationInputTokens)
                })
            }
        }
    }

    /**
     * What a request log entry needs besides its outcome; method defaults to POST.
     */
    data class AiRequestLogSeed(
        val label: String,
        val conversationId: Long,
        val model: String,
        val protocolType: String,
        val url: String,
        val requestJson: String,
        val stream: Boolean,
        val method: String = "POST"
    )

    /**
     * A named attempt of a scene completion; the name appears in the retry and request logs.
     */
    data class CompletionRequestVariant(
        val name: String,
        val request: ChatCompletionRequest
    )

    /**
     * Route details reported for a chat request, including the provider capabilities computed for
     * the final protocol, base and model.
     */
    data class ChatCompletionRouteInfo(
        val requestedModel: String,
        val resolvedModel: String,
        val apiBase: String?,
        val providerProfileId: String?,
        val providerProfileName: String?,
        val routeTag: String?,
        val bindingApplied: Boolean,
        val bindingProfileMissing: Boolean,
        val overrideApplied: Boolean,
        val protocolType: String,
        val wireApi: String,
        val providerCapabilities: ProviderRequestCapabilities
    )

    /**
     * Collects token usage from each stream chunk through capture, then records it once through
     * finish. Because both methods are synchronized, finish never records while a chunk is halfway
     * merged, and capture does nothing after finish.
     */
    internal class RequestTokenUsageAccumulator(
        private val protocolType: String,
        private val conversationId: Long,
        private val model: String,
        private val record: (TokenUsageRecord) -> Unit
    ) {
        /**
         * Each counter holds the latest value reported, not a sum: a chunk with prompt 100
         * followed by one with prompt 120 leaves 120.
         */
        private var promptTokens = 0
        private var completionTokens = 0
        private var cachedTokens = 0
        private var cacheCreationTokens = 0
        private var reasoningTokens = 0
        private var textTokens = 0
        /**
         * Used only when the protocol is anthropic, so cache tokens can be folded into the prompt
         * count.
         */
        private val anthropic = AnthropicUsageAccumulator()
        private var finished = false

        @Synchronized
        fun capture(chunk: String) {
            if (finished) return
            // A chunk that does not parse, or parses without usage, changes nothing.
            runCatching {
                completionJson.parseToJsonElement(chunk)
            }.onSuccess { mergePayload(it) }
        }

        @Synchronized
        fun finish() {
            if (finished) return
            finished = true
            // When every counter is still 0, nothing is recorded.
            val hasUsage = listOf(
                promptTokens,
                completionTokens,
                reasoningTokens,
                textTokens,
                cachedTokens,
                cacheCreationTokens
            ).any { it > 0 }
            if (!hasUsage) return
            record(
                TokenUsageRecord(
                    conversationId = conversationId,
                    model = model,
                    promptTokens = promptTokens,
                    completionTokens = completionTokens,
                    reasoningTokens = reasoningTokens,
                    textTokens = textTokens,
                    cachedTokens = cachedTokens,
                    cacheCreationTokens = cacheCreationTokens
                )
            )
        }

        private fun mergePayload(element: JsonElement) {
            when (element) {
                is JsonArray -> element.forEach { mergePayload(it) }
                is JsonObject -> {
                    // Usage is looked for at the top level (chat chunks and Anthropic
                    // message_delta), under message (Anthropic message_start) and under response
                    // (Responses completion).
                    val usages = listOfNotNull(
                        element["usage"] as? JsonObject,
                        (element["message"] as? JsonObject)?.get("usage") as? JsonObject,
                        (element["response"] as? JsonObject)?.get("usage") as? JsonObject
                    )
                    usages.forEach { usage ->
                        if (protocolType.equals("anthropic", ignoreCase = true)) {
                            anthropic.merge(usage)
                            anthropic.toOpenAIUsage()?.let { normalizedUsage ->
                                mergeCounters(normalizedUsage)
                            }
                        } else {
                            mergeCounters(usage)
                        }
                    }
                }
                else -> Unit
            }
        }

        /**
         * Chat field names are tried before Responses ones, and either details object name is
         * accepted. A key that is absent leaves its counter unchanged.
         */
        private fun mergeCounters(usage: JsonObject) {
            countTokens(usage, "prompt_tokens", "input_tokens")?.let { promptTokens = it }
            countTokens(usage, "completion_tokens", "output_tokens")?.let { completionTokens = it }
            ((usage["prompt_tokens_details"] ?: usage["input_tokens_details"]) as? JsonObject)
                ?.also { details ->
                    countTokens(details, "cached_tokens")?.let { cachedTokens = it }
                }
                ?.also { details ->
                    countTokens(details, "cache_creation_tokens")?.let { cacheCreationTokens = it }
                }
            ((usage["completion_tokens_details"] ?: usage["output_tokens_details"]) as? JsonObject)
                ?.also { details ->
                    countTokens(details, "reasoning_tokens")?.let { reasoningTokens = it }
                }
                ?.also { details ->
                    countTokens(details, "text_tokens")?.let { textTokens = it }
                }
        }

        // Returns the first key holding a numeric value, clamped to the Int range.
        private fun countTokens(obj: JsonObject, vararg keys: String): Int? {
            // Values are read as Long and clamped: -5 gives 0 and 3000000000 gives 2147483647. A
            // value like 3.5 fails toLongOrNull, so the next key is tried.
            keys.forEach { key ->
                (obj[key] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()?.let {
                    return it.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
                }
            }
            return null
        }
    }

    private suspend fun sendSceneCompletion(
        resolved: ResolvedSceneRequest,
        request: ChatCompletionRequest,
        allowVariants: Boolean,
    ): SceneChatCompletionResponse {
        val protocolType = resolved.protocolType
        val sanitizedApiBase = resolved.apiBase
        val apiKey = resolved.apiKey
        val customHeaders = resolved.customHeaders
        val model = resolved.resolvedModel
        val responseParser = resolved.responseParser
        val routeTag = resolved.routeTag

        // ChatGPT OAuth bypass
        val oauthProfileId = resolved.oauthProfileId
        // The OAuth route is taken before the base URL is checked. The request is encoded to JSON
        // and rebuilt as a ChatGPT Responses payload that carries the resolved model.
        if (oauthProfileId != null) {
            val bodyJson = HttpController.buildChatGptResponsesRequestPayload(
                model,
                HttpController.completionJson.encodeToJsonElement(
                    ChatCompletionRequest.serializer(), request
                ) as JsonObject
            )
            return HttpController.awaitChatGptCompletion(
                oauthProfileId, bodyJson, resolved.responseParser, resolved.routeTag
            )
        }

        // A base that does not normalise ends the call with a 500 failure and no network request.
        val normalizedBase = ModelProviderConfigStore.normalizeBaseUrl(sanitizedApiBase.orEmpty())
            ?: return HttpController.buildFailureSceneResponse(
                "500", "Invalid apiBase", responseParser, routeTag, null
            )

        // Only the exact protocol string anthropic uses the Messages API; every other value goes
        // the OpenAI-compatible way.
        if (protocolType == "anthropic") {
            return sendAnthropicCompletion(request, resolved, normalizedBase, apiKey, customHeaders)
        }
        return sendOpenAiCompletion(request, resolved, normalizedBase, apiKey, customHeaders, allowVariants)
    }

    private suspend fun sendOpenAiCompletion(
        request: ChatCompletionRequest,
        resolved: ResolvedSceneRequest,
        normalizedBase: String,
        apiKey: String?,
        customHeaders: Map<String, String>,
        allowVariants: Boolean,
    ): SceneChatCompletionResponse {
        val model = resolved.resolvedModel
        val protocolType = resolved.protocolType
        val responseParser = resolved.responseParser
        val routeTag = resolved.routeTag
        // Reduced to responses or chat_completions; the comparisons below rely on exactly these
        // two strings.
        val normalizedWireApi = normalizeWireApi(resolved.wireApi)
        val targetUrl = HttpController.buildOpenAIInferenceUrl(normalizedBase, normalizedWireApi)
        val requestPromptCacheKey = request.promptCacheKey
        // With variants allowed, up to four attempts are prepared, each forced to the resolved
        // model and stream false. Without them, there is a single default attempt.
        val requestVariants: List<CompletionRequestVariant> = if (allowVariants) {
            val baseRequest = request.copy(model = resolved.resolvedModel, stream = false)
            val variants = ArrayList<CompletionRequestVariant>()
            // Variants are deduplicated by data-class equality. If the request already has no tool
            // choice, no parallel flag, no sampling settings and no token limits, every variant
            // equals the default and only that one is sent.
            val seen = LinkedHashSet<ChatCompletionRequest>()
            // Adds a variant only if an identical request was not added before.
            fun add(name: String, candidate: ChatCompletionRequest) {
                if (seen.add(candidate)) {
                    variants.add(CompletionRequestVariant(name = name, request = candidate))
                }
            }
            add("default", baseRequest)
            // The fallback variants exist only for requests with tools; the minimal one also drops
            // temperature and top_p and moves maxCompletionTokens into maxTokens.
            if (baseRequest.tools.isNotEmpty()) {
                add("no_parallel_tool_calls", baseRequest.copy(parallelToolCalls = null))
                add("no_tool_choice", baseRequest.copy(toolChoice = null, parallelToolCalls = null))
                add(
                    "minimal_tools",
                    baseRequest.copy(
                        temperature = null,
                        topP = null,
                        maxTokens = baseRequest.maxTokens ?: baseRequest.maxCompletionTokens,
                        maxCompletionTokens = null,
                        toolChoice = null,
                        parallelToolCalls = null,
                    )
                )
            }
            variants
        } else {
            listOf(
                CompletionRequestVariant(
                    name = "default",
                    request = request.copy(model = resolved.resolvedModel, stream = false)
                )
            )
        }

        var lastFailure: SceneChatCompletionResponse? = null
        for ((idx, variant) in requestVariants.withIndex()) {
            if (idx > 0) {
                OmniLog.w("HttpController", "retry scene completion variant=${variant.name} model=$model parser=${responseParser.wireValue}", null)
            }

            // The body is rebuilt for each variant, as a Responses body or as a chat-completions
            // body shaped by provider capabilities.
            val requestJson = if (normalizedWireApi == "responses") {
                HttpController.buildOpenAIResponsesRequestBody(
                    HttpController.completionJson.encodeToString(ChatCompletionRequest.serializer(), variant.request),
                    variant.request.model,
                    DeepSeekProvider.requestCapabilities(protocolType, normalizedBase, variant.request.model)
                )
            } else {
                HttpController.buildOpenAICompatibleRequestBody(
                    HttpController.completionJson.encodeToString(ChatCompletionRequest.serializer(), variant.request),
                    variant.request.model,
                    protocolType,
                    normalizedBase
                )
            }
            OmniLog.d("HttpController", "=== OpenAI Request Debug ===")
            OmniLog.d("HttpController", "URL: $targetUrl")
            OmniLog.d("HttpController", "Model: ${variant.request.model}, hasApiKey=${!apiKey.isNullOrBlank()}, variant=${variant.name}")
            OmniLog.d("HttpController", "Request Body: ${requestJson.take(2000)}")
            OmniLog.d("HttpController", "============================")

            val requestBody = requestJson.toRequestBody("application/json".toMediaType())
            val httpRequest = HttpController.buildOpenAIRequestBuilder(targetUrl, requestBody, apiKey, customHeaders).build()
            HttpController.logRequestHeaders("[openai model=${variant.request.model}]", httpRequest.headers.toMultimap().mapValues { it.value.joinToString(",") })
            // A blocking call, run on the IO dispatcher by postSceneChatCompletion; an IOException
            // from execute is not caught here and reaches the caller.
            val response = HttpController.sceneCompletionClient.newCall(httpRequest).execute()
            val responseCode = response.code
            // string() reads the whole body and closes it, so it is read once and reused for
            // logging, the log entry and parsing.
            val responseText = response.body?.string()
            OmniLog.d("HttpController", "Response Status: $responseCode")
            HttpController.logResponseBody("[openai_compatible model=${variant.request.model}]", responseText)

            // The conversation id for the log comes from the trailing digits of the prompt cache
            // key, or 0.
            val seed = AiRequestLogSeed(
                if (normalizedWireApi == "responses") "openai/responses" else "openai/chat.completions",
                HttpController.conversationIdFromPromptCacheKey(requestPromptCacheKey),
                variant.request.model, protocolType,
                targetUrl, requestJson, false
            )
            // Every attempt is logged, including the failed ones that lead to a retry.
            HttpController.persistAiRequestLog(seed, response.isSuccessful, responseCode, AiRequestLogStore.prettyJsonOrRaw(responseText), if (response.isSuccessful) null else HttpController.extractAvailabilityMessage(responseText))

            if (response.isSuccessful) {
                if (normalizedWireApi == "responses") {
                    return HttpController.parseResponsesSceneResponse(responseText, responseParser, routeTag)
                }
                return parseOpenAiChatResponse(responseText, resolved)
            }

            val failure = HttpController.buildFailureSceneResponse(
                responseCode.toString(), HttpController.extractAvailabilityMessage(responseText),
                responseParser, routeTag, responseText
            )
            lastFailure = failure
            // Only a 400 triggers the next variant, and only while variants remain. Example:
            // default gets 400, no_parallel_tool_calls gets 400, and no_tool_choice gets 200 and
            // is parsed. A 401 or 500 on the first attempt is returned at once.
            if (!allowVariants || responseCode != 400 || idx >= requestVariants.size - 1) return failure
            OmniLog.w("HttpController", "scene completion 400 on variant=${variant.name}: ${failure.message}", null)
        }
        // After the last variant, its failure is returned; the generic failure is reached only if
        // no variant ran.
        return lastFailure ?: HttpController.buildFailureSceneResponse("500", "Request failed", responseParser, routeTag, null)
    }

    private fun parseOpenAiChatResponse(
        responseText: String?,
        resolved: ResolvedSceneRequest,
    ): SceneChatCompletionResponse {
        val responseParser = resolved.responseParser
        val routeTag = resolved.routeTag
        return try {
            // A null body is parsed as an empty object, which has no choices and gives the first
            // fixed failure message.
            val choices = JSONObject(responseText ?: "{}").optJSONArray("choices")
                ?: return HttpController.buildFailureSceneResponse(
                    "500",
                    "\u54cd\u5e94\u4e0d\u7b26\u5408 OpenAI \u7ed3\u6784\uff08\u7f3a\u5c11 choices\uff09",
                    responseParser, routeTag, responseText
                )
            // Only the first choice is read; any others are ignored.
            val firstChoice = choices.optJSONObject(0)
                ?: return HttpController.buildFailureSceneResponse(
                    "500",
                    "\u54cd\u5e94\u4e0d\u7b26\u5408 OpenAI \u7ed3\u6784\uff08choices[0] \u65e0\u6548\uff09",
                    responseParser, routeTag, responseText
                )
            val message = firstChoice.optJSONObject("message")
            // Content comes from message.content, or from the choice's text field when there is no
            // message content.
            val content = HttpController.extractTextPayload(message?.opt("content") ?: firstChoice.opt("text"))
            // First non-blank reasoning field, preferring the message over the choice itself.
            val reasoning = listOf(
                message?.opt("reasoning_content"),
                message?.opt("reasoning"),
                message?.opt("thinking"),
                firstChoice.opt("reasoning_content"),
                firstChoice.opt("reasoning"),
                firstChoice.opt("thinking"),
            ).asSequence()
                .map { HttpController.extractTextPayload(it) }
                .firstOrNull { it.isNotBlank() }
                ?: ""
            // A missing or blank finish_reason becomes null.
            val finishReason = firstChoice.optString("finish_reason").trim().takeIf { it.isNotEmpty() }
            val toolCalls = HttpController.parseToolCalls(firstChoice, message)
            OmniLog.i(
                "HttpController",
                "[non-stream openai parse] content_len=${content.length}, reasoning_len=${reasoning.length}, tool_calls=${toolCalls.size}, finish=$finishReason, content_preview=${content.take(200)}"
            )
            SceneChatCompletionResponse(true, "200", "success", responseParser, routeTag, content, reasoning, finishReason, toolCalls, responseText)
        } catch (e: Exception) {
            runCatching {
                OmniLog.e("HttpController", "Failed to parse structured OpenAI response: ${e.message}", null)
            }
            HttpController.buildFailureSceneResponse("500", "Parse error: ${e.message}", responseParser, routeTag, responseText)
        }
    }

    private suspend fun sendAnthropicCompletion(
        request: ChatCompletionRequest,
        resolved: ResolvedSceneRequest,
        normalizedBase: String,
        apiKey: String?,
        customHeaders: Map<String, String>,
    ): SceneChatCompletionResponse {
        val model = resolved.resolvedModel
        val responseParser = resolved.responseParser
        // The request is sent with the resolved model and stream false, whatever it asked for.
        val anthropicRequestJson = HttpController.convertToAnthropicRequestJson(request.copy(model = resolved.resolvedModel, stream = false))
        val targetUrl = HttpController.buildAnthropicMessagesUrl(normalizedBase)
        OmniLog.d("HttpController", "=== Anthropic Request Debug ===")
        OmniLog.d("HttpController", "URL: $targetUrl")
        OmniLog.d("HttpController", "Model: $model, hasApiKey=${!apiKey.isNullOrBlank()}")
        OmniLog.d("HttpController", "Request Body: ${anthropicRequestJson.take(2000)}")
        OmniLog.d("HttpController", "==============================")

        val requestBody = anthropicRequestJson.toRequestBody("application/json".toMediaType())
        // The beta header is chosen by a plain substring test over the encoded body, so any
        // occurrence of the text cache_control, in message text as well, turns it on.
        val httpRequest = HttpController.buildAnthropicRequestBuilder(targetUrl, requestBody, apiKey, anthropicRequestJson.contains("cache_control"), customHeaders).build()
        HttpController.logRequestHeaders("[anthropic model=$model]", httpRequest.headers.toMultimap().mapValues { it.value.joinToString(",") })

        val response = HttpController.sceneCompletionClient.newCall(httpRequest).execute()
        val isSuccessful = response.isSuccessful
        // string() consumes and closes the body; the text is reused for logging and parsing.
        val responseCode = response.code; val responseText = response.body?.string()
        OmniLog.d("HttpController", "Anthropic Response Status: $responseCode")
        HttpController.logResponseBody("[anthropic model=$model]", responseText)

        HttpController.persistAiRequestLog(
            AiRequestLogSeed("anthropic/messages", HttpController.conversationIdFromPromptCacheKey(request.promptCacheKey), resolved.resolvedModel, "anthropic", targetUrl, anthropicRequestJson, false),
            response.isSuccessful, responseCode, AiRequestLogStore.prettyJsonOrRaw(responseText),
            if (isSuccessful) null else HttpController.extractAvailabilityMessage(responseText)
        )

        // A non-2xx status returns the provider's message with the real status code.
        if (!isSuccessful) {
            return HttpController.buildFailureSceneResponse(responseCode.toString(), HttpController.extractAvailabilityMessage(responseText), responseParser, resolved.routeTag, responseText)
        }

        val routeTag = resolved.routeTag
        return try {
            val root = JSONObject(responseText ?: "{}")
            // A 2xx body that still carries an error key is reported as a failure coded 400.
            if (root.has("error")) {
                val errorMessage = root.optJSONObject("error")?.optString("message", "Anthropic error") ?: "Anthropic error"
                return HttpController.buildFailureSceneResponse("400", errorMessage, responseParser, routeTag, responseText)
            }
            val contentBlocks = root.optJSONArray("content") ?: JSONArray()
            val text = StringBuilder()
            val toolCalls = ArrayList<AssistantToolCall>()
            for (i in 0 until contentBlocks.length()) {
                val block = contentBlocks.optJSONObject(i) ?: continue
                // Text blocks are concatenated, and each tool_use block's input object is
                // serialised back to a JSON string as its arguments. Blocks of other types, such
                // as thinking, are skipped.
                when (block.optString("type")) {
                    "text" -> text.append(block.optString("text", ""))
                    "tool_use" -> {
                        val input = block.optJSONObject("input") ?: JSONObject()
                        // A tool_use block without an id gets tool_ plus its position.
                        val id = block.optString("id", "tool_$i")
                        val function = AssistantToolCallFunction(block.optString("name", ""), input.toString())
                        toolCalls.add(AssistantToolCall(id, "function", function))
                    }
                }
            }
            // The stop reason is passed on raw, such as end_turn or tool_use, unlike the stream
            // wrapper, which maps it to chat-completions names.
            val stopReason = root.optString("stop_reason", "").takeIf { it.isNotEmpty() }
            val content = text.toString()
            OmniLog.i(
                "HttpController",
                "[non-stream anthropic parse] content_len=${content.length}, tool_calls=${toolCalls.size}, stop_reason=$stopReason, content_preview=${content.take(200)}"
            )
            SceneChatCompletionResponse(
                true, "200", "success", responseParser, routeTag, content,
                finishReason = stopReason, toolCalls = toolCalls, rawResponse = responseText
            )
        } catch (e: Exception) {
            HttpController.buildFailureSceneResponse("500", "Anthropic parse error: ${e.message}", responseParser, routeTag, responseText)
        }
    }

    /**
     * Trimmed and lowercased first, so " Responses " gives responses; every other value, including
     * unknown ones, gives chat_completions.
     */
    private fun normalizeWireApi(wireApi: String?): String {
        return when (wireApi?.trim()?.lowercase(Locale.ROOT)) {
            "responses" -> "responses"
            "chat-completions", "chat/completions", "chatcompletions" -> "chat_completions"
            else -> "chat_completions"
        }
    }
}

/** Records the stream's token usage once it ends. */
internal fun finishUsage(usage: HttpController.RequestTokenUsageAccumulator?) {
    // A null accumulator is ignored, and finish itself records at most once.
    usage?.finish()
}

/** The same body, marked one-shot so OkHttp never sends an inference request twice. */
fun RequestBody.asSingleAttemptInferenceBody(): RequestBody {
    val body = this
    return object : RequestBody() {
        /**
         * Content type and length are taken from the wrapped body, and writeTo writes it
         * unchanged; only the one-shot flag differs.
         */
        override fun contentType() = body.contentType()
        override fun contentLength() = body.contentLength()
        /**
         * OkHttp does not retransmit a one-shot body when it would retry or follow up a request,
         * so such a call fails instead of being sent again.
         */
        override fun isOneShot() = true
        override fun writeTo(sink: okio.BufferedSink) = body.writeTo(sink)
    }
}
