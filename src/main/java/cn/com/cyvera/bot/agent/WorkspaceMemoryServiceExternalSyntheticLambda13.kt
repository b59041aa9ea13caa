package cn.com.cyvera.bot.agent

import java.time.LocalDate

/**
 * Kind 0 maps a day offset to the date that many days earlier;
 * kind 1 tells whether a daily short-memory file text has any entries for the date.
 */
class WorkspaceMemoryServiceExternalSyntheticLambda13 private constructor(
    private val kind: Int,
    private val date: LocalDate
) : (Any?) -> Any? {

    /**
     * The service argument is ignored.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(service: WorkspaceMemoryService, date: LocalDate) : this(1, date)

    constructor(date: LocalDate) : this(0, date)

    /**
     * A null or mistyped argument makes the cast throw.
     */
    override fun invoke(value: Any?): Any? {
        return when (kind) {
            // For example, an offset of 3 gives the date three days earlier.
            0 -> date.minusDays((value as Int).toLong())
            else -> {
                val text = (value as String)
                !WorkspaceMemoryService.parseDailyShortMemoryEntries(date, text).isEmpty()
            }
        }
    }
}
