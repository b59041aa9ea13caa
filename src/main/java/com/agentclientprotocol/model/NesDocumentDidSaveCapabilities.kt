package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Capability object for NES document save notifications.
 *
 * It defines no options besides `_meta`.
 */
@Serializable
data class NesDocumentDidSaveCapabilities(
    override val _meta: JsonElement? = null
) : AcpWithMeta
