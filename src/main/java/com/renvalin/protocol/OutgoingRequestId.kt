package com.renvalin.protocol

import com.renvalin.rpc.RequestId

/**
 * Unique identifier for a Request JSON-RPC message.
 */
@JvmInline
public value class OutgoingRequestId internal constructor(private val id: RequestId)
