package cn.com.cyvera.bot.agent

import com.agentclientprotocol.protocol.JsonRpcException
import java.io.IOException

/** Sorts a failed turn's error for the runtime's events. */
object AgentRuntimeErrorSupport {
    fun failureKind(error: Throwable): String = when {
        error is JsonRpcException && error.code == -32601 -> "unsupported"
        error is JsonRpcException -> "agent_error"
        error is IOException -> "connection"
        else -> "runtime"
    }
}
