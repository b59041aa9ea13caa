package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Notification that the user accepted a next-edit suggestion.
 */
@Serializable
data class AcceptNesNotification(
    override val sessionId: SessionId,
    override val _meta: JsonElement? = null,
) : AcpWithMeta, AcpWithSessionId
