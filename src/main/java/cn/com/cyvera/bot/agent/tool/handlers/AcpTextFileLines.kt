package cn.com.cyvera.bot.agent.tool.handlers

/**
 * The lines an ACP readTextFile request selects: [line] is the 1-based first line (the first line
 * when absent) and [limit] the most lines kept (all the rest when absent); they are joined by '\n'.
 */
internal fun selectAcpTextFileLines(lines: Sequence<String>, line: UInt?, limit: UInt?): String {
    val skipped = lines.drop(((line ?: 1u).coerceAtLeast(1u) - 1u).toInt())
    return (if (limit == null) skipped else skipped.take(limit.toInt())).joinToString("\n")
}
