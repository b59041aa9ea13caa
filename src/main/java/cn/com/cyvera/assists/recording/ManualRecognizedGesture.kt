/*
 * Holds one recognized manual gesture: its action name, start and end points, timing, distance and
 * optional direction.
 */
package cn.com.cyvera.assists.recording

internal data class ManualRecognizedGesture(
    val actionName: String,
    val startX: Float,
    val startY: Float,
    val endX: Float,
    val endY: Float,
    val startedAtMs: Long,
    val finishedAtMs: Long,
    val durationMs: Long,
    val distancePx: Float,
    val direction: String?
)
