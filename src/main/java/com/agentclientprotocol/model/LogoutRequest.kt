package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Request parameters for the logout method.
 */
@Serializable
public data class LogoutRequest(
    override val _meta: JsonElement? = null,
) : AcpRequest
