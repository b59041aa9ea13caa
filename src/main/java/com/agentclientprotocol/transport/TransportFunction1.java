package com.agentclientprotocol.transport;

import com.agentclientprotocol.rpc.JsonRpcMessage;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.channels.Channel;

public final class TransportFunction1 implements Function1 {
    // Selects which of the merged lambda bodies this instance runs. Kind 1 was Compose's snapshot
    // signal (left out, README).
    public final int kind;
    public final Channel channel;

    public TransportFunction1(Channel channel, int kind) {
        this.kind = kind;
        this.channel = channel;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = kind;
        Unit unit = Unit.INSTANCE;
        Channel channel = this.channel;
        switch (i) {
            case 0:
                JsonRpcMessage message = (JsonRpcMessage) obj;
                // Throws NullPointerException on a null message before anything is sent.
                message.getClass();
                // This never suspends. If the channel is full or closed, the message is dropped
                // and the result is ignored (trySend's JVM name is not Java's, so its offer form).
                try {
                    channel.offer(message);
                } catch (Throwable ignored) {
                }
                return unit;
            default:
                Throwable error = (Throwable) obj;
                error.getClass();
                // Closes the channel with the error as its cause, rather than cancelling it.
                channel.close(error);
                return unit;
        }
    }
}
