package com.agentclientprotocol.protocol

import com.agentclientprotocol.rpc.RequestId

/**
 * Unique identifier for a Request JSON-RPC message.
 */
@JvmInline
public value class OutgoingRequestId internal constructor(private val id: RequestId)
