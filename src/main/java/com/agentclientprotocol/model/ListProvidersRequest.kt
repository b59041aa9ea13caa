/*
 * Parameterless request for the provider list; only the optional _meta JSON can be set.
 */
package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
public data class ListProvidersRequest(
    override val _meta: JsonElement? = null,
) : AcpRequest
