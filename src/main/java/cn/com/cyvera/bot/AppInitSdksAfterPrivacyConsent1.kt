package cn.com.cyvera.bot

import android.content.Context
import androidx.camera.camera2.impl.DeferredUseCaseCameraRequestControl
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import cn.com.cyvera.androidgui.AndroidGuiEnvironment
import cn.com.cyvera.assists.HumanTrajectoryLearningSession
import cn.com.cyvera.assists.ManualInputTarget
import cn.com.cyvera.assists.controller.http.HttpController
import cn.com.cyvera.assists.controller.http.HttpController.AiRequestLogSeed
import cn.com.cyvera.assists.controller.http.HttpController.CompletionRequestVariant
import cn.com.cyvera.assists.controller.http.HttpController.ResolvedSceneRequest
import cn.com.cyvera.assists.controller.http.SceneChatCompletionResponse
import cn.com.cyvera.baselib.llm.AiRequestLogStore
import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.baselib.llm.AssistantToolCallFunction
import cn.com.cyvera.baselib.llm.ChatCompletionRequest
import cn.com.cyvera.baselib.llm.DeepSeekProvider
import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.uikit.loader.ManualTouchRecordLoader
import com.ai.assistance.operit.terminal.TerminalManager
import com.rk.terminal.runtime.EmbeddedRuntimeInstaller
import com.rk.terminal.runtime.TerminalDistribution
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin
import io.flutter.plugins.sharedpreferences.sharedPreferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class AppInitSdksAfterPrivacyConsent1(private val app: App) {

    private suspend fun updateRepeatingRequest(
        control: DeferredUseCaseCameraRequestControl,
        items: LinkedHashSet<*>,
        enableRepeating: Boolean,
    ): Any? =
        control.getOrCreateImpl().updateRepeatingRequestAsync(items, enableRepeating).await()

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
        // An OAuth profile takes precedence over everything else. It skips the apiBase check, the
        // protocol switch and all request variants.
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

        // A null apiBase is normalized as an empty string. If normalization yields null, a 500
        // failure is returned without any network call.
        val normalizedBase = ModelProviderConfigStore.normalizeBaseUrl(sanitizedApiBase.orEmpty())
            ?: return HttpController.buildFailureSceneResponse(
                "500", "Invalid apiBase", responseParser, routeTag, null
            )

        // This is an exact, case-sensitive match. Every other protocol value takes the
        // OpenAI-compatible path.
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
        // The same normalized value picks the URL, the body builder, the log endpoint label and
        // the response parser, so all four stay consistent.
        val normalizedWireApi = normalizeWireApi(resolved.wireApi)
        val targetUrl = HttpController.buildOpenAIInferenceUrl(normalizedBase, normalizedWireApi)
        val requestPromptCacheKey = request.promptCacheKey
        // Variants are tried in order, each stripping more optional fields: default,
        // no_parallel_tool_calls, no_tool_choice, then minimal_tools. They are added only when
        // tools are present. The seen set drops a variant equal to an earlier one; for example, if
        // parallelToolCalls is already null, no_parallel_tool_calls equals default and is skipped.
        val requestVariants: List<CompletionRequestVariant> = if (allowVariants) {
            val baseRequest = request.copy(model = resolved.resolvedModel, stream = false)
            val variants = ArrayList<CompletionRequestVariant>()
            val seen = LinkedHashSet<ChatCompletionRequest>()
            // Adds a variant only if an identical request was not added before.
            fun add(name: String, candidate: ChatCompletionRequest) {
                if (seen.add(candidate)) {
                    variants.add(CompletionRequestVariant(name = name, request = candidate))
                }
            }
            add("default", baseRequest)
            if (baseRequest.tools.isNotEmpty()) {
                add("no_parallel_tool_calls", baseRequest.copy(parallelToolCalls = null))
                add("no_tool_choice", baseRequest.copy(toolChoice = null, parallelToolCalls = null))
                // The token limit is moved rather than dropped. With maxTokens = null and
                // maxCompletionTokens = 1024, this variant sends maxTokens = 1024 and
                // maxCompletionTokens = null.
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
            // The body is cut to 2000 characters for the log. Only whether an API key is present
            // is logged, never the key itself.
            OmniLog.d("HttpController", "Request Body: ${requestJson.take(2000)}")
            OmniLog.d("HttpController", "============================")

            val requestBody = requestJson.toRequestBody("application/json".toMediaType())
            val httpRequest = HttpController.buildOpenAIRequestBuilder(targetUrl, requestBody, apiKey, customHeaders).build()
            HttpController.logRequestHeaders("[openai model=${variant.request.model}]", httpRequest.headers.toMultimap().mapValues { it.value.joinToString(",") })
            // OkHttp execute() blocks the calling thread. An IOException here is not caught, so it
            // escapes this function instead of becoming a failure response.
            val response = HttpController.sceneCompletionClient.newCall(httpRequest).execute()
            val responseCode = response.code
            // The body can be read only once, so this string is reused for logging, persistence,
            // error extraction and parsing.
            val responseText = response.body?.string()
            OmniLog.d("HttpController", "Response Status: $responseCode")
            HttpController.logResponseBody("[openai_compatible model=${variant.request.model}]", responseText)

            val seed = AiRequestLogSeed(
                if (normalizedWireApi == "responses") "openai/responses" else "openai/chat.completions",
                HttpController.conversationIdFromPromptCacheKey(requestPromptCacheKey),
                variant.request.model, protocolType,
                targetUrl, requestJson, false
            )
            // A log entry is written for every attempt, including 400s that lead to a retry. The
            // availability message is recorded only for failures.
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
            // A retry happens only when variants are allowed, the status is exactly 400, and this
            // is not the last variant. Any other failure, including a 400 on the last variant, is
            // returned at once, so later variants never run after a 401 or a 500.
            if (!allowVariants || responseCode != 400 || idx >= requestVariants.size - 1) return failure
            OmniLog.w("HttpController", "scene completion 400 on variant=${variant.name}: ${failure.message}", null)
        }
        // Reached only if no variant ran, because every iteration returns either on success or on
        // its last index.
        return lastFailure ?: HttpController.buildFailureSceneResponse("500", "Request failed", responseParser, routeTag, null)
    }

    private fun parseOpenAiChatResponse(
        responseText: String?,
        resolved: ResolvedSceneRequest,
    ): SceneChatCompletionResponse {
        val responseParser = resolved.responseParser
        val routeTag = resolved.routeTag
        return try {
            // A null body is parsed as "{}" and fails the choices check. A body that is not JSON
            // throws and is reported by the catch below as a parse error.
            val choices = JSONObject(responseText ?: "{}").optJSONArray("choices")
                ?: return HttpController.buildFailureSceneResponse(
                    "500",
                    "\u54cd\u5e94\u4e0d\u7b26\u5408 OpenAI \u7ed3\u6784\uff08\u7f3a\u5c11 choices\uff09",
                    responseParser, routeTag, responseText
                )
            val firstChoice = choices.optJSONObject(0)
                ?: return HttpController.buildFailureSceneResponse(
                    "500",
                    "\u54cd\u5e94\u4e0d\u7b26\u5408 OpenAI \u7ed3\u6784\uff08choices[0] \u65e0\u6548\uff09",
                    responseParser, routeTag, responseText
                )
            val message = firstChoice.optJSONObject("message")
            // Chat-style message.content is preferred, and the choice's own text field is the
            // fallback.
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
            // A missing or blank finish_reason becomes null rather than an empty string.
            val finishReason = firstChoice.optString("finish_reason").trim().takeIf { it.isNotEmpty() }
            val toolCalls = HttpController.parseToolCalls(firstChoice, message)
            OmniLog.i(
                "HttpController",
                "[non-stream openai parse] content_len=${content.length}, reasoning_len=${reasoning.length}, tool_calls=${toolCalls.size}, finish=$finishReason, content_preview=${content.take(200)}"
            )
            SceneChatCompletionResponse(true, "200", "success", responseParser, routeTag, content, reasoning, finishReason, toolCalls, responseText)
        } catch (e: Exception) {
            // Logging is wrapped so that an exception thrown while logging cannot prevent the
            // failure response from being returned.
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
        val anthropicRequestJson = HttpController.convertToAnthropicRequestJson(request.copy(model = resolved.resolvedModel, stream = false))
        val targetUrl = HttpController.buildAnthropicMessagesUrl(normalizedBase)
        OmniLog.d("HttpController", "=== Anthropic Request Debug ===")
        OmniLog.d("HttpController", "URL: $targetUrl")
        OmniLog.d("HttpController", "Model: $model, hasApiKey=${!apiKey.isNullOrBlank()}")
        OmniLog.d("HttpController", "Request Body: ${anthropicRequestJson.take(2000)}")
        OmniLog.d("HttpController", "==============================")

        val requestBody = anthropicRequestJson.toRequestBody("application/json".toMediaType())
        // The cache flag is a plain substring test, so it is true whenever "cache_control" appears
        // anywhere in the serialized request.
        val httpRequest = HttpController.buildAnthropicRequestBuilder(targetUrl, requestBody, apiKey, anthropicRequestJson.contains("cache_control"), customHeaders).build()
        HttpController.logRequestHeaders("[anthropic model=$model]", httpRequest.headers.toMultimap().mapValues { it.value.joinToString(",") })

        val response = HttpController.sceneCompletionClient.newCall(httpRequest).execute()
        val isSuccessful = response.isSuccessful
        val responseCode = response.code; val responseText = response.body?.string()
        OmniLog.d("HttpController", "Anthropic Response Status: $responseCode")
        HttpController.logResponseBody("[anthropic model=$model]", responseText)

        HttpController.persistAiRequestLog(
            AiRequestLogSeed("anthropic/messages", HttpController.conversationIdFromPromptCacheKey(request.promptCacheKey), resolved.resolvedModel, "anthropic", targetUrl, anthropicRequestJson, false),
            response.isSuccessful, responseCode, AiRequestLogStore.prettyJsonOrRaw(responseText),
            if (isSuccessful) null else HttpController.extractAvailabilityMessage(responseText)
        )

        // Non-2xx responses return before any parsing, carrying the real status code.
        if (!isSuccessful) {
            return HttpController.buildFailureSceneResponse(responseCode.toString(), HttpController.extractAvailabilityMessage(responseText), responseParser, resolved.routeTag, responseText)
        }

        val routeTag = resolved.routeTag
        return try {
            val root = JSONObject(responseText ?: "{}")
            // A successful status whose body still contains an "error" key is reported with code
            // "400", whatever the actual status was.
            if (root.has("error")) {
                val errorMessage = root.optJSONObject("error")?.optString("message", "Anthropic error") ?: "Anthropic error"
                return HttpController.buildFailureSceneResponse("400", errorMessage, responseParser, routeTag, responseText)
            }
            val contentBlocks = root.optJSONArray("content") ?: JSONArray()
            val text = StringBuilder()
            val toolCalls = ArrayList<AssistantToolCall>()
            // Text blocks are concatenated in order with no separator. Non-object entries and
            // unknown block types are skipped.
            for (i in 0 until contentBlocks.length()) {
                val block = contentBlocks.optJSONObject(i) ?: continue
                when (block.optString("type")) {
                    "text" -> text.append(block.optString("text", ""))
                    "tool_use" -> {
                        val input = block.optJSONObject("input") ?: JSONObject()
                        // A missing id falls back to the block index; for example, the third block
                        // becomes "tool_2". Missing input is sent as "{}".
                        val id = block.optString("id", "tool_$i")
                        val function = AssistantToolCallFunction(block.optString("name", ""), input.toString())
                        toolCalls.add(AssistantToolCall(id, "function", function))
                    }
                }
            }
            val stopReason = root.optString("stop_reason", "").takeIf { it.isNotEmpty() }
            val content = text.toString()
            OmniLog.i(
                "HttpController",
                "[non-stream anthropic parse] content_len=${content.length}, tool_calls=${toolCalls.size}, stop_reason=$stopReason, content_preview=${content.take(200)}"
            )
            // No reasoning is passed, so Anthropic responses keep the constructor's default for
            // it.
            SceneChatCompletionResponse(
                true, "200", "success", responseParser, routeTag, content,
                finishReason = stopReason, toolCalls = toolCalls, rawResponse = responseText
            )
        } catch (e: Exception) {
            HttpController.buildFailureSceneResponse("500", "Anthropic parse error: ${e.message}", responseParser, routeTag, responseText)
        }
    }

    private fun normalizeWireApi(wireApi: String?): String {
        // Locale.ROOT keeps lowercasing independent of the device locale. For example, " Responses
        // " becomes "responses", while null or unknown values fall back to "chat_completions".
        return when (wireApi?.trim()?.lowercase(Locale.ROOT)) {
            "responses" -> "responses"
            "chat-completions", "chat/completions", "chatcompletions" -> "chat_completions"
            else -> "chat_completions"
        }
    }

    private suspend fun cleanUpManualRecording(scope: CoroutineScope, sessionId: String?) {
        // This waits at most 6000 ms for pending touch work, and finishing continues even if that
        // work has not drained.
        val drained = ManualTouchRecordLoader.awaitIdle(6_000L)
        if (!drained) {
            OmniLog.w(
                "ManualRecordingControlOverlay",
                "finishing manual recording with undrained touch work",
                null,
            )
        }
        var recordingCompleted = false
        // A null sessionId, a false result or an exception all leave recordingCompleted false, so
        // the no-session warning is also logged after a failure.
        runCatching { sessionId != null && HumanTrajectoryLearningSession.completeActive(sessionId) }
            .onSuccess { completed ->
                if (completed) recordingCompleted = true
            }
            .onFailure { error ->
                OmniLog.w(
                    "ManualRecordingControlOverlay",
                    "finish manual recording failed: ${error.message}",
                    error,
                )
            }
        if (!recordingCompleted) {
            OmniLog.w(
                "ManualRecordingControlOverlay",
                "finish clicked without active manual recording session",
                null,
            )
        }
        // The agent UI is hidden on the main thread in every case, whether or not the session was
        // completed.
        withContext(Dispatchers.Main) {
            OverlayLoader.hidePersistedAiAgentUi()
        }
    }

    private suspend fun resolveInputTarget(context: Context): ManualInputTarget? {
        return runCatching {
            // Any exception yields null, and a blank resource id is stored as null.
            val target = AndroidGuiEnvironment(context).inputTarget(null, null) ?: return@runCatching null
            ManualInputTarget(
                target.description,
                target.x,
                target.y,
                target.nodeResourceId.ifBlank { null },
                target.password,
            )
        }.getOrNull()
    }

    private suspend fun showManualActionDialog(context: Context, scope: CoroutineScope) {
        // Availability is checked on the main thread before the input target is resolved, so no
        // target lookup happens when the overlay cannot open.
        val canOpen = withContext(Dispatchers.Main.immediate) {
            OverlayLoader.queryAiAgentOverlayAvailability() is
                OverlayAvailability.Ready
        }
        if (!canOpen) {
            withContext(Dispatchers.Main.immediate) {
                OverlayLoader.presentAiAgentOverlayAvailabilityError()
            }
            return
        }
        val inputTarget = resolveInputTarget(context)
        withContext(Dispatchers.Main.immediate) {
            // The existing notification for a requestId is cancelled before the completed one is
            // shown for the same id.
            val presented = OverlayLoader.presentPersistedAiAgent(inputTarget) { requestId, title, message ->
                NotificationHelper.cancel(context, requestId)
                NotificationHelper.showCompleted(context, requestId, title, message)
            }
            // A failed presentation shows the same error as an unavailable overlay.
            if (!presented) {
                OverlayLoader.presentAiAgentOverlayAvailabilityError()
            }
        }
    }

    private suspend fun prepareTerminalEnvironment(
        manager: TerminalManager,
        distribution: TerminalDistribution.Spec,
        initialize: Boolean,
    ): Boolean {
        // Without initialize, nothing is installed. Shell scripts are ensured only for an already
        // installed distribution, and false means the distribution is missing.
        return if (!initialize) {
            if (EmbeddedRuntimeInstaller.isDistributionInstalled(manager.context, distribution)) {
                manager.ensureShellScripts()
                true
            } else {
                false
            }
        } else {
            manager.initializeEnvironment(distribution)
        }
    }

    private suspend fun launchTerminalEnvironment(
        scope: CoroutineScope,
        context: Context,
        distributionSelected: Boolean,
    ) {
        // The plugin install finishes on IO before the terminal initialization is launched. That
        // launch is not awaited, so this function returns before the environment is ready.
        withContext(Dispatchers.IO) {
            ensureAlpineTerminalLinuxTesterPluginInstalled(context)
        }
        scope.launch(Dispatchers.Main) {
            com.ai.assistance.operit.terminal.TerminalManager.initializeEnvironment(context = context)
        }
    }

    private suspend fun setBoolPreference(
        key: String,
        prefs: SharedPreferencesPlugin,
        value: Boolean,
    ) {
        val preferencesKey = Preferences.Key<Boolean>(key)
        // The edit suspends until the value is written to the Flutter preferences DataStore under
        // a Boolean-typed key.
        prefs.context.sharedPreferencesDataStore.edit { preferences ->
            preferences[preferencesKey] = value
        }
    }
}
