package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Response to closing an NES session.
 *
 * Meta information can be attached to a response under `_meta` key.
 */
@Serializable
public data class CloseNesResponse(
  override val _meta: JsonElement? = null,
) : AcpResponse
