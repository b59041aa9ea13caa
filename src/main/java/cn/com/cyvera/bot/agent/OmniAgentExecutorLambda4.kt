/*
 * Maps one value to another according to an id fixed at construction, for small predicates and
 * transformations over memory notes, skill files, JSON settings and subagent results. Each branch
 * casts its argument to the type it expects, so passing the wrong type throws ClassCastException.
 */
package cn.com.cyvera.bot.agent

import java.io.File

import kotlinx.serialization.json.JsonBuilder

internal class OmniAgentExecutorLambda4(private val `$classId`: Int) : Function1<Any?, Any?> {
    constructor(
        workspaceMemoryService: WorkspaceMemoryService,
        mapping: Int
    ) : this(mapping)

    override fun invoke(value: Any?): Any? {
        when (this.`$classId`) {
            0 -> {
                // Sets a kotlinx.serialization Json builder to accept unknown keys and lenient
                // input, to write default values, to omit nulls and to pretty-print, and then
                // returns Unit.
                val value: JsonBuilder = value as JsonBuilder
                value.ignoreUnknownKeys = true
                value.isLenient = true
                value.encodeDefaults = true
                value.explicitNulls = false
                value.prettyPrint = true
                return Unit
            }
            12 -> {
                val file: File = value as File
                // The date is parsed from the file name without its extension.
                return WorkspaceMemoryService.parseLocalDateFromFileName(file.nameWithoutExtension)
            }
            17 -> return (value as String).startsWith("#")
            8 -> return (value as String).length > 0
            14 -> return "- " + (value as String)
            15, 20 -> return (value as String).trim()
            10 -> return (value as Int) + 1
            // Formats a byte as two lowercase hex digits, for example 10 as "0a" and -1 as "ff".
            2, 13 -> return "%02x".format(value as Byte)
            7 -> return "- " + (value as String)
            3 -> return (value as File).name != ".git"
            19 -> return (value as String).length > 0
            16 -> return (value as String).length > 0
            4 -> {
                val it: File = value as File
                // Matches only regular files named exactly SKILL.md; a directory with that name is
                // rejected.
                return it.isFile && it.name == "SKILL.md"
            }
            11 -> {
                val it: File = value as File
                return it.isFile && it.name.endsWith(".md")
            }
            21 -> return (value as String).startsWith("- ")
            5 -> return (value as SkillIndexEntry).rootPath
            6 -> {
                val it: SubagentDispatcher.SubagentRunResult = value as SubagentDispatcher.SubagentRunResult
                return "${it.taskId} (${it.status})"
            }
            18 -> {
                val line: String = value as String
                // A line beginning with "- " loses that prefix and its surrounding spaces before
                // decorators are stripped, so "-  note " is passed on as "note"; other lines are
                // passed on unchanged.
                return WorkspaceMemoryService.stripQuickLogDecorators(
                    if (line.startsWith("- ")) line.removePrefix("- ").trim() else line
                )
            }
            9 -> {
                val normalized: String = value as String
                // The chunk is placed under MEMORY.md with no section title, and its id comes from
                // that path plus the text, so the same text always gives the same id.
                val chunk: MemoryChunk = MemoryChunk(
                    id = WorkspaceMemoryService.stableChunkId(
                        ".omnibot/memory/MEMORY.md",
                        null,
                        normalized
                    ),
                    sourcePath = ".omnibot/memory/MEMORY.md",
                    sectionTitle = null,
                    text = normalized,
                    rawText = normalized.makeSlug()
                )
                return chunk
            }
            1 -> return LegacyAssistantText.payloadText(value)
            // Removes a leading "- " and trims, so "-  buy milk " becomes "buy milk"; a line
            // without the prefix is only trimmed.
            22 -> return (value as String).removePrefix("- ").trim()
        }
        // Any id not handled above is formatted like ids 2 and 13, which throws ClassCastException
        // unless the value is a Byte.
        return "%02x".format(value as Byte)
    }
}
