package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Response from the logout method.
 */
@Serializable
public data class LogoutResponse(
    override val _meta: JsonElement? = null,
) : AcpResponse
