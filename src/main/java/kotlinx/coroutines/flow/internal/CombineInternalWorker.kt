package kotlinx.coroutines.flow.internal

import com.rk.terminal.runtime.EmbeddedRuntimeInstaller

import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.yield

import okhttp3.Request
import okhttp3.Response

internal class CombineInternalWorker(
    private val flows: Array<Flow<Any?>>?,
    private val index: Int,
    private val nonClosed: AtomicInteger?,
    private val resultChannel:
        Channel<kotlin.collections.IndexedValue<Any?>>?,
    private val function: (suspend (Response) -> Any?)?,
    private val ref: Ref.ObjectRef<Request>?,
    private val mode: Int,
) {

    suspend operator fun invoke(r: Any): Any? {
        return when (mode) {
            0 -> {
                try {
                    // Iterate over all elements in flow and send them to resultChannel
                    flows!![index].collect {
                        // Note: the shared `resultChannel` is passed here.
                        // If cancelled/failed, it will throw and the finally error will handle it.
                        resultChannel!!.send(IndexedValue(index, it))
                        // Lets other workers run before this flow produces again, so one fast flow
                        // cannot keep the shared channel to itself.
                        yield()
                    }
                } finally {
                    // Close channel on last completion
                    if (nonClosed!!.decrementAndGet() == 0) {
                        // Only the worker that brings the count to zero closes the channel, so the
                        // collector's receiveCatching returns null only after every flow has
                        // finished.
                        resultChannel!!.close(null)
                    }
                }
                Unit
            }
            // A step of the terminal runtime download, which the installer follows.
            else -> EmbeddedRuntimeInstaller.followRedirect(r as Response, index, ref!!, function!!)
        }
    }
}
