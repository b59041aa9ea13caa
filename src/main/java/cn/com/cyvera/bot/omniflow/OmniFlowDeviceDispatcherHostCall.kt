/*
 * Dispatches named host calls from a Python runtime. Device calls (installed apps, observe, act,
 * model turns, JSON completion, step recording) go to the dispatcher, and run-log calls read and
 * write InternalRunLogStore. A run is opened by begin_run, which registers a writer in the
 * dispatcher's externalRunWriters map under the run id. It is closed by finish_run, which removes
 * that writer and then marks the run finished. schedule_operation launches tools/call operations
 * on the runtime's coroutine scope and returns at once, while unknown names and request_input
 * throw instead of returning.
 */
package cn.com.cyvera.bot.omniflow

import android.content.Context

import cn.com.cyvera.baselib.runlog.InternalRunLogStore
import cn.com.cyvera.baselib.runlog.RunLogWriter
import cn.com.cyvera.bot.runlog.MapExtensionsKt.firstNonBlank as firstText
import cn.com.cyvera.bot.runlog.MapExtensionsKt.mapArg as mapValue

import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Routes host calls coming from the Python runtime to the device dispatcher
 * and to the internal run log store.
 */
internal class OmniFlowDeviceDispatcherHostCall(private val dispatcher: OmniFlowDeviceDispatcher) {

    /**
     * A getter, not a stored field, so the context is read from the dispatcher on every access.
     */
    private val appContext: Context get() = dispatcher.appContext

    /**
     * Returns whatever the matched branch yields. Missing ids or payloads throw
     * IllegalArgumentException with a short code string, and error() throws IllegalStateException.
     */
    suspend fun call(
        name: String,
        payload: Map<String, Any?>,
    ): Any? {
        return when (name) {
            "installed_apps" -> dispatcher.installedApps()
            "observe" -> dispatcher.observe(payload)
            "act" -> dispatcher.act(payload)
            "schedule_operation" -> {
                val operation = firstText(payload["operation"])
                val operationPayload = mapValue(payload["payload"])
                // Read before launching, so the coroutine gets the hostCall value current at
                // scheduling time.
                val hostCall = dispatcher.hostCall
                // Only tool calls may run in the background.
                if (operation == "tools/call") {
                    // The result of runOperation is not awaited or returned, so the caller only
                    // learns the operation was accepted, not how it ended.
                    OmniFlowPythonRuntime.runtimeScope.launch {
                        OmniFlowPythonRuntime.runOperation(appContext, operation, operationPayload, hostCall)
                    }
                    mapOf("accepted" to true)
                } else {
                    throw IllegalArgumentException("background_operation_not_allowed:$operation")
                }
            }
            "model_turn" -> dispatcher.modelTurn(payload)
            "complete_json" -> dispatcher.completeJson(payload)
            "request_input" -> error("request_input_must_be_deferred")
            "record_step" -> dispatcher.recordStep(payload)
            "begin_run" -> {
                val runId = firstText(payload["run_id"])
                // The check uses isEmpty, so only an empty id is rejected here.
                if (runId.isEmpty()) {
                    throw IllegalArgumentException("run_id_required")
                } else {
                    // A blank source becomes "mcp", and goal is passed as a second candidate for
                    // description. started_at_ms accepts any Number and truncates it with toLong,
                    // so 1.5 becomes 1; otherwise the current time is used.
                    InternalRunLogStore.beginRun(
                        context = appContext,
                        runId = runId,
                        goal = firstText(payload["goal"]),
                        source = firstText(payload["source"]).ifBlank { "mcp" },
                        toolName = firstText(payload["tool_name"]),
                        description = firstText(payload["description"], payload["goal"]),
                        createdAtMs = (payload["started_at_ms"] as? Number)?.toLong() ?: System.currentTimeMillis(),
                    )
                    // Each step is appended to the store under this runId. A second begin_run with
                    // the same id replaces the earlier writer.
                    dispatcher.externalRunWriters[runId] = RunLogWriter { step ->
                        InternalRunLogStore.appendStep(dispatcher.appContext, runId, step)
                    }
                    mapOf("started" to true, "run_id" to runId)
                }
            }
            "list_run_logs" -> {
                // Holds the InternalRunLogStore monitor for the whole scan, filter and page build,
                // so code synchronizing on the same object cannot interleave.
                synchronized(InternalRunLogStore) {
                    // The limit is clamped to 1..200, so 500 becomes 200 and 0 becomes 1. A
                    // negative offset becomes 0.
                    val limit = intValue(50, payload["limit"]).coerceIn(1, 200)
                    val offset = intValue(0, payload["offset"]).coerceAtLeast(0)
                    val sourceFilter = firstText(payload["source"])
                    val statusFilter = firstText(payload["status"])
                    val modelFilter = firstText(payload["model"])
                    val query = firstText(payload["query"])
                    // Only .json files are read, case-insensitively. A null listFiles result
                    // becomes an empty list, and files that read as null are dropped. Runs are
                    // ordered newest first by finish time, or by creation time if unfinished.
                    val allRuns = InternalRunLogStore.storageDir(appContext)
                        .listFiles { file -> file.extension.equals("json", ignoreCase = true) }
                        .orEmpty()
                        .mapNotNull(InternalRunLogStore::readRunFileLocked)
                        .sortedByDescending { it.finishedAtMs ?: it.createdAtMs }
                    // Built from all runs, not the filtered ones. Duplicates differing only in
                    // case keep their first spelling, and the list is sorted ignoring case.
                    val availableModels = allRuns
                        .flatMap { record ->
                            InternalRunLogStore.usageValues("resolved_model", record.steps)
                        }
                        .distinctBy { model -> model.lowercase(Locale.US) }
                        .sortedBy { model -> model.lowercase(Locale.US) }
                    // An empty or "all" model filter passes every run. Otherwise a run passes if
                    // any resolved_model value equals the trimmed filter ignoring case.
                    val filtered = allRuns.filter { record ->
                        InternalRunLogStore.matchesSourceFilter(record, sourceFilter) &&
                            InternalRunLogStore.matchesStatusFilter(record, statusFilter) &&
                            (
                                modelFilter.trim().isEmpty() ||
                                    modelFilter.trim() == "all" ||
                                    InternalRunLogStore.usageValues("resolved_model", record.steps)
                                        .any { record ->
                                            record.equals(modelFilter.trim(), ignoreCase = true)
                                        }
                                ) &&
                            InternalRunLogStore.matchesQuery(record, query)
                    }
                    // With 120 matches, offset 100 and limit 50, the page holds 20, next_offset is
                    // 120 and has_more is false.
                    val page = filtered.drop(offset).take(limit)
                    // linkedMapOf keeps the keys in this order for the response.
                    linkedMapOf(
                        "success" to true,
                        "count" to page.size,
                        "total_count" to filtered.size,
                        "limit" to limit,
                        "offset" to offset,
                        "next_offset" to offset + page.size,
                        "has_more" to (offset + page.size < filtered.size),
                        "available_models" to availableModels,
                        "runs" to page.map(InternalRunLogStore::summaryMap),
                    ).filterValues { it != null }
                }
            }
            "get_run_log" -> {
                val runId = firstText(payload["run_id"])
                if (runId.isEmpty()) {
                    throw IllegalArgumentException("run_id_required")
                } else {
                    InternalRunLogStore.timelinePayload(appContext, runId)
                }
            }
            "update_run_log_diagnostics" -> {
                val runId = firstText(payload["run_id"])
                if (runId.isEmpty()) {
                    throw IllegalArgumentException("run_id_required")
                } else {
                    val diagnostics = mapValue(payload["diagnostics"])
                    // An empty diagnostics map is rejected rather than written.
                    if (diagnostics.isEmpty()) {
                        throw IllegalArgumentException("run_log_diagnostics_required")
                    } else {
                        InternalRunLogStore.updateDiagnostics(appContext, runId, diagnostics)
                        mapOf("updated" to true)
                    }
                }
            }
            "get_state" -> {
                val stateId = firstText(payload["state_id"])
                if (stateId.isEmpty()) {
                    throw IllegalArgumentException("state_id_required")
                } else {
                    val state = InternalRunLogStore.statePayload(appContext, stateId)
                    // An empty state payload is treated as not found.
                    if (state.isEmpty()) {
                        throw IllegalArgumentException("state_not_found:$stateId")
                    } else {
                        asHostMap(InternalRunLogStore.stateOf(state), true)
                    }
                }
            }
            "finish_run" -> {
                val runId = firstText(payload["run_id"])
                if (runId.isEmpty()) {
                    throw IllegalArgumentException("run_id_required")
                } else {
                    // The writer is removed before finishRun runs, so it is gone even if finishRun
                    // throws.
                    dispatcher.externalRunWriters.remove(runId)
                    InternalRunLogStore.finishRun(
                        context = appContext,
                        runId = runId,
                        success = payload["success"] == true,
                        doneReason = firstText(payload["done_reason"])
                            .ifBlank { if (payload["success"] == true) "finished" else "error" },
                        errorMessage = firstText(payload["error_message"]).takeIf { it.isNotEmpty() },
                        finishedAtMs = (payload["finished_at_ms"] as? Number)?.toLong() ?: System.currentTimeMillis(),
                        finalStateId = firstText(payload["final_state_id"]).takeIf { it.isNotEmpty() },
                    )
                    mapOf("finished" to true, "run_id" to runId)
                }
            }
            else -> error("unsupported_host_call:$name")
        }
    }
}
