package kotlinx.coroutines.flow

import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.internal.AbortFlowException

/**
 * Flow shared by several operators; [classId] selects dropWhile (0), takeWhile (1) or onEach (other).
 */
class `FlowKt$dropWhile$$inlined$unsafeFlow$1`(
    @JvmField val flow: Flow<Any?>,
    @JvmField val predicate: suspend (Any?) -> Any?,
    @JvmField val classId: Int
) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (classId) {
            0 -> {
                val matched = Ref.BooleanRef()
                // One flag is shared across the whole collection. After the predicate first fails,
                // every later value passes straight through.
                flow.collect(`FlowKt$dropWhile$1$1`(matched, collector, predicate, 0))
            }
            1 -> {
                val safeCollector = object : FlowCollector<Any?> {
                    override suspend fun emit(value: Any?) {
                        if (predicate(value) as Boolean) {
                            collector.emit(value)
                        } else {
                            // Throwing is the only way to stop the upstream collect early. The
                            // owner lets the catch below tell this abort from one raised by
                            // another collector.
                            throw AbortFlowException(this)
                        }
                    }
                }
                try {
                    flow.collect(safeCollector)
                } catch (e: AbortFlowException) {
                    // Only swallow the abort raised by this collector
                    if (e.owner !== safeCollector) {
                        throw e
                    }
                    // Swallowing the abort must not hide a cancellation that arrived meanwhile.
                    coroutineContext.ensureActive()
                }
            }
            else -> {
                // The predicate's result is ignored, and every value is emitted after it runs.
                flow.collect { value ->
                    predicate(value)
                    collector.emit(value)
                }
            }
        }
    }
}
