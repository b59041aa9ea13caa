package cn.com.cyvera.baselib.runlog

import android.content.Context
import com.google.gson.GsonBuilder
import java.io.File
import java.util.UUID

/**
 * The run logs of OmniFlow runs kept on the phone: one JSON file per run (its goal, source, steps,
 * outcome and diagnostics) and one per observed screen state. Every read and write holds this
 * object's lock; the "Locked" readers expect the caller to hold it.
 */
object InternalRunLogStore {
    private val gson = GsonBuilder().serializeNulls().create()

    /** A run as its file holds it; finishedAtMs is null while the run is going on. */
    data class Record(
        val runId: String,
        val goal: String,
        val source: String,
        val toolName: String,
        val description: String,
        val createdAtMs: Long,
        val finishedAtMs: Long?,
        val success: Boolean,
        val doneReason: String?,
        val errorMessage: String?,
        val finalStateId: String?,
        val diagnostics: Map<String, Any?>,
        val steps: List<Map<String, Any?>>,
    ) {
        val status: String get() = if (finishedAtMs == null) "running" else if (success) "success" else "failed"
    }

    fun storageDir(context: Context): File = File(context.filesDir, "omniflow/run_logs").apply { mkdirs() }

    private fun statesDir(context: Context): File = File(context.filesDir, "omniflow/run_states").apply { mkdirs() }

    private fun runFile(context: Context, runId: String): File {
        require(runId.isNotBlank() && !runId.contains('/') && !runId.startsWith(".")) { "run_id_invalid:$runId" }
        return File(storageDir(context), "$runId.json")
    }

    /** Starts the run's log afresh (a run begun again with the same id loses its earlier steps). */
    fun beginRun(
        context: Context,
        runId: String,
        goal: String,
        source: String,
        toolName: String,
        description: String,
        createdAtMs: Long,
    ) = synchronized(this) {
        write(context, Record(runId, goal, source, toolName, description, createdAtMs, null, false, null, null, null, emptyMap(), emptyList()))
    }

    /** Adds a step; its states are saved apart and the step keeps their ids (state_ids). */
    fun appendStep(context: Context, runId: String, step: RunLogStepRecord) = synchronized(this) {
        val record = readRun(context, runId)
        val stateIds = step.states.mapNotNull { state ->
            val map = when (state) {
                is State -> state.toMap()
                is Map<*, *> -> state.entries.associate { it.key.toString() to it.value }
                else -> return@mapNotNull null
            }
            UUID.randomUUID().toString().also { File(statesDir(context), "$it.json").writeText(gson.toJson(map)) }
        }
        val saved = LinkedHashMap(step.step).apply {
            put("index", record.steps.size)
            if (stateIds.isNotEmpty()) put("state_ids", stateIds)
        }
        write(context, record.copy(steps = record.steps + saved))
    }

    fun finishRun(
        context: Context,
        runId: String,
        success: Boolean,
        doneReason: String,
        errorMessage: String?,
        finishedAtMs: Long,
        finalStateId: String?,
    ) = synchronized(this) {
        val record = readRun(context, runId)
        write(context, record.copy(finishedAtMs = finishedAtMs, success = success, doneReason = doneReason, errorMessage = errorMessage, finalStateId = finalStateId))
    }

    /** Merges the diagnostics into the run's, the new values winning. */
    fun updateDiagnostics(context: Context, runId: String, diagnostics: Map<String, Any?>) = synchronized(this) {
        val record = readRun(context, runId)
        write(context, record.copy(diagnostics = record.diagnostics + diagnostics))
    }

    /** The run with its steps, as get_run_log answers it. */
    fun timelinePayload(context: Context, runId: String): Map<String, Any?> = synchronized(this) {
        val record = readRun(context, runId)
        summaryMap(record) + mapOf("diagnostics" to record.diagnostics, "steps" to record.steps)
    }

    /** A saved state by id; empty when there is none. */
    fun statePayload(context: Context, stateId: String): Map<String, Any?> = synchronized(this) {
        if (stateId.contains('/')) return emptyMap()
        val file = File(statesDir(context), "$stateId.json")
        if (!file.isFile) return emptyMap()
        runCatching { gson.fromJson<Map<String, Any?>>(file.readText(), MapTypeToken().type) }.getOrNull().orEmpty()
    }

    /** A saved state (State.toMap's form) as a State; missing fields are empty (sizes 1). */
    fun stateOf(map: Map<String, Any?>): State = State(
        xml = map["xml"]?.toString().orEmpty(),
        screenshotPath = map["screenshotPath"]?.toString().orEmpty(),
        displayWidth = (map["displayWidth"] as? Number)?.toInt() ?: 1,
        displayHeight = (map["displayHeight"] as? Number)?.toInt() ?: 1,
        packageName = map["packageName"]?.toString().orEmpty(),
    )

    /** The run in the file, or null when the file is not a run log. */
    fun readRunFileLocked(file: File): Record? = runCatching {
        val map: Map<String, Any?> = gson.fromJson(file.readText(), MapTypeToken().type)
        fun text(key: String) = map[key]?.toString()
        @Suppress("UNCHECKED_CAST")
        Record(
            runId = text("run_id")!!,
            goal = text("goal").orEmpty(),
            source = text("source").orEmpty(),
            toolName = text("tool_name").orEmpty(),
            description = text("description").orEmpty(),
            createdAtMs = (map["created_at_ms"] as Number).toLong(),
            finishedAtMs = (map["finished_at_ms"] as? Number)?.toLong(),
            success = map["success"] == true,
            doneReason = text("done_reason"),
            errorMessage = text("error_message"),
            finalStateId = text("final_state_id"),
            diagnostics = map["diagnostics"] as? Map<String, Any?> ?: emptyMap(),
            steps = (map["steps"] as? List<Map<String, Any?>>).orEmpty(),
        )
    }.getOrNull()

    /** The non-blank values of key in the steps' usage, e.g. the models a run resolved. */
    fun usageValues(key: String, steps: List<Map<String, Any?>>): List<String> =
        steps.mapNotNull { (it["usage"] as? Map<*, *>)?.get(key)?.toString()?.trim()?.takeIf(String::isNotEmpty) }

    fun matchesSourceFilter(record: Record, filter: String): Boolean =
        filter.isBlank() || filter.trim() == "all" || record.source.equals(filter.trim(), ignoreCase = true)

    /** running, success or failed; blank or "all" matches every run. */
    fun matchesStatusFilter(record: Record, filter: String): Boolean =
        filter.isBlank() || filter.trim() == "all" || record.status == filter.trim().lowercase()

    fun matchesQuery(record: Record, query: String): Boolean {
        val text = query.trim()
        return text.isEmpty() || listOf(record.runId, record.goal, record.description, record.toolName)
            .any { it.contains(text, ignoreCase = true) }
    }

    fun summaryMap(record: Record): Map<String, Any?> = linkedMapOf(
        "run_id" to record.runId,
        "goal" to record.goal,
        "source" to record.source,
        "tool_name" to record.toolName,
        "description" to record.description,
        "status" to record.status,
        "success" to record.success,
        "done_reason" to record.doneReason,
        "error_message" to record.errorMessage,
        "final_state_id" to record.finalStateId,
        "created_at_ms" to record.createdAtMs,
        "finished_at_ms" to record.finishedAtMs,
        "step_count" to record.steps.size,
        "models" to usageValues("resolved_model", record.steps).distinct(),
    )

    private fun readRun(context: Context, runId: String): Record =
        runFile(context, runId).takeIf { it.isFile }?.let(::readRunFileLocked)
            ?: throw IllegalArgumentException("run_log_not_found:$runId")

    private fun write(context: Context, record: Record) {
        val map = linkedMapOf(
            "run_id" to record.runId,
            "goal" to record.goal,
            "source" to record.source,
            "tool_name" to record.toolName,
            "description" to record.description,
            "created_at_ms" to record.createdAtMs,
            "finished_at_ms" to record.finishedAtMs,
            "success" to record.success,
            "done_reason" to record.doneReason,
            "error_message" to record.errorMessage,
            "final_state_id" to record.finalStateId,
            "diagnostics" to record.diagnostics,
            "steps" to record.steps,
        )
        val file = runFile(context, record.runId)
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(gson.toJson(map))
        check(temp.renameTo(file)) { "run_log_write_failed:${record.runId}" }
    }
}
