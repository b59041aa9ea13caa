/*
 * Creates or updates a model provider profile from explicit fields. It reads any existing profile
 * with the given id only to carry over its API key and headers. The runtime for the saved
 * profile's id is invalidated, and that profile is returned on the main dispatcher. Failures
 * become one error reply.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.util.OmniLog

import com.mr.flutter.plugin.filepicker.MethodResultWrapper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveModelProviderProfileBlock(
    id: String?,
    clearApiKey: Boolean,
    replaceApiKey: Boolean,
    apiKeyReplacement: String,
    clearCustomHeaders: Boolean,
    replaceCustomHeaders: Boolean,
    customHeadersReplacement: Map<String, String>,
    name: String,
    baseUrl: String,
    sourceType: String,
    protocolType: String,
    wireApi: String,
    manager: AssistsCoreManager,
    result: MethodResultWrapper
) {
    try {
        // A null id skips the lookup, so when neither clear nor replace is set, the key and
        // headers start empty.
        val currentProfile = id?.let { ModelProviderConfigStore.getProfile(it) }
        val apiKey = when {
            clearApiKey -> ""
            replaceApiKey -> apiKeyReplacement
            currentProfile != null -> currentProfile.apiKey
            else -> ""
        }
        val customHeaders: Map<String, String> = when {
            clearCustomHeaders -> emptyMap()
            replaceCustomHeaders -> customHeadersReplacement
            currentProfile != null -> currentProfile.customHeaders
            else -> emptyMap()
        }

        val profile = ModelProviderConfigStore.saveProfile(
            id = id,
            name = name,
            baseUrl = baseUrl,
            apiKey = apiKey,
            sourceType = sourceType,
            protocolType = protocolType,
            wireApi = wireApi,
            customHeaders = customHeaders,
        )
        // This uses the id returned by saveProfile rather than the input id, which may be null.
        invalidateSharedProviderRuntime(profile.id)
        withContext(Dispatchers.Main) {
            result.success(manager.toMap(profile))
        }
    } catch (e: Exception) {
        // Only the message is logged, and the same message becomes the text of the error reply.
        OmniLog.e("[AssistsCoreManager]", "saveModelProviderProfile error: ${e.message}")
        withContext(Dispatchers.Main) {
            result.error(
                "SAVE_MODEL_PROVIDER_PROFILE_ERROR",
                e.message,
                null,
            )
        }
    }
}
