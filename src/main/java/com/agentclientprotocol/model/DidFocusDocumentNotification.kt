package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Notification that a document got the editor's focus (NES).
 */
@Serializable
data class DidFocusDocumentNotification(
    override val sessionId: SessionId,
    override val _meta: JsonElement? = null,
) : AcpWithMeta, AcpWithSessionId
