package cn.com.cyvera.bot.agent.tool.handlers

import android.content.Intent
import cn.com.cyvera.baselib.llm.AssistantToolCall
import cn.com.cyvera.bot.agent.AgentCallback
import cn.com.cyvera.bot.agent.AgentRuntimeContextQuery
import cn.com.cyvera.bot.agent.AgentRuntimeContextRepository
import cn.com.cyvera.bot.agent.AgentToolRegistry.RuntimeToolDescriptor
import cn.com.cyvera.bot.agent.DefaultAgentExecutionEnvironment
import cn.com.cyvera.bot.agent.NoOpAgentToolExecutionHandle
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** The device context tools: the exact current time, and the installed apps matching a query. */
class ContextToolHandler : ToolHandler {
    override val toolNames: Set<String> = setOf("context_time_now", "context_apps_query")

    override suspend fun execute(
        toolCall: AssistantToolCall,
        arguments: JsonObject,
        descriptor: RuntimeToolDescriptor,
        environment: DefaultAgentExecutionEnvironment,
        scopedToolCall: AgentCallback,
        toolHandle: NoOpAgentToolExecutionHandle,
    ): Any? = when (toolCall.function.name) {
        "context_time_now" -> {
            val now = ZonedDateTime.now()
            mapOf(
                "success" to true,
                "localTime" to now.toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                "utcTime" to now.withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                "timezone" to now.zone.id,
                "dayOfWeek" to now.dayOfWeek.name,
                "epochMillis" to now.toInstant().toEpochMilli(),
            )
        }
        else -> withContext(Dispatchers.IO) { queryApps(environment, arguments) }
    }

    /** Launchable apps, best match first (exact name or package, name contains, package contains). */
    private fun queryApps(environment: DefaultAgentExecutionEnvironment, arguments: JsonObject): Map<String, Any?> {
        val packageManager = environment.context.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = packageManager.queryIntentActivities(launcher, 0)
            .map { AgentRuntimeContextRepository.AppQueryItem(it.loadLabel(packageManager).toString(), it.activityInfo.packageName) }
            .distinctBy { it.packageName }
        val query = (arguments["query"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val terms = AgentRuntimeContextQuery.QUERY_TERM_SEPARATOR.split(query).map { AgentRuntimeContextQuery.normalize(it) }.filter { it.isNotEmpty() }
        val matches = if (terms.isEmpty()) {
            apps.sortedBy { it.appName }
        } else {
            apps.mapNotNull { app -> terms.mapNotNull { AgentRuntimeContextQuery.matchScore(app, it) }.minOrNull()?.let { app to it } }
                .sortedWith(compareBy({ it.second }, { it.first.appName })).map { it.first }
        }
        val limit = (arguments["limit"] as? JsonPrimitive)?.intOrNull?.coerceAtLeast(1) ?: matches.size
        return mapOf(
            "success" to true,
            "query" to query,
            "count" to matches.size,
            "apps" to matches.take(limit).map { mapOf("appName" to it.appName, "packageName" to it.packageName) },
        )
    }
}
