package com.agentclientprotocol.model

import kotlinx.serialization.Serializable

/**
 * A range in a text document expressed as a start and end position.
 */
@Serializable
data class NesRange(
    val start: NesPosition,
    val end: NesPosition,
)
