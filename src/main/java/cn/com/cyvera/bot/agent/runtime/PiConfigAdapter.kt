/*
 * Turns the shared launch input into what an agent engine needs at start: environment variables
 * from map, and config file writes from launchConfigWrites. A private flag picks the engine, and
 * the companion holds the only two instances. For Pi, map exports variables that point at a
 * catalog path, and launchConfigWrites renders that same models.json from the selected model plus
 * the runtime model list. For Kimi Code, map sets the share directory and, for host-managed
 * credentials, the API key, and the written file comes from buildKimiCodeManagedFiles. Both
 * methods branch on the flag in the same way.
 */
package cn.com.cyvera.bot.agent.runtime

import cn.com.cyvera.baselib.llm.ProviderModelCapabilities
import cn.com.cyvera.baselib.llm.ProviderModelOption
import com.google.gson.GsonBuilder

/**
 * Engine-private mapping from the shared launch context to an engine's
 * environment and config files: Pi's model catalog, or Kimi Code's managed files.
 */
internal class PiConfigAdapter private constructor(
    private val kimiCode: Boolean
) : AgentConfigAdapter {
    /**
     * In Kimi mode this never fails: without a provider it returns only the base environment. In
     * Pi mode it requires both a provider and a selected model, and throws
     * IllegalArgumentException with the given message if either is missing.
     */
    override fun map(input: AgentProviderMappingInput): AgentProviderMapping {
        if (kimiCode) {
            val credentials = input.provider
            val apiKeyEnvironment =
                if (credentials != null && credentials.isHostManaged) {
                    // Host-managed keys travel through the environment because
                    // buildKimiCodeManagedFiles writes an empty api_key for them.
                    mapOf("OPENAI_API_KEY" to credentials.apiKey)
                } else {
                    emptyMap()
                }
            return AgentProviderMapping(
                environment = kimiCodeBaseEnvironment() + apiKeyEnvironment
            )
        }
        val credentials = requireNotNull(input.provider) {
            "Pi requires a shared Provider."
        }
        val modelId = requireNotNull(input.model) {
            "Select a shared Provider model before starting Pi."
        }
        val environment = linkedMapOf(
            "PI_CODING_AGENT_DIR" to "/root/.pi/omnibot-acp",
            "OMNIBOT_PI_MODELS_PATH" to "/root/.pi/omnibot-acp/models.json",
            "OMNIBOT_PI_MODEL" to modelId,
            "OMNIBOT_PI_API_KEY" to credentials.apiKey,
            "OMNIBOT_PI_HEADERS" to
                GsonBuilder().disableHtmlEscaping().create()
                    .toJson(credentials.customHeaders),
            "OMNIBOT_PI_SKILL_PATHS" to
                "/workspace/.omnibot/skills"
        )
        // Provider id, revision, API and base URL are exported only when a provider profile is
        // attached. Without one, Pi gets just the key, model, headers and paths.
        input.providerProfile?.let { profile ->
            environment["OMNIBOT_PI_PROVIDER_ID"] = profile.id
            environment["OMNIBOT_PI_PROVIDER_REVISION"] =
                profile.revision.toString()
            environment["OMNIBOT_PI_PROVIDER_API"] =
                piApi(credentials)
            // Anthropic URLs lose trailing slashes and a final /v1, so 'x/v1/' becomes 'x'. Other
            // URLs only lose trailing slashes. This matches the baseUrl written into the catalog.
            environment["OMNIBOT_PI_PROVIDER_BASE_URL"] =
                if (credentials.protocolType == "anthropic") {
                    normalizeAnthropicServiceRoot(credentials.baseUrl)
                } else {
                    normalizeOpenCodeBaseUrl(credentials.baseUrl)
                }
        }
        return AgentProviderMapping(
            environment = environment,
            modelCatalogPath = "/root/.pi/omnibot-acp/models.json",
            modelCatalogRevision = "pi-model-catalog-read"
        )
    }

    override fun launchConfigWrites(
        input: AgentProviderMappingInput,
        mapping: AgentProviderMapping,
        runtimeModelOptions: List<ProviderModelOption>,
        runtimeModelCatalogRevision: String
    ): List<AgentConfigWrite> {
        // Kimi mode returns no writes when the provider or model is missing, instead of failing.
        if (kimiCode) {
            val credentials = input.provider ?: return emptyList()
            val modelId = input.model ?: return emptyList()
            return buildKimiCodeManagedFiles(
                credentials,
                modelId,
                runtimeModelOptions = runtimeModelOptions
            ).map { (path, content) ->
                AgentConfigWrite(
                    path = path,
                    content = content,
                    providerRevision = "kimi-agent-config-write"
                )
            }
        }
        // Pi mode throws IllegalArgumentException if either is null, as map does.
        val credentials = requireNotNull(input.provider)
        val modelId = requireNotNull(input.model)
        val protocol = piApi(credentials)
        // Appending the selected id keeps it listed even when the runtime list lacks it.
        // distinctBy keeps the first occurrence, so a runtime entry with its capabilities wins
        // over the bare one.
        val rawOptions = (runtimeModelOptions + ProviderModelOption(modelId))
            .distinctBy { it.id }
        val options = rawOptions.map {
            ProviderModelCapabilities.normalize(it)
        }
        val reference = input.providerProfile

        val provider = linkedMapOf<String, Any?>()
        provider["api"] = protocol
        provider["baseUrl"] =
            when (credentials.protocolType) {
                "anthropic" ->
                    normalizeAnthropicServiceRoot(
                        credentials.baseUrl
                    )
                else -> normalizeOpenCodeBaseUrl(credentials.baseUrl)
            }
        // A null or zero contextLimit falls back to 128000. maxTokens is outputLimit, or 4096 if
        // that is null or zero, capped at the context window. For example, outputLimit 200000 with
        // contextLimit 64000 gives 64000.
        provider["models"] = options.map { option ->
            val contextWindow = option.contextLimit?.takeIf { it > 0 }
                ?: 128_000
            val entry = linkedMapOf<String, Any?>()
            entry["id"] = option.id
            entry["name"] = option.displayName
            option.reasoning?.let { entry["reasoning"] = it }
            // Text is always listed. Image is added when any input modality equals 'image' in any
            // case, or when the option allows attachments.
            entry["input"] = buildList {
                add("text")
                if (
                    option.inputModalities?.any {
                        it.equals("image", ignoreCase = true)
                    } == true || option.attachment == true
                ) {
                    add("image")
                }
            }
            entry["contextWindow"] = contextWindow
            entry["maxTokens"] = minOf(
                option.outputLimit?.takeIf { it > 0 } ?: 4096,
                contextWindow
            )
            // Only reasoning models get a map. For example, supported {low, high, none} gives
            // minimal null, low low, medium null, high high, xhigh null and max null. On
            // openai-completions, 'none' in the set then maps off to none.
            val thinkingLevelMap = if (option.reasoning != true) {
                null
            } else {
                val supported =
                    option.supportedReasoningLevels.toSet()
                val enabledSupported =
                    supported - setOf("off", "none")
                buildMap<String, String?> {
                    // When no enabled level is declared, the executable levels are left out
                    // entirely rather than all mapped to null.
                    if (enabledSupported.isNotEmpty()) {
                        piEnabledThinkingLevels.forEach { level ->
                            this[level] =
                                level.takeIf {
                                    it in enabledSupported
                                }
                        }
                    }
                    when {
                        // The first matching case wins. A model that cannot disable reasoning gets
                        // off mapped to null. The other off mappings apply only to
                        // openai-completions, so other protocols get an off key only in that first
                        // case.
                        option.reasoningCanDisable == false ->
                            this["off"] = null
                        protocol == "openai-completions" &&
                            "none" in supported ->
                            this["off"] = "none"
                        protocol == "openai-completions" &&
                            "off" in supported ->
                            this["off"] = "off"
                        protocol == "openai-completions" &&
                            option.reasoningCanDisable == true ->
                            this["off"] = "none"
                    }
                }.takeIf { it.isNotEmpty() }
            }
            // The empty-map check above turned an empty map into null, so no thinkingLevelMap key
            // is written for it.
            thinkingLevelMap?.let { entry["thinkingLevelMap"] = it }
            val compat = linkedMapOf<String, Any?>()
            // Compat flags are copied only for the protocol they belong to and only when set. The
            // compat object is omitted when it stays empty.
            if (protocol == "anthropic-messages") {
                option.reasoningSupportsAdaptive?.let {
                    compat["forceAdaptiveThinking"] = it
                }
            }
            if (protocol == "openai-completions") {
                option.reasoningWireFormat?.let {
                    compat["thinkingFormat"] = it
                }
                option.reasoningEffortSupported?.let {
                    compat["supportsReasoningEffort"] = it
                }
                option.reasoningContentRequired?.let {
                    compat["requiresReasoningContentOnAssistantMessages"] = it
                }
            }
            if (compat.isNotEmpty()) {
                entry["compat"] = compat
            }
            // Every model gets zero for all four cost fields.
            entry["cost"] = mapOf(
                "input" to 0,
                "output" to 0,
                "cacheRead" to 0,
                "cacheWrite" to 0
            )
            entry
        }
        // The single provider is keyed omnibot. _meta records the profile reference, when there is
        // one, and the default thinking level per model.
        val modelCatalog = linkedMapOf<String, Any?>()
        modelCatalog["providers"] = mapOf(
            "omnibot" to provider
        )
        modelCatalog["_meta"] = mapOf(
            "omnibot" to
            linkedMapOf<String, Any?>().apply {
                reference?.let {
                    put("providerProfileId", it.id)
                    put("providerRevision", it.revision)
                }
                // A default is listed only for reasoning models. Disabled-by-default gives off
                // unless disabling is forbidden, in which case the default level decides. none or
                // off map to off under the same condition. A level in piEnabledThinkingLevels is
                // kept. Anything else, including null, leaves the model out.
                put(
                    "modelThinkingDefaults",
                    options.mapNotNull { option ->
                        val level = when {
                            option.reasoning != true -> null
                            option.reasoningDefaultEnabled == false &&
                                option.reasoningCanDisable != false ->
                                "off"
                            else -> when (option.defaultReasoningLevel) {
                                "none", "off" ->
                                    "off".takeIf {
                                        option.reasoningCanDisable != false
                                    }
                                null ->
                                    null
                                in piEnabledThinkingLevels ->
                                    option.defaultReasoningLevel
                                else ->
                                    null
                            }
                        }
                        level?.let { option.id to it }
                    }.toMap()
                )
            }
        )
        // serializeNulls keeps null level entries in the JSON instead of dropping them. A trailing
        // newline ends the file.
        val content = GsonBuilder()
            .serializeNulls()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create()
            .toJson(modelCatalog) +
            "\n"
        return listOf(
            AgentConfigWrite(
                path = "/root/.pi/omnibot-acp/models.json",
                content = content,
                providerRevision =
                    "pi-model-catalog-write"
            )
        )
    }

    /**
     * The private constructor makes these the only two instances. PI is public, while KIMI_CODE
     * stays module-internal.
     */
    companion object {
        val PI: PiConfigAdapter = PiConfigAdapter(kimiCode = false)

        internal val KIMI_CODE: PiConfigAdapter =
            PiConfigAdapter(kimiCode = true)
    }
}
