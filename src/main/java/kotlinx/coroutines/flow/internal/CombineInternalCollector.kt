package kotlinx.coroutines.flow.internal

import java.util.concurrent.atomic.AtomicInteger

import kotlin.collections.IndexedValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class CombineInternalCollector(
    private val flows: Array<Flow<Any?>>,
    private val arrayFactory: () -> Array<Any?>,
    private val transform: suspend (FlowCollector<Any?>, Array<Any?>) -> Unit,
    private val thisCombineInternal: FlowCollector<Any?>,
) {
    public suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // The library's own sentinel is internal to it; any private object marks the same.
        val PENDING_VALUE = Any()
        val tickerState: Int = flows.size
        // With no flows, no worker is launched and nothing is emitted.
        if (tickerState == 0) return
        val latestValues = arrayOfNulls<kotlin.Any>(tickerState)
        // The sentinel marks flows that have not produced their first value yet.
        latestValues.fill(PENDING_VALUE)

        val resultChannel = Channel<IndexedValue<Any?>>(tickerState)
        // Counts the flows that have not completed yet
        val nonClosed = AtomicInteger(tickerState)
        // Launch combine workers
        for (i in 0 until tickerState) {
            coroutineScope.launch {
                CombineInternalWorker(flows, i, nonClosed, resultChannel, null, null, 0).invoke(this)
            }
        }

        var remainingValues = tickerState
        val canEmitTriggerIndex = ByteArray(tickerState)
        // A fresh tag each round means marks from earlier rounds need no clearing.
        var triggerRound = 0.toByte()
        while (true) {
            ++triggerRound
            // Receive the next value, or stop once every flow has completed
            var PENDING: IndexedValue<Any?>? = resultChannel.receiveCatching().getOrNull()
            if (PENDING == null) break
            do {
                // Update state of received value
                val flowIndex = PENDING!!.index
                val flowStateSnapshot = latestValues[flowIndex]
                latestValues[flowIndex] = PENDING.value
                if (flowStateSnapshot === PENDING_VALUE) remainingValues--


                if (canEmitTriggerIndex[flowIndex] == triggerRound) {
                    // A second value from the same flow in one round ends the batch, so it is
                    // emitted before newer values are merged.
                    break
                } // Else do a cheap marking (sic!)
                // We did not receive any previous signal for this index and continue trying to snapshot more
                canEmitTriggerIndex[flowIndex] = triggerRound
                // Takes values already queued without suspending and merges them into one
                // emission.
                PENDING = resultChannel.tryReceive().getOrNull()
            } while (PENDING != null)
            // Emit only if all flows are ready AND there is no pending signal by the time this value
            if (remainingValues == 0) {
                // Read actual value from each flow
                val flowValues = arrayFactory()

                // Passes a copy, so later rounds do not change the array the transform received.
                transform.invoke(thisCombineInternal, latestValues.copyInto(flowValues))
            }
        }
    }
}
