package com.renvalin.transport;

import androidx.compose.ui.platform.GlobalSnapshotManager;

import com.renvalin.rpc.JsonRpcMessage;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.channels.BufferedChannel;

public final class TransportFunction1 implements Function1 {
    // Selects which of the merged lambda bodies this instance runs.
    public final int kind;
    public final BufferedChannel channel;

    public TransportFunction1(BufferedChannel channel, int kind) {
        this.kind = kind;
        this.channel = channel;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = kind;
        Unit unit = Unit.INSTANCE;
        BufferedChannel channel = this.channel;
        switch (i) {
            case 0:
                JsonRpcMessage message = (JsonRpcMessage) obj;
                // Throws NullPointerException on a null message before anything is sent.
                message.getClass();
                // This never suspends. If the channel is full or closed, the message is dropped
                // and the result is ignored.
                channel.trySend_JP2dKIU(message);
                return unit;
            case 1:
                // Only the call that flips the shared flag from false to true sends a signal.
                // Calls made while the flag is already set enqueue nothing.
                if (GlobalSnapshotManager.sent.compareAndSet(false, true)) {
                    channel.trySend_JP2dKIU(unit);
                }
                return unit;
            default:
                Throwable error = (Throwable) obj;
                error.getClass();
                // Closes the channel with the error as its cause. Passing false closes it rather
                // than cancelling it.
                channel.closeOrCancelImpl(error, false);
                return unit;
        }
    }
}
