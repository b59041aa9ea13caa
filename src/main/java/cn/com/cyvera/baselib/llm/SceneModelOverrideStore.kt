package cn.com.cyvera.baselib.llm

/** A scene's model on the provider profile being edited. */
data class SceneModelOverrideEntry(
    val sceneId: String,
    val modelId: String,
)

/**
 * Scene model overrides: the scene bindings that name the profile being edited (saving an
 * override binds the scene to that profile).
 */
object SceneModelOverrideStore {
    @JvmStatic
    fun getOverrideEntries(): List<SceneModelOverrideEntry> {
        val editingProfileId = ModelProviderConfigStore.getEditingProfileId()
        return SceneModelBindingStore.getBindingEntries()
            .filter { it.providerProfileId == editingProfileId }
            .map { SceneModelOverrideEntry(it.sceneId, it.modelId) }
    }

    @JvmStatic
    fun getOverride(sceneId: String): String? = getOverrideEntries().firstOrNull { it.sceneId == sceneId }?.modelId
}
