package com.renvalin.protocol

import com.renvalin.rpc.RequestId

/**
 * Separate type from OutgoingRequestId so the two can't be mixed; equality follows id.
 */
internal data class IncomingRequestId(val id: RequestId)
