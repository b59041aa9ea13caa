/*
 * Decodable catalog of runtime plugin descriptors, tagged with a schema version.
 */
package cn.com.cyvera.bot.plugin.runtime

import cn.com.cyvera.bot.plugin.OmniPluginDescriptor
import kotlinx.serialization.Serializable

/**
 * The defaults let absent fields decode as version 0 with no plugins.
 */
@Serializable
data class RuntimeBundleCatalogWire(
    val schemaVersion: Int = 0,
    val plugins: List<OmniPluginDescriptor> = emptyList()
)
