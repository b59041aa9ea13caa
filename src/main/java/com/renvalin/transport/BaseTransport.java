package com.renvalin.transport;

import com.renvalin.rpc.JsonRpcKt$$ExternalSyntheticLambda2;
import com.renvalin.rpc.JsonRpcMessage;
import com.rk.libcommons.ShellArgv$$ExternalSyntheticLambda0;

import kotlinx.atomicfu.AtomicFU;
import kotlinx.atomicfu.AtomicRef;
import kotlinx.coroutines.flow.StateFlowImpl;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * Base transport.
 * Holds the transport state and the registered message, error and close handlers.
 */
public abstract class BaseTransport implements AutoCloseable {
    /**
     * The state starts at CREATED. Only the state flow and the handler references are held here,
     * and subclasses supply sending and starting.
     */
    public final StateFlowImpl _state = StateFlowKt.MutableStateFlow(Transport$State.CREATED);

    /**
     * Each handler reference is atomic, so it can be read and replaced from different threads
     * without a lock.
     */
    public final AtomicRef messageHandlers = AtomicFU.atomic(new ShellArgv$$ExternalSyntheticLambda0(17));

    public final AtomicRef errorHandlers = AtomicFU.atomic(new ShellArgv$$ExternalSyntheticLambda0(18));

    public final AtomicRef closeHandlers = AtomicFU.atomic(new JsonRpcKt$$ExternalSyntheticLambda2(8));

    public abstract void send(JsonRpcMessage message);

    public abstract void start();
}
