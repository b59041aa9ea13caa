package cn.com.cyvera.bot.omniflow.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.View

/**
 * A full-screen, untouchable layer that shows where the run acts: a ring at a press, a line along a
 * swipe, fading out over FEEDBACK_MS, with the action's haptic.
 */
class ExecutionFeedbackView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f * resources.displayMetrics.density
        color = Color.rgb(37, 99, 235)
    }
    private var feedback: ExecutionActionFeedback? = null
    private var shownAt = 0L

    fun show(action: ExecutionActionFeedback) {
        feedback = action
        shownAt = SystemClock.uptimeMillis()
        if (action.haptic != ExecutionHapticType.NONE) performHapticFeedback(action.haptic.feedbackConstant)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val action = feedback ?: return
        val age = SystemClock.uptimeMillis() - shownAt
        if (age >= FEEDBACK_MS) {
            feedback = null
            return
        }
        paint.alpha = (255 * (1f - age.toFloat() / FEEDBACK_MS)).toInt()
        val radius = 24f * resources.displayMetrics.density
        when (action) {
            is `ExecutionActionFeedback$Press` -> canvas.drawCircle(action.x, action.y, if (action.longPress) radius * 1.5f else radius, paint)
            is `ExecutionActionFeedback$Swipe` -> canvas.drawLine(action.x1, action.y1, action.x2, action.y2, paint)
        }
        postInvalidateOnAnimation()
    }

    private companion object {
        const val FEEDBACK_MS = 600L
    }
}
