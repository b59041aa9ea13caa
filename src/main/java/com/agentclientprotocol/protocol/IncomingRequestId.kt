/*
 * Gives a RequestId its own type, kept apart from OutgoingRequestId so the two can't be mixed.
 */
package com.agentclientprotocol.protocol

import com.agentclientprotocol.rpc.RequestId

/**
 * As a data class, two instances are equal when their wrapped ids are equal.
 */
internal data class IncomingRequestId(val id: RequestId)
