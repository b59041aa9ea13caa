/*
 * Updates the base URL, API key and custom headers of the profile being edited in
 * ModelProviderConfigStore, and keeps its id, name and type fields. After saving, it invalidates
 * the shared runtime for that profile id and replies on the main dispatcher with the full config.
 * Any exception becomes one error reply.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.util.OmniLog

import com.mr.flutter.plugin.filepicker.MethodResultWrapper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveModelProviderConfigBlock(
    clearApiKey: Boolean,
    replaceApiKey: Boolean,
    apiKeyReplacement: String,
    clearCustomHeaders: Boolean,
    replaceCustomHeaders: Boolean,
    customHeadersReplacement: Map<String, String>,
    baseUrl: String,
    manager: AssistsCoreManager,
    result: MethodResultWrapper
) {
    try {
        val currentProfile = ModelProviderConfigStore.getEditingProfile()
        // Clear wins over replace, and replace wins over keeping the stored key, so with both
        // flags true the key is saved as an empty string.
        val apiKey = when {
            clearApiKey -> ""
            replaceApiKey -> apiKeyReplacement
            else -> currentProfile.apiKey
        }
        val customHeaders: Map<String, String> = when {
            clearCustomHeaders -> emptyMap()
            replaceCustomHeaders -> customHeadersReplacement
            else -> currentProfile.customHeaders
        }
        val normalizedBaseUrl = baseUrl
        val currentEditingProfile = ModelProviderConfigStore.getEditingProfile()
        // Throwing here lands in the catch below, so a read-only profile is never saved and the
        // caller gets an error reply.
        if (currentEditingProfile.readOnly) {
            throw IllegalArgumentException("builtin provider is read only")
        }

        ModelProviderConfigStore.saveProfile(
            id = currentEditingProfile.id,
            name = currentEditingProfile.name,
            baseUrl = normalizedBaseUrl,
            apiKey = apiKey,
            sourceType = currentEditingProfile.sourceType,
            protocolType = currentEditingProfile.protocolType,
            wireApi = currentEditingProfile.wireApi,
            customHeaders = customHeaders,
        )
        // The config is read after saving, so the reply carries the stored values.
        val currentConfig = ModelProviderConfigStore.getConfig()
        invalidateSharedProviderRuntime(currentProfile.id)
        withContext(Dispatchers.Main) {
            result.success(manager.toMap(currentConfig))
        }
    } catch (e: Exception) {
        OmniLog.e("[AssistsCoreManager]", "saveModelProviderConfig error: ${e.message}")
        withContext(Dispatchers.Main) {
            result.error(
                "SAVE_MODEL_PROVIDER_CONFIG_ERROR",
                e.message,
                null,
            )
        }
    }
}
