package cn.com.cyvera.bot.omniflow

import android.content.Context
import cn.com.cyvera.bot.plugin.official.OmniFlowRuntimeProvider
import cn.com.cyvera.bot.runlog.MapExtensionsKt
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * OmniFlow's Python runtime, bound by the OmniVLM Lite bundle. An operation (e.g. tools/call) runs
 * in a runtime process that talks JSON lines on its standard streams: it may send host calls
 * ({"host_call", "id", "payload"}), each answered with {"id", "result"} or {"id", "error"}, and
 * ends with {"result"} or {"error"}.
 */
object OmniFlowPythonRuntime {
    /** Background operations (schedule_operation) run here. */
    val runtimeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    var platform: OmniFlowAppPlatform? = null

    @Volatile
    var runtimeProvider: OmniFlowRuntimeProvider? = null

    private val processes = ConcurrentHashMap.newKeySet<Process>()
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls().create()

    internal suspend fun runOperation(
        context: Context,
        operation: String,
        payload: Map<String, Any?>,
        hostCall: OmniFlowDeviceDispatcherHostCall,
    ): Any? = withContext<Any?>(Dispatchers.IO) {
        val process = (platform ?: throw IllegalStateException("omniflow_runtime_unavailable")).startProcess(context, operation, payload)
        processes += process
        val errors = StringBuffer()
        thread(isDaemon = true, name = "omniflow-stderr") {
            process.errorStream.bufferedReader().forEachLine { if (errors.length < 4096) errors.append(it).append('\n') }
        }
        try {
            val reader = process.inputStream.bufferedReader()
            val writer = process.outputStream.bufferedWriter()
            while (true) {
                ensureActive()
                val line = runInterruptible { reader.readLine() }
                    ?: throw IllegalStateException("omniflow_runtime_exited: ${errors.toString().trim()}")
                if (!line.trimStart().startsWith("{")) continue
                val message = MapExtensionsKt.mapArg(gson.fromJson(line, Map::class.java))
                val name = message["host_call"]?.toString()
                if (name == null) {
                    message["error"]?.let { throw IllegalStateException(it.toString()) }
                    return@withContext message["result"]
                }
                val reply = runCatching { hostCall.call(name, MapExtensionsKt.mapArg(message["payload"])) }.fold(
                    { mapOf("id" to message["id"], "result" to it) },
                    { mapOf("id" to message["id"], "error" to (it.message ?: it.javaClass.simpleName)) },
                )
                writer.write(gson.toJson(reply))
                writer.newLine()
                writer.flush()
            }
        } finally {
            processes -= process
            process.destroy()
        }
    }

    /** Ends every running operation's process. */
    fun stopAll() = processes.forEach(Process::destroy)
}
