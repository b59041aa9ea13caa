package com.agentclientprotocol.common

import com.agentclientprotocol.model.PromptResponse
import com.agentclientprotocol.model.SessionUpdate

/** What a prompt turn yields: its session updates as they stream, then its response. */
sealed class Event {
    data class SessionUpdateEvent(val update: SessionUpdate) : Event()

    data class PromptResponseEvent(val response: PromptResponse) : Event()
}
