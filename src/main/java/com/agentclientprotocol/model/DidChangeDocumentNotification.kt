package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Notification that an open document changed (NES).
 */
@Serializable
data class DidChangeDocumentNotification(
    override val sessionId: SessionId,
    override val _meta: JsonElement? = null,
) : AcpWithMeta, AcpWithSessionId
