/*
 * Tool call with arguments; construction throws unless tool already equals its canonical name.
 */
package cn.com.cyvera.baselib.runlog

data class Action(
    val tool: String,
    val args: Map<String, @JvmSuppressWildcards Any?>
) {
    init {
        require(OobActionSchema.canonicalToolName(tool) == tool) { "canonical_action_tool_invalid:$tool" }
    }
}
