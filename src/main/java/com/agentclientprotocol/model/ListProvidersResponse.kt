/*
 * Reply holding the provider list; providers has no default, so kotlinx decoding rejects input
 * without it.
 */
package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
public data class ListProvidersResponse(
    val providers: List<ProviderInfo>,
    override val _meta: JsonElement? = null,
) : AcpResponse
