package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Capability object for NES document focus notifications.
 *
 * It defines no options besides `_meta`.
 */
@Serializable
data class NesDocumentDidFocusCapabilities(
    override val _meta: JsonElement? = null
) : AcpWithMeta
