package cn.com.cyvera.bot.webchat

import android.content.Context
import cn.com.cyvera.bot.agent.runtime.AgentRuntimeManager
import okio.internal.DefaultSocket

public /* synthetic */ class AgentRunServiceExternalSyntheticLambda0(
    private val socket: DefaultSocket,
    private val classId: Int,
) : () -> Any? {
    override fun invoke(): Any? =
        when (classId) {
            0 -> ConversationDomainService((socket.socket as Context).applicationContext)
            else -> {
                // socket.socket must be a Context, or this cast throws ClassCastException.
                val socket1 = socket.socket as Context
                WebAgentRunBridge(
                    socket1.applicationContext,
                    AgentRuntimeManager.getInstance(socket1),
                )
            }
        }
}
