package com.agentclientprotocol.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Response to fs/read_text_file: the text of the file (or of the requested lines).
 */
@Serializable
public data class ReadTextFileResponse(
    val content: String,
    override val _meta: JsonElement? = null,
) : AcpResponse
