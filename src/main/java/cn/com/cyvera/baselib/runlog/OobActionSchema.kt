package cn.com.cyvera.baselib.runlog

/** The screen actions a run records and repeats (AndroidGuiEnvironment.act performs them). */
object OobActionSchema {
    val toolNames = setOf("tap", "long_press", "swipe", "input_text", "back", "home", "wait")

    /** The tool's canonical name (trimmed, lower case), or null when it names no screen action. */
    fun canonicalToolName(tool: String): String? = tool.trim().lowercase().takeIf { it in toolNames }
}
