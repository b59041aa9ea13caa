package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Logout capabilities supported by the agent.
 */
@Serializable
public data class LogoutCapabilities(
    override val _meta: JsonElement? = null,
) : AcpWithMeta
