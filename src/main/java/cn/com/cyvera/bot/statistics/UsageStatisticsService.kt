/*
 * Builds the statistics maps for conversation activity and weekly token usage. conversationSummary
 * turns an inclusive end into the next local midnight, reads activity up to that point and
 * summarises it twice: once for all rows and once without rows flagged isNa. tokenSummary checks
 * that the week starts are contiguous, reads token buckets for the span they cover and totals
 * tokens per week and per normalised model name. The activity reader, the token reader and the
 * time zone are all constructor functions, so other sources or a fixed zone can be supplied.
 */
package cn.com.cyvera.bot.statistics

import cn.com.cyvera.baselib.database.DatabaseHelper
import cn.com.cyvera.baselib.database.TokenUsageBucket
import cn.com.cyvera.bot.webchat.ConversationDomainService
import cn.com.cyvera.bot.statistics.UsageStatisticsServiceKt.conversationActivitySummary
import cn.com.cyvera.bot.statistics.UsageStatisticsServiceKt.dartTrim
import cn.com.cyvera.bot.statistics.UsageStatisticsServiceKt.pathSeparator
import cn.com.cyvera.bot.statistics.UsageStatisticsServiceKt.providerSeparator
import cn.com.cyvera.bot.statistics.UsageStatisticsServiceKt.spaces
import cn.com.cyvera.bot.webchat.VisibleConversationActivity
import java.time.Instant
import java.time.ZoneId

/**
 * Both readers take a start and an end in epoch milliseconds and return rows for that span.
 */
internal class UsageStatisticsService(
    conversationDomain: ConversationDomainService,
    private val readActivity:
        suspend (Long, Long) -> List<VisibleConversationActivity> =
        conversationDomain::listConversationActivity,
    private val readTokens:
        suspend (Long, Long) -> List<TokenUsageBucket> =
        DatabaseHelper::getTokenUsageWeeklyBuckets,
    private val timeZone: () -> ZoneId = ZoneId::systemDefault,
) {
    suspend fun conversationSummary(
        startMillis: Long,
        endMillis: Long,
    ): Map<String, Any?> {
        val zone = timeZone()
        // The end day counts in full: an end at 15:30 local time becomes the following local
        // midnight, which serves as an exclusive bound.
        val exclusiveEnd = Instant.ofEpochMilli(endMillis)
            .atZone(zone)
            .toLocalDate()
            .plusDays(1)
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()
        // An inverted range skips the read, but it is still summarised with the caller's original
        // bounds.
        val activity = if (startMillis > endMillis) {
            emptyList()
        } else {
            readActivity(startMillis, exclusiveEnd)
        }
        val communication = conversationActivitySummary(
            activity,
            startMillis,
            endMillis,
            zone,
        )
        val local = when {
            // When no row is flagged isNa, the full summary is reused as the local one instead of
            // being computed again.
            activity.isEmpty() || activity.none(VisibleConversationActivity::isNa) ->
                communication
            else -> conversationActivitySummary(
                activity.filterNot(VisibleConversationActivity::isNa),
                startMillis,
                endMillis,
                zone,
            )
        }
        return communication + mapOf("localSummary" to local)
    }

    suspend fun tokenSummary(
        startMillis: Long,
        weekStarts: List<Long>,
    ): Map<String, Any> {
        // Each week must start exactly index weeks after startMillis; with index 2 that is
        // startMillis + 1,209,600,000. A mismatch throws IllegalArgumentException, and overflow
        // throws ArithmeticException.
        weekStarts.forEachIndexed { index, weekStart ->
            val expected = Math.addExact(startMillis, Math.multiplyExact(index.toLong(), weekMillis))
            require(weekStart == expected) {
                "Chart weeks must follow the supplied elapsed-time start"
            }
        }
        // The end is exclusive: three weeks give startMillis + 1,814,400,000.
        val end = Math.addExact(startMillis, Math.multiplyExact(weekStarts.size.toLong(), weekMillis))
        val tokenWeeks = if (weekStarts.isEmpty()) {
            emptyList()
        } else {
            readTokens(startMillis, end)
        }
        val modelTotals = mutableMapOf<String, Long>()
        val weekly = weekStarts.map { mutableMapOf<String, Long>() }
        val cachedByWeek = LongArray(weekStarts.size)
        var totalCached = 0L
        tokenWeeks.forEach { row ->
            val index = row.weekIndex
            // Buckets whose week index falls outside the supplied weeks are dropped.
            if (index < 0 || index >= weekStarts.size) return@forEach
            // Cached tokens are counted for every in-range row, but only rows with positive token
            // counts are credited to a model.
            cachedByWeek[index] += row.cachedTokens
            totalCached += row.cachedTokens
            if (row.tokens > 0) {
                val model = normalizeStatisticsModelName(row.model)
                weekly[index][model] = (weekly[index][model] ?: 0L) + row.tokens
                modelTotals[model] = (modelTotals[model] ?: 0L) + row.tokens
            }
        }
        return mapOf(
            "weeklyData" to weekStarts.mapIndexed { index, weekStart ->
                mapOf(
                    "weekStartMs" to weekStart,
                    "modelTokens" to weekly[index],
                    "cachedTokens" to cachedByWeek[index],
                )
            },
            "totalCached" to totalCached,
            "modelTotals" to modelTotals,
            "modelOrder" to modelTotals.entries
                .sortedWith(
                    compareByDescending<Map.Entry<String, Long>> { it.value }
                        .thenBy { it.key },
                ).map { it.key },
        )
    }

    // Reduces a model id to its last non-blank provider or path segment,
    // otherwise drops a leading "prefix:" part; blank results become "unknown".
    private fun normalizeStatisticsModelName(model: String): String {
        val trimmed = dartTrim(model)
        if (trimmed.isEmpty()) return "unknown"
        var name = spaces.replace(trimmed, " ")
        val providerParts = providerSeparator.split(name).filter { dartTrim(it).isNotEmpty() }
        if (providerParts.size > 1) {
            name = dartTrim(providerParts.last())
        }
        val pathParts = pathSeparator.split(name).filter { dartTrim(it).isNotEmpty() }
        if (pathParts.size > 1) {
            name = dartTrim(pathParts.last())
        } else {
            val colon = name.indexOf(':')
            // The text after a colon is kept only when the colon is neither the first nor the last
            // character: "ns:model" becomes "model", while ":model" stays as it is.
            if (colon > 0 && colon < name.length - 1) {
                name = dartTrim(name.substring(colon + 1))
            }
        }
        return if (name.isNotEmpty()) name else "unknown"
    }

    private companion object {
        const val dayMillis = 24L * 60L * 60L * 1000L
        const val weekMillis = 7L * dayMillis
    }
}
