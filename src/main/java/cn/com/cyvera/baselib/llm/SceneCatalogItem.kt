package cn.com.cyvera.baselib.llm

/**
 * One scene of the model catalog: its default model, the model and provider in effect, and the
 * scene's own binding as the user set it.
 */
data class SceneCatalogItem(
    val sceneId: String,
    val description: String,
    val defaultModel: String,
    val effectiveModel: String,
    val providerProfileId: String?,
    val providerProfileName: String?,
    val boundProviderProfileId: String?,
    val boundProviderProfileName: String?,
    val transport: String,
    val configSource: String,
    val bindingApplied: Boolean,
    val boundModelId: String?,
    val providerConfigured: Boolean,
    val hasBinding: Boolean,
    val bindingProfileMissing: Boolean,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "sceneId" to sceneId,
        "description" to description,
        "defaultModel" to defaultModel,
        "effectiveModel" to effectiveModel,
        "providerProfileId" to providerProfileId,
        "providerProfileName" to providerProfileName,
        "boundProviderProfileId" to boundProviderProfileId,
        "boundProviderProfileName" to boundProviderProfileName,
        "transport" to transport,
        "configSource" to configSource,
        "bindingApplied" to bindingApplied,
        "boundModelId" to boundModelId,
        "providerConfigured" to providerConfigured,
        "hasBinding" to hasBinding,
        "bindingProfileMissing" to bindingProfileMissing,
    )
}
