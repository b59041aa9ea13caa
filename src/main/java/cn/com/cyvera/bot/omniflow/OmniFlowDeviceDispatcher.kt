package cn.com.cyvera.bot.omniflow

import android.content.Context
import cn.com.cyvera.androidgui.AndroidGuiEnvironment
import cn.com.cyvera.assists.controller.http.HttpController
import cn.com.cyvera.baselib.llm.ChatCompletionMessage
import cn.com.cyvera.baselib.llm.ChatCompletionRequest
import cn.com.cyvera.baselib.runlog.RunLogStepRecord
import cn.com.cyvera.baselib.runlog.RunLogWriter
import cn.com.cyvera.baselib.runlog.State
import cn.com.cyvera.bot.manager.InstalledApplicationsComparator
import cn.com.cyvera.bot.runlog.MapExtensionsKt
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Answers the device side of OmniFlow's host calls: the installed apps, the model calls of a run,
 * and the steps written to the run logs of runs begun by the runtime (externalRunWriters).
 */
class OmniFlowDeviceDispatcher(val appContext: Context) {
    internal val hostCall = OmniFlowDeviceDispatcherHostCall(this)

    /** The run log writers of the runs the runtime began (begin_run), by run id. */
    val externalRunWriters: MutableMap<String, RunLogWriter> = ConcurrentHashMap()

    /** The launchable apps by label: [{package_name, app_name}]. */
    suspend fun installedApps(): List<Map<String, Any?>> = withContext(Dispatchers.IO) {
        val pm = appContext.packageManager
        pm.getInstalledApplications(0)
            .filter { pm.getLaunchIntentForPackage(it.packageName) != null }
            .sortedWith(InstalledApplicationsComparator(pm))
            .map { mapOf("package_name" to it.packageName, "app_name" to pm.getApplicationLabel(it).toString()) }
    }

    /** The screen now, through the accessibility service: {state_id, xml, package_name, activity_name, display_width, display_height}. */
    suspend fun observe(payload: Map<String, Any?>): Map<String, Any?> {
        val observation = AndroidGuiEnvironment(appContext).observeTransient()
        return linkedMapOf(
            "state_id" to observation.stateId,
            "xml" to observation.xml,
            "package_name" to observation.packageName,
            "activity_name" to observation.activityName,
            "display_width" to observation.displayWidth,
            "display_height" to observation.displayHeight,
        )
    }

    /** One screen action {tool, arguments} (AndroidGuiEnvironment.act's) → {success, message, diagnostics}; fails without the service. */
    suspend fun act(payload: Map<String, Any?>): Map<String, Any?> {
        val result = AndroidGuiEnvironment(appContext).act(MapExtensionsKt.firstNonBlank(payload["tool"]), MapExtensionsKt.mapArg(payload["arguments"]))
        check(result.message != AndroidGuiEnvironment.SERVICE_UNAVAILABLE) { result.message }
        return linkedMapOf("success" to result.success, "message" to result.message, "diagnostics" to result.diagnostics)
    }

    /** One model turn {model (a model or scene id), messages} → {content, reasoning, finish_reason, route}. */
    suspend fun modelTurn(payload: Map<String, Any?>): Map<String, Any?> {
        val model = MapExtensionsKt.firstNonBlank(payload["model"]).ifEmpty { VLM_SCENE }
        val messages = (payload["messages"] as? List<*>).orEmpty().map { item ->
            val message = MapExtensionsKt.mapArg(item)
            ChatCompletionMessage(role = message["role"]?.toString() ?: "user", content = Json.parseToJsonElement(gson.toJson(message["content"])))
        }
        require(messages.isNotEmpty()) { "messages_required" }
        val response = HttpController.postSceneChatCompletion(ChatCompletionRequest(model = model, messages = messages))
        check(response.success) { response.message ?: "model_turn_failed:${response.code}" }
        return linkedMapOf(
            "content" to response.content,
            "reasoning" to response.reasoning,
            "finish_reason" to response.finishReason,
            "route" to response.route,
        )
    }

    /** A prompt whose answer is a JSON object {model, prompt} → that object. */
    suspend fun completeJson(payload: Map<String, Any?>): Map<String, Any?> {
        val prompt = MapExtensionsKt.firstNonBlank(payload["prompt"])
        require(prompt.isNotEmpty()) { "prompt_required" }
        val answer = HttpController.postLLMRequest(MapExtensionsKt.firstNonBlank(payload["model"]).ifEmpty { VLM_SCENE }, prompt)
        val start = answer.indexOf('{')
        val end = answer.lastIndexOf('}')
        check(start in 0 until end) { "complete_json_no_object" }
        return MapExtensionsKt.mapArg(gson.fromJson(answer.substring(start, end + 1), Map::class.java))
    }

    /** record_step {run_id, step, states}: adds the step to the run begun with begin_run. */
    suspend fun recordStep(payload: Map<String, Any?>): Map<String, Any?> = withContext(Dispatchers.IO) {
        val runId = MapExtensionsKt.firstNonBlank(payload["run_id"])
        require(runId.isNotEmpty()) { "run_id_required" }
        val writer = externalRunWriters[runId] ?: throw IllegalStateException("run_not_started:$runId")
        val states = (payload["states"] as? List<*>).orEmpty()
        writer.write(RunLogStepRecord(LinkedHashMap(MapExtensionsKt.mapArg(payload["step"])), states))
        mapOf("recorded" to true, "run_id" to runId)
    }

    private companion object {
        const val VLM_SCENE = "scene.vlm.operation.primary"
        val gson = Gson()
    }
}

/** The value as an Int (a number or numeric text); fallback otherwise. */
internal fun intValue(fallback: Int, value: Any?): Int = when (value) {
    is Number -> value.toInt()
    else -> value?.toString()?.trim()?.toDoubleOrNull()?.toInt() ?: fallback
}

/** A value in the form host calls answer: a state as its map (with its XML when includeXml), a map with string keys. */
internal fun asHostMap(value: Any?, includeXml: Boolean): Map<String, Any?> = when (value) {
    is State -> if (includeXml) value.toMap() else value.toMap() - "xml"
    else -> MapExtensionsKt.mapArg(value)
}
