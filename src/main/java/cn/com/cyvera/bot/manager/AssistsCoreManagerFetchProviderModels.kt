/*
 * Fetches the model list for a provider profile and sends it back through a Flutter method result.
 * The official profile gets its models from PlatformAiProvisioner, refreshed when forceRefresh is
 * set and otherwise only made ready. Any other profile is checked against the caller's expected
 * revision and endpoint both before and after an HTTP request on the IO dispatcher, so results
 * from a profile edited meanwhile are rejected. Models are cached only when the stored key,
 * headers and endpoint were used; capabilities are then resolved and sent on the main thread.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.assists.controller.http.HttpController
import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.OmniOfficialProvider
import cn.com.cyvera.baselib.llm.PlatformAiProvisioner
import cn.com.cyvera.baselib.permission.LocalNetworkPermission
import cn.com.cyvera.baselib.util.OmniLog
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each non-cancelled outcome, success or failure, is reported to wrapper on the main thread, while
 * cancellation propagates to the caller.
 */
internal suspend fun AssistsCoreManager.fetchProviderModelsTask(
    profileId: String?,
    forceRefresh: Boolean,
    capability: String,
    expectedProfileRevision: Long?,
    expectedProfileBaseUrl: String,
    baseUrlArg: String,
    useProvidedApiKey: Boolean,
    useProvidedCustomHeaders: Boolean,
    apiKeyArg: String?,
    customHeadersArg: Map<String, String>?,
    wrapper: MethodResultWrapper
) {
    try {
        if (OmniOfficialProvider.isOfficialProfile(profileId)) {
            val models = if (forceRefresh) {
                PlatformAiProvisioner.refreshAndGetModels(capability)
            } else {
                PlatformAiProvisioner.ensureReadyAndGetModels(capability)
            }
            withContext(Dispatchers.Main) {
                reportFetchResult(wrapper, models)
            }
            return
        }

        // A null profileId means the profile being edited, while an id that no longer exists
        // counts as a changed profile.
        val profile = if (profileId != null) {
            ModelProviderConfigStore.getProfile(profileId)
                ?: throw IllegalArgumentException("provider profile changed")
        } else {
            ModelProviderConfigStore.getEditingProfile()
        }
        // A missing or negative revision is rejected, so callers must pass the revision they last
        // read.
        if (expectedProfileRevision == null || expectedProfileRevision < 0L) {
            throw IllegalArgumentException("provider profile revision is required")
        }
        if (expectedProfileBaseUrl.isEmpty()) {
            throw IllegalArgumentException("provider profile endpoint is required")
        }
        if (
            profile.revision != expectedProfileRevision ||
            !ModelProviderConfigStore.sameCanonicalEndpoint(profile.baseUrl, expectedProfileBaseUrl)
        ) {
            throw IllegalArgumentException("provider profile changed")
        }
        val requestBaseUrl = baseUrlArg.ifEmpty { profile.baseUrl }
        val isChatGpt = profile.sourceType == "chatgpt_oauth"
        // ChatGPT OAuth profiles must use their stored key and headers and the OpenAI endpoint;
        // any override throws.
        if (
            isChatGpt && (
                useProvidedApiKey ||
                    useProvidedCustomHeaders ||
                    !ModelProviderConfigStore.sameCanonicalEndpoint(
                        requestBaseUrl,
                        "https://api.openai.com/v1"
                    )
                )
        ) {
            throw IllegalArgumentException("ChatGPT OAuth requires its registered provider endpoint")
        }
        val requestApiKey = if (useProvidedApiKey) apiKeyArg else profile.apiKey
        val requestCustomHeaders = if (useProvidedCustomHeaders) {
            customHeadersArg
        } else {
            profile.customHeaders
        }

        // Permission is requested for the endpoint actually used, which may differ from the stored
        // one.
        LocalNetworkPermission.requestForEndpoint(context, requestBaseUrl)
        val models = withContext(Dispatchers.IO) {
            HttpController.requestProviderModels(
                profile = profile,
                baseUrl = requestBaseUrl,
                protocolType = profile.protocolType,
                apiKey = requestApiKey,
                customHeaders = requestCustomHeaders
            )
        }
        // The profile may have been edited while the request was running.
        val currentProfile = ModelProviderConfigStore.getProfile(profile.id)
        if (
            currentProfile == null ||
            currentProfile.revision != expectedProfileRevision ||
            !ModelProviderConfigStore.sameCanonicalEndpoint(
                currentProfile.baseUrl,
                expectedProfileBaseUrl
            )
        ) {
            throw IllegalArgumentException("provider profile changed")
        }
        // Only a list fetched with the profile's own key, headers and endpoint is remembered, so
        // trial settings never overwrite the stored models.
        if (
            !useProvidedApiKey &&
            !useProvidedCustomHeaders &&
            ModelProviderConfigStore.sameCanonicalEndpoint(requestBaseUrl, profile.baseUrl)
        ) {
            ModelProviderConfigStore.rememberModels(context, profile, models)
        }
        // Capabilities are resolved against the endpoint that actually served the models.
        val resolvedModels = ModelProviderConfigStore.resolveModelCapabilities(
            context = context,
            profile = profile.copy(baseUrl = requestBaseUrl),
            models = models
        )
        withContext(Dispatchers.Main) {
            wrapper.success(resolvedModels.map { it.toMap() })
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not logged or reported as a fetch failure.
        throw e
    } catch (e: Exception) {
        OmniLog.e(
            "[AssistsCoreManager]",
            "fetchProviderModels failed: ${e.message?.take(300) ?: e.javaClass.simpleName}",
            e
        )
        withContext(Dispatchers.Main) {
            reportFetchFailure(wrapper, e)
        }
    }
}
