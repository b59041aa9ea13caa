package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Request for next-edit suggestions (NES) in a session.
 */
@Serializable
data class SuggestNesRequest(
    override val sessionId: SessionId,
    override val _meta: JsonElement? = null,
) : AcpRequest, AcpWithSessionId
