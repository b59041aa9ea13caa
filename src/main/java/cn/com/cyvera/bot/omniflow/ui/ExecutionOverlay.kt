package cn.com.cyvera.bot.omniflow.ui

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The controls a GUI run shows over the other apps while it works (showExecutionOverlay): its
 * progress text and the buttons of its phase, with the feedback layer under them. At most one
 * session is active; it is guarded by this object's lock.
 */
object ExecutionOverlay {
    var activeSession: Session? = null

    class Session(
        val context: Context,
        private val windowManager: WindowManager,
        private val onPrimaryAction: () -> Unit,
        private val onSecondaryAction: () -> Unit,
        val phase: ExecutionPhase,
    ) {
        var view: View? = null
        var params: WindowManager.LayoutParams? = null
        var feedbackView: ExecutionFeedbackView? = null
        var title: TextView? = null
        val stopped = AtomicBoolean(false)
        val terminalRequested = AtomicBoolean(false)

        fun showProgress(text: String) {
            title?.text = text
        }

        fun primary() {
            if (phase != ExecutionPhase.WAITING_FOR_USER) terminalRequested.set(true)
            onPrimaryAction()
        }

        fun secondary() {
            terminalRequested.set(true)
            onSecondaryAction()
        }

        /** Removes both windows; the caller holds the ExecutionOverlay lock. */
        fun dismissLocked() {
            stopped.set(true)
            listOfNotNull(view, feedbackView).forEach { runCatching { windowManager.removeView(it) } }
            view = null
            feedbackView = null
            if (activeSession === this) activeSession = null
        }
    }

    /** The feedback layer: full screen, never touchable or focusable. */
    fun feedbackLayoutParams(windowType: Int) = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        windowType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT,
    )

    /** The controls card: the message (the session's title line) and the phase's buttons. */
    fun buildView(context: Context, message: String, session: Session): View {
        val english = AppLocaleManager.isEnglish(context)
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(context, 16), dp(context, 8), dp(context, 8), dp(context, 8))
            background = GradientDrawable().apply { setColor(Color.argb(235, 33, 33, 33)); cornerRadius = dp(context, 24).toFloat() }
            val title = TextView(context).apply { text = message; setTextColor(Color.WHITE); maxLines = 2 }
            session.title = title
            addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            val secondaryLabel = if (english) session.phase.secondaryEn else session.phase.secondaryZh
            if (secondaryLabel != null) {
                addView(Button(context).apply { text = secondaryLabel; setOnClickListener { session.secondary() } })
            }
            addView(Button(context).apply {
                text = if (english) session.phase.primaryEn else session.phase.primaryZh
                setOnClickListener { session.primary() }
            })
        }
    }

    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
}
