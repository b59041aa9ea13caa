/*
 * Session-listing request whose four fields all default to null, so decoding an empty JSON object
 * succeeds.
 */
package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
public data class ListSessionsRequest(
    val cwd: String? = null,
    val additionalDirectories: List<String>? = null,
    val cursor: String? = null,
    override val _meta: JsonElement? = null,
) : AcpRequest
