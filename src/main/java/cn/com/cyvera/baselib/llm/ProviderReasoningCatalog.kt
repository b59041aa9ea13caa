package cn.com.cyvera.baselib.llm

/**
 * 提供商级 reasoning(思考模式/推理)能力目录。
 */
class ProviderReasoningCatalog {

    /** Reasoning capabilities of a single model on a route. */
    data class Entry(
        val reasoning: Boolean,
        val levels: List<String>,
        val canDisable: Boolean?,
        val supportsAdaptive: Boolean?,
        val wireFormat: String?,
        val effortSupported: Boolean?,
        val contentRequired: Boolean?
    )

    /** A request route (API and endpoint) with its per-model reasoning entries. */
    data class Route(
        val api: String,
        val endpoint: String,
        val sourceType: String?,
        val models: LinkedHashMap<String, Entry>
    )

    /**
     * Plain class, not a data class, so snapshots compare by identity. Route models use
     * LinkedHashMap, which keeps model insertion order.
     */
    class Snapshot(
        val routes: ArrayList<Route>
    )
}
