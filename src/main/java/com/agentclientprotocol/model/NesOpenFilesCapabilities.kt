package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * NES open-file capabilities.
 */
@Serializable
data class NesOpenFilesCapabilities (
    override val _meta: JsonElement? = null
) : AcpWithMeta
