/*
 * Base state for a transport: a state flow starting at CREATED, plus atomic slots for the message,
 * error and close callbacks. Each slot starts as a no-op, so it can be called before anyone
 * registers a handler. Subclasses implement send and start.
 */
package com.agentclientprotocol.transport;

import com.agentclientprotocol.rpc.JsonRpcMessage;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * Base transport.
 * Holds the transport state and the registered message, error and close handlers.
 */
public abstract class BaseTransport implements Transport {
    public final MutableStateFlow<Transport.State> _state = StateFlowKt.MutableStateFlow(Transport.State.CREATED);

    /**
     * Holds a single handler; setting it replaces the previous one rather than adding to it.
     */
    public final AtomicReference<Function1<JsonRpcMessage, Unit>> messageHandlers = new AtomicReference<>(message -> Unit.INSTANCE);

    public final AtomicReference<Function1<Throwable, Unit>> errorHandlers = new AtomicReference<>(error -> Unit.INSTANCE);

    public final AtomicReference<Function0<Unit>> closeHandlers = new AtomicReference<>(() -> Unit.INSTANCE);

    public abstract void send(JsonRpcMessage message);

    public abstract void start();
}
