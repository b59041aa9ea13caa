package cn.com.cyvera.bot.plugin

import cn.com.cyvera.bot.plugin.runtime.RuntimeSkillSpec
import kotlinx.serialization.Serializable

/**
 * A plugin as catalogs list it. A runtime bundle names the adapter that runs it and the packaged
 * runtime it installs.
 */
@Serializable
data class OmniPluginDescriptor(
    val id: String,
    val name: String = id,
    val description: String = "",
    val version: String = "1",
    val required: Boolean = false,
    val installByDefault: Boolean = false,
    val adapterId: String? = null,
    val runtimeSkill: RuntimeSkillSpec? = null,
)
