package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Notification that the editor closed a document (NES).
 */
@Serializable
data class DidCloseDocumentNotification(
    override val sessionId: SessionId,
    override val _meta: JsonElement? = null,
) : AcpWithMeta, AcpWithSessionId
