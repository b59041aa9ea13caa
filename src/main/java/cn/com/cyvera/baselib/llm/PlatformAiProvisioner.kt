package cn.com.cyvera.baselib.llm

import cn.com.cyvera.assists.controller.http.HttpController
import cn.com.cyvera.baselib.account.AccountAiSettings
import cn.com.cyvera.baselib.account.OmniAccount
import kotlinx.coroutines.CancellationException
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

    /** Takes the account's AI settings from the cloud anew; the status that follows. */
    suspend fun synchronize(): Status {
        synchronize(OmniAccount.repository().getAiSettings())
        return ensureReadyStatus()
    }

    /** The platform route's state: ready once settings are synchronized and the official service is provisioned. */
    data class Status(val ready: Boolean, val statusText: String?, val defaultVisionModelId: String?)

    val currentStatus: Status
        get() = when {
            settings == null -> Status(false, "官方服务尚未同步", null)
            officialProfile == null -> Status(false, "官方服务当前不可用", null)
            else -> Status(true, null, officialModels?.forCapability("vision")?.firstOrNull()?.id)
        }

    /** The status once the official service's models are listed (a failed listing is its status text). */
    suspend fun ensureReadyStatus(): Status {
        if (!currentStatus.ready) return currentStatus
        return runCatching { ensureReadyAndGetModels() }.fold(
            { currentStatus },
            { if (it is CancellationException) throw it; Status(false, it.message ?: it.javaClass.simpleName, null) },
        )
    }

    fun deactivate() {
        settings = null
        officialModels = null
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
