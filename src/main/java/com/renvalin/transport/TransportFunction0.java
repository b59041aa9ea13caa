package com.renvalin.transport;

import androidx.compose.foundation.gestures.MouseWheelScrollingLogic$MouseWheelScrollDelta;
import androidx.compose.foundation.gestures.TrackpadScrollingLogic$TrackpadScrollDelta;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.channels.BufferedChannel;
import kotlinx.coroutines.channels.ChannelResult;

public final class TransportFunction0 implements Function0 {
    // Selects which of the merged lambda bodies this instance runs.
    public final int kind;
    public final BufferedChannel channel;

    public TransportFunction0(BufferedChannel channel, int kind) {
        this.kind = kind;
        this.channel = channel;
    }

    @Override
    public final Object invoke() {
        int i = kind;
        BufferedChannel channel = this.channel;
        switch (i) {
            case 0:
                // A null cause closes the channel normally, and elements already buffered can
                // still be received.
                channel.close(null);
                return Unit.INSTANCE;
            case 1:
                // Takes one element without suspending, and gives null when the channel is empty
                // or closed.
                return (MouseWheelScrollingLogic$MouseWheelScrollDelta) ChannelResult.getOrNull_impl(channel.tryReceive_PtdJZtk());
            default:
                // Same non-suspending receive, typed for the trackpad delta.
                return (TrackpadScrollingLogic$TrackpadScrollDelta) ChannelResult.getOrNull_impl(channel.tryReceive_PtdJZtk());
        }
    }
}
