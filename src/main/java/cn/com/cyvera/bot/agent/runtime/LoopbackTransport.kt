package cn.com.cyvera.bot.agent.runtime

import com.agentclientprotocol.rpc.JsonRpcMessage
import com.agentclientprotocol.transport.BaseTransport
import com.agentclientprotocol.transport.Transport
import com.agentclientprotocol.transport.fireClose
import com.agentclientprotocol.transport.fireMessage

/** One end of an in-process connection: what it sends, its peer receives; closing one closes both. */
internal class LoopbackTransport : BaseTransport() {
    @Volatile
    var peer: LoopbackTransport? = null

    @Volatile
    var started = false

    override fun start() {
        started = true
        _state.value = Transport.State.STARTED
    }

    override fun send(message: JsonRpcMessage) {
        check(_state.value != Transport.State.CLOSED) { "ACP loopback transport is closed." }
        val receiver = checkNotNull(peer) { "ACP loopback transport has no peer." }
        receiver.fireMessage(message)
    }

    override fun close() {
        if (_state.value == Transport.State.CLOSED) return
        _state.value = Transport.State.CLOSED
        started = false
        fireClose()
        peer?.close()
    }
}
