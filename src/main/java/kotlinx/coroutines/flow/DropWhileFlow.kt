package kotlinx.coroutines.flow

import cn.com.cyvera.bot.agent.runtime.DropWhileCollector
import kotlin.jvm.internal.Ref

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
                flow.collect(DropWhileCollector(matched, collector, predicate, 0))
            }
            1 -> {
                // Stops the upstream collect at the first value the predicate rejects (the public
                // takeWhile, which aborts the upstream as the copied body did).
                flow.takeWhile { predicate(it) as Boolean }.collect(collector)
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
