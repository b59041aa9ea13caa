package cn.com.cyvera.baselib.llm

import cn.com.cyvera.assists.controller.http.HttpController
import cn.com.cyvera.baselib.account.AccountAiSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps the app's platform AI route in step with the account's AI settings: synchronize takes the
 * settings the cloud gave, deactivate drops them when the account leaves. As a model provider, the
 * official service has its profile once it is provisioned for the account (null until then), and
 * the models it lists.
 */
object PlatformAiProvisioner {
    @Volatile
    var settings: AccountAiSettings? = null
        private set

    @Volatile
    var officialProfile: ModelProviderProfile? = null

    @Volatile
    private var officialModels: List<ProviderModelOption>? = null

    suspend fun synchronize(settings: AccountAiSettings) {
        this.settings = settings
    }

    fun deactivate() {
        settings = null
    }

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
