package cn.com.cyvera.bot.manager

import android.content.Context
import cn.com.cyvera.baselib.privileged.PrivilegedCapabilityManager

// Moved from com/agentclientprotocol/agent/AgentSetHandlersBlock.kt; the main channel's requestRootAccess runs it.
suspend fun requestRootAccess(activity: Context): Map<String, Any>? {
    val controller = PrivilegedCapabilityManager.get(activity).root
    return controller.requestAccess().toMap()
}
