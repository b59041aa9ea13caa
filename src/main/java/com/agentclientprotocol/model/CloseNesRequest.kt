package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

//region [Closes an active NES session]
/**
 * Request to close an active NES session.
 */
@Serializable
public data class CloseNesRequest(
  override val sessionId: SessionId,

  override val _meta: JsonElement? = null,
) : AcpRequest, AcpWithSessionId
//endregion
