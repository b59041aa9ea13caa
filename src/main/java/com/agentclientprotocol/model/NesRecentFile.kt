package com.agentclientprotocol.model

import kotlinx.serialization.Serializable

/**
 * A recently viewed or edited file for NES context.
 */
@Serializable
data class NesRecentFile(
    val uri: String,
    val languageId: String,
    val text: String,
)
