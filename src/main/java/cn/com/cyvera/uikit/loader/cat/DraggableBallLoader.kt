package cn.com.cyvera.uikit.loader.cat

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The floating pet ball over other apps (an application overlay window): the pet, which can be
 * dragged, and a message bubble beside it. Showing it needs the "display over other apps"
 * permission.
 */
@SuppressLint("ClickableViewAccessibility")
class DraggableBallLoader(private val context: Context) {
    @JvmField val windowManager: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    @JvmField var isAttachedToWindow = false
    @JvmField var hiddenForExternalActivity = false
    @JvmField var messageHiddenForExternalActivity = false
    /** Runs when the user taps the message bubble. */
    @JvmField var completionAction: (() -> Unit)? = null
    @JvmField val imageView = PetSpriteView(context)
    private val bubble = TextView(context).apply {
        setTextColor(Color.rgb(22, 22, 22))
        setPadding(dp(12), dp(8), dp(12), dp(8))
        background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(14).toFloat() }
        maxWidth = dp(240)
        visibility = View.GONE
        setOnClickListener {
            val action = completionAction
            completionAction = null
            collapseNotChangeState()
            action?.invoke()
        }
    }
    @JvmField val container: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(FrameLayout(context).apply { addView(imageView) })
        addView(bubble, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(6) })
    }
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START; x = dp(16); y = dp(160) }
    private val handler = Handler(Looper.getMainLooper())
    private val hideBubble = Runnable { collapseNotChangeState() }
    private var dragX = 0f
    private var dragY = 0f

    init {
        imageView.setOnTouchListener { _, event -> drag(event) }
    }

    /** Puts the ball on screen; throws SecurityException without the overlay permission. */
    fun show() {
        if (isAttachedToWindow) return
        if (!Settings.canDrawOverlays(context)) throw SecurityException("overlay permission not granted")
        imageView.showFrame()
        windowManager.addView(container, params)
        isAttachedToWindow = true
    }

    /** Shows text in the bubble for MESSAGE_MS (the ball is shown first when needed); onTap runs if it is tapped. */
    fun message(text: String, onTap: Any?) {
        show()
        @Suppress("UNCHECKED_CAST")
        completionAction = onTap as? (() -> Unit)
        bubble.text = text
        bubble.visibility = if (messageHiddenForExternalActivity) View.GONE else View.VISIBLE
        imageView.animationActive = true
        imageView.showFrame()
        handler.removeCallbacks(hideBubble)
        handler.postDelayed(hideBubble, MESSAGE_MS)
    }

    /** Folds the bubble away and stops the animation, leaving the ball (and its saved visibility) as it is. */
    fun collapseNotChangeState() {
        handler.removeCallbacks(hideBubble)
        bubble.visibility = View.GONE
        if (imageView.animationActive) {
            imageView.animationActive = false
            if (isAttachedToWindow) imageView.showFrame()
        }
    }

    /** The text the bubble shows now, or null when it is folded. */
    fun visibleMessage(): String? = bubble.text?.toString()?.takeIf { bubble.visibility == View.VISIBLE }

    private fun drag(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { dragX = event.rawX - params.x; dragY = event.rawY - params.y }
            MotionEvent.ACTION_MOVE -> if (isAttachedToWindow) {
                params.x = (event.rawX - dragX).toInt()
                params.y = (event.rawY - dragY).toInt()
                runCatching { windowManager.updateViewLayout(container, params) }
            }
        }
        return true
    }

    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    private companion object {
        const val MESSAGE_MS = 5_000L
    }
}
