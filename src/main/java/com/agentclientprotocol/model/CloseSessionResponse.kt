/*
 * Models the serializable reply to closing a session, carrying only optional `_meta` JSON.
 */
package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Response to closing an active session.
 */
@Serializable
public data class CloseSessionResponse(
  override val _meta: JsonElement? = null,
) : AcpResponse {
  /**
   * Stores the given JsonNull as `_meta` instead of leaving it Kotlin null.
   */
  public constructor(jn: JsonNull) : this(_meta = jn)
}
