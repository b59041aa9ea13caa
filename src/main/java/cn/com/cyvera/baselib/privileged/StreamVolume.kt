package cn.com.cyvera.baselib.privileged

import android.media.AudioManager
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

// Moved from com/agentclientprotocol/agent/AgentSetHandlersBlock.kt; set_volume's undo reads it.
suspend fun streamVolume(manager: AudioManager, streamType: Int): JsonElement? {
    // This is the raw volume index for the given stream type, not a fraction of its maximum.
    return JsonPrimitive(manager.getStreamVolume(streamType))
}
