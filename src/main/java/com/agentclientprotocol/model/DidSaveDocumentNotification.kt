package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Notification that the editor saved a document (NES).
 */
@Serializable
data class DidSaveDocumentNotification(
    override val sessionId: SessionId,
    override val _meta: JsonElement? = null,
) : AcpWithMeta, AcpWithSessionId
