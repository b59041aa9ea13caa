/*
 * Converts the held list through the manager's toMap overloads and sends it as a Flutter method
 * result.
 */
package cn.com.cyvera.bot.manager

import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.ModelProviderProfile
import cn.com.cyvera.baselib.llm.ProviderModelOption
import com.mr.flutter.plugin.filepicker.MethodResultWrapper

// Holds either provider model options or provider profiles, depending on the sender used.
internal class FetchProviderModelsCallback(
    private val result: MethodResultWrapper,
    private val models: List<*>,
    private val manager: cn.com.cyvera.bot.manager.AssistsCoreManager
) {
    fun sendModelOptions() {
        // Every element is cast to ProviderModelOption, so a list holding anything else throws
        // ClassCastException before any reply is sent.
        result.success(models.map { manager.toMap(it as ProviderModelOption) })
    }

    fun sendProfiles() {
        result.success(
            mapOf(
                "profiles" to models.map { manager.toMap(it as ModelProviderProfile) },
                "editingProfileId" to ModelProviderConfigStore.getEditingProfileId()
            )
        )
    }
}
