/*
 * Builds the context map returned to the agent after a VLM task run. It starts with fixed fields
 * about the run, adds a registration hint and next-step instruction chosen by success and
 * auto-registration, merges caller extras, and then drops every null entry.
 */
package cn.com.cyvera.bot.agent.tool.handlers

internal fun buildVlmTaskContextPayload(
    requestedRunId: String,
    goal: String,
    runId: String?,
    success: Boolean,
    doneReason: String?,
    finishedContent: String?,
    finalStateId: String?,
    finalState: LinkedHashMap<String, Any?>?,
    stepCount: Int?,
    extras: Map<String, Any?> = emptyMap(),
): LinkedHashMap<String, Any?> {
    // Counts only when the extra is exactly Boolean true; a string "true" or a missing key leaves
    // it false.
    val autoRegistered = extras["auto_registered"] == true
    // The linked map keeps insertion order, and the run id and step count are each published under
    // two keys.
    val payload = linkedMapOf<String, Any?>(
        "context_type" to "vlm_task_result",
        "requested_run_id" to requestedRunId,
        "run_id" to runId,
        "run_log_id" to runId,
        "goal" to goal,
        "success" to success,
        "status" to if (success) "succeeded" else "failed",
        "done_reason" to doneReason,
        "content" to finishedContent,
        "finished_content" to finishedContent,
        "final_state_id" to finalStateId,
        "final_state" to finalState,
        "step_count" to stepCount,
        "action_count" to stepCount,
    )
    // On failure no registration keys are added at all.
    if (success) {
        payload["registration_available"] = true
        payload["registration_hint"] = if (autoRegistered) {
            "本次任务已自动注册为复用指令，可在复用指令中直接执行。"
        } else {
            "本次成功操作已保存为 RunLog，可注册为复用指令以便下次快速执行。"
        }
    }
    // One of three instructions: success with auto-registration, success without it, or failure.
    payload["next_agent_instruction"] = if (success) {
        if (autoRegistered) {
            "Treat this VLM task result as the current execution context. Tell the user the task completed and was registered as a reusable Function. Use registered_function_id for reuse and final_state for follow-up."
        } else {
            "Treat this VLM task result as the current execution context. Tell the user the successful run was saved as a RunLog and can be registered as a reusable Function. Do not claim registration already succeeded. Use run_log_id for registration and final_state for follow-up."
        }
    } else {
        "Treat this as the current VLM task failure context. Preserve goal and run_log_id when explaining the failure or deciding whether to retry."
    }
    // Non-null extras overwrite same-named keys, so an extra "status" replaces the computed one; a
    // null extra never removes an existing key.
    extras
        .mapNotNull { (key, value) -> value?.let { key to it } }
        .forEach { (key, value) -> payload[key] = value }
    // If runId is null, for example, both run_id and run_log_id disappear from the returned copy.
    return payload.filterTo(LinkedHashMap()) { it.value != null }
}
