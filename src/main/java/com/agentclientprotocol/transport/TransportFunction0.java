package com.agentclientprotocol.transport;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.channels.Channel;

public final class TransportFunction0 implements Function0 {
    // Selects which of the merged lambda bodies this instance runs. Kinds 1 and 2 were Compose's
    // own scroll-delta bodies (left out, README).
    public final int kind;
    public final Channel channel;

    public TransportFunction0(Channel channel, int kind) {
        this.kind = kind;
        this.channel = channel;
    }

    @Override
    public final Object invoke() {
        // A null cause closes the channel normally, and elements already buffered can
        // still be received.
        channel.close(null);
        return Unit.INSTANCE;
    }
}
