package cn.com.cyvera.baselib.llm

import cn.com.cyvera.assists.controller.http.HttpController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app's official service as a model provider: its profile once it is provisioned for the
 * account (null until then), and the models it lists.
 */
object PlatformAiProvisioner {
    @Volatile
    var officialProfile: ModelProviderProfile? = null

    @Volatile
    private var officialModels: List<ProviderModelOption>? = null

    @JvmStatic
    fun officialProfileOrNull(): ModelProviderProfile? = officialProfile

    /** Lists the official service's models anew. */
    suspend fun refreshAndGetModels(capability: String? = null): List<ProviderModelOption> {
        val profile = officialProfileOrNull() ?: throw IllegalStateException("The official service is not available")
        val models = withContext(Dispatchers.IO) {
            HttpController.getModelList(profile.baseUrl, profile.apiKey, profile.customHeaders, profile.protocolType)
        }
        officialModels = models
        return models.forCapability(capability)
    }

    /** The models listed before, or a fresh list when there are none yet. */
    suspend fun ensureReadyAndGetModels(capability: String? = null): List<ProviderModelOption> =
        officialModels?.forCapability(capability) ?: refreshAndGetModels(capability)

    /** "vision" keeps the models that take images; any other capability keeps them all. */
    private fun List<ProviderModelOption>.forCapability(capability: String?) =
        if (capability == "vision") filter { "image" in it.inputModalities.orEmpty() } else this
}
