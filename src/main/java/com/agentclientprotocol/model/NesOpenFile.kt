package com.agentclientprotocol.model

import kotlinx.serialization.Serializable

/**
 * An open file in the editor.
 */
@Serializable
data class NesOpenFile(
    val uri: String,
    val languageId: String,
    val visibleRange: NesRange? = null,
    val lastFocusedMs: ULong? = null,
)
