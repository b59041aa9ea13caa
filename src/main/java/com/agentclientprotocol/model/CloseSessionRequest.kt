package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

//region [Closes an active session]
/**
 * Request to close an active session.
 */
@Serializable
public data class CloseSessionRequest(
  override val sessionId: SessionId,

  override val _meta: JsonElement? = null,
) : AcpRequest, AcpWithSessionId
//endregion
