/*
 * Runs a suspending transform on one value, then emits the result to the collector.
 */
package kotlinx.coroutines.flow

internal suspend fun <T, R> emitTransformed(collector: FlowCollector<R>, value: T, transform: suspend (T) -> R) {
    collector.emit(transform(value))
}
