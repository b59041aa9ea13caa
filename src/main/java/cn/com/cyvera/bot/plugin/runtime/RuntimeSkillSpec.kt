package cn.com.cyvera.bot.plugin.runtime

import kotlinx.serialization.Serializable

/** The runtime a bundle installs: its id and the folder of the app's assets it is packaged in. */
@Serializable
data class RuntimeSkillSpec(
    val id: String,
    val packagedAssetPath: String,
)
