/*
 * Outcome of a learning run; actions and diagnostics default to empty, so a failure needs only the
 * identifying fields and an error.
 */
package cn.com.cyvera.assists

data class HumanTrajectoryLearningResult(
    val success: Boolean,
    val runId: String,
    val name: String,
    val description: String,
    val actionCount: Int,
    val summary: String,
    val errorMessage: String,
    val actions: List<AndroidGuiTrajectoryAction> = emptyList(),
    val diagnostics: Map<String, Any?> = emptyMap(),
) {
    /**
     * Failure shorthand: success is false, there are zero actions and the summary is empty, with
     * error stored in errorMessage.
     */
    constructor(
        runId: String,
        name: String,
        description: String,
        error: String,
    ) : this(
        success = false,
        runId = runId,
        name = name,
        description = description,
        actionCount = 0,
        summary = "",
        errorMessage = error,
    )
}
