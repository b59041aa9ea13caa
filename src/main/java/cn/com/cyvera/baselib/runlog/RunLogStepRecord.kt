/*
 * Pairs one step's insertion-ordered key-value map with its list of states.
 */
package cn.com.cyvera.baselib.runlog

data class RunLogStepRecord(
    val step: LinkedHashMap<String, Any?>,
    val states: List<@JvmSuppressWildcards Any?>
)
