package cn.com.cyvera.bot.plugin.official.agentweb

import android.content.Context
import cn.com.cyvera.bot.plugin.OmniPlugin
import cn.com.cyvera.bot.plugin.OmniPluginContribution
import cn.com.cyvera.bot.plugin.OmniPluginDescriptor
import cn.com.cyvera.bot.plugin.OmniPluginProvider
import cn.com.cyvera.bot.terminal.EmbeddedTerminalRuntime
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Agent web: runs an agent's web UI (Kimi Code Web, OpenCode Web) in the embedded terminal. Its
 * actions "<service>.open" start the service's command (unless it runs already) and wait for the
 * address it prints; "<service>.stop" ends it. Each answers {code (AgentWebResultCode), service,
 * url, message}.
 */
class AgentWebPluginProvider(private val context: Context) : OmniPluginProvider {
    override val descriptor = OmniPluginDescriptor(
        id = PLUGIN_ID,
        name = "Agent Web",
        description = "Kimi Code Web and OpenCode Web, run in the embedded terminal",
    )

    override fun create(): OmniPlugin = object : OmniPlugin {
        override fun contribute(): OmniPluginContribution {
            val services = AgentWebService.getEntries().map { it as AgentWebService }
            val handler = object : OmniPluginContribution.ActionHandler {
                override val actionIds = services.flatMap { listOf("${it.id}.open", "${it.id}.stop") }.toSet()

                override suspend fun execute(actionId: String, arguments: JsonObject): JsonObject {
                    val service = services.first { actionId.startsWith("${it.id}.") }
                    return if (actionId.endsWith(".open")) open(service) else stop(service)
                }
            }
            return OmniPluginContribution(
                actionDefinitions = services.flatMap {
                    listOf(
                        OmniPluginContribution.ActionDefinition("${it.id}.open", "Open ${it.displayName}"),
                        OmniPluginContribution.ActionDefinition("${it.id}.stop", "Stop ${it.displayName}"),
                    )
                },
                actionHandlers = listOf(handler),
            )
        }
    }

    private suspend fun open(service: AgentWebService): JsonObject {
        running[service.id]?.takeIf { it.process.isAlive }?.let { return result(AgentWebResultCode.RUNNING, service, it.url) }
        val check = EmbeddedTerminalRuntime.execute(context, "command -v ${service.commandName}", null, 30)
        if (!check.success) return result(AgentWebResultCode.RUNTIME_MISSING, service, message = check.errorMessage ?: "${service.commandName} is not installed")
        val process = runCatching {
            EmbeddedTerminalRuntime.startServiceProcess(context, service.sessionId, service.command, null, emptyMap())
        }.getOrElse { return result(AgentWebResultCode.START_FAILED, service, message = it.message) }
        val transcript = StringBuffer()
        thread(isDaemon = true, name = service.sessionId) {
            runCatching { process.inputStream.bufferedReader().forEachLine { transcript.append(it).append('\n') } }
        }
        val url = withTimeoutOrNull(service.readinessTimeoutMs) {
            withContext(Dispatchers.IO) {
                var found: String? = null
                while (found == null && process.isAlive) {
                    found = AgentWebTranscriptParser.findUrl(transcript.toString())
                    if (found == null) delay(100)
                }
                found ?: AgentWebTranscriptParser.findUrl(transcript.toString())
            }
        }
        if (url == null) {
            val snapshot = AgentWebRuntimeSnapshot(process.isAlive, transcript.toString())
            process.destroy()
            val code = if (snapshot.running) AgentWebResultCode.URL_TIMEOUT else AgentWebResultCode.START_FAILED
            return result(code, service, message = snapshot.transcript.trim().takeLast(500))
        }
        running[service.id] = Running(process, url)
        return result(AgentWebResultCode.OPENED, service, url)
    }

    private fun stop(service: AgentWebService): JsonObject {
        val current = running.remove(service.id)?.takeIf { it.process.isAlive }
            ?: return result(AgentWebResultCode.NOT_RUNNING, service)
        current.process.destroy()
        return result(AgentWebResultCode.STOPPED, service)
    }

    private fun result(code: AgentWebResultCode, service: AgentWebService, url: String? = null, message: String? = null) = buildJsonObject {
        put("code", code.name)
        put("service", service.id)
        put("url", url)
        put("message", message)
    }

    private class Running(val process: Process, val url: String)

    companion object {
        const val PLUGIN_ID = "com.cyvera.agent-web"

        private val running = ConcurrentHashMap<String, Running>()
    }
}
