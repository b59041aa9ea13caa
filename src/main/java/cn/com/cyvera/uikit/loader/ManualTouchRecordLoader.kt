package cn.com.cyvera.uikit.loader

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import cn.com.cyvera.androidgui.AndroidGuiOverlayHandle
import cn.com.cyvera.assists.recording.ManualRecognizedGesture
import cn.com.cyvera.baselib.util.OmniLog
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.hypot
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The touch layer of a manual recording: a full-screen transparent window over the other apps that
 * takes the user's touches, recognizes each as a tap, long press or swipe and hands it on to be
 * recorded and repeated. While a gesture is repeated through the accessibility service the layer lets
 * touches through (unblocked), and blocks them again after.
 */
@SuppressLint("StaticFieldLeak")
object ManualTouchRecordLoader {
    @Volatile var isAcceptingGestures = false
    @Volatile var isTracking = false

    private var handle: AndroidGuiOverlayHandle? = null
    private var layer: View? = null
    private var params: WindowManager.LayoutParams? = null
    private val pending = AtomicInteger()
    private var downX = 0f
    private var downY = 0f
    private var downAt = 0L

    /** Shows the layer; each recognized gesture goes to onGesture (on the main thread). False if it can't be shown. */
    internal fun attach(overlay: AndroidGuiOverlayHandle, onGesture: (ManualRecognizedGesture) -> Unit): Boolean {
        detach()
        val view = View(overlay.context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            setOnTouchListener { _, event -> onTouch(event, onGesture); true }
        }
        val layout = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            overlay.windowType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT,
        )
        return runCatching { overlay.windowManager.addView(view, layout) }
            .onFailure { OmniLog.e("ManualTouchRecordLoader", "touch layer not shown: ${it.message}", it) }
            .map {
                handle = overlay
                layer = view
                params = layout
                synchronized(this) { isAcceptingGestures = true; isTracking = false }
                true
            }.getOrDefault(false)
    }

    fun detach() {
        synchronized(this) { isAcceptingGestures = false; isTracking = false }
        val view = layer ?: return
        runCatching { handle?.windowManager?.removeView(view) }
        layer = null
        params = null
        handle = null
    }

    /** Blocks touches (true) or lets them reach the apps below (false). False when there is no layer. */
    fun setBlocking(blocking: Boolean): Boolean {
        val view = layer ?: return false
        val layout = params ?: return false
        layout.flags = if (blocking) layout.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
        else layout.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        return runCatching { handle?.windowManager?.updateViewLayout(view, layout) }.isSuccess
    }

    /** Counts a gesture's recording as started (begin) or finished, for awaitIdle. */
    fun begin() { pending.incrementAndGet() }
    fun end() { pending.decrementAndGet() }

    /** Waits until no gesture is being recorded; false if some still are after timeoutMillis. */
    suspend fun awaitIdle(timeoutMillis: Long): Boolean =
        withTimeoutOrNull(timeoutMillis) { while (pending.get() > 0) delay(20) } != null

    private fun onTouch(event: MotionEvent, onGesture: (ManualRecognizedGesture) -> Unit) {
        synchronized(this) { if (!isAcceptingGestures) return }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX; downY = event.rawY; downAt = SystemClock.uptimeMillis()
                synchronized(this) { isTracking = true }
            }
            MotionEvent.ACTION_CANCEL -> synchronized(this) { isTracking = false }
            MotionEvent.ACTION_UP -> {
                synchronized(this) { if (!isTracking) return; isTracking = false }
                val now = SystemClock.uptimeMillis()
                val dx = event.rawX - downX
                val dy = event.rawY - downY
                val distance = hypot(dx, dy)
                val slop = layer?.let { ViewConfiguration.get(it.context).scaledTouchSlop } ?: 16
                val duration = now - downAt
                val name = when {
                    distance > slop -> "swipe"
                    duration >= ViewConfiguration.getLongPressTimeout() -> "long_press"
                    else -> "tap"
                }
                val direction = if (name != "swipe") null else if (abs(dx) > abs(dy)) (if (dx > 0) "right" else "left") else (if (dy > 0) "down" else "up")
                onGesture(ManualRecognizedGesture(name, downX, downY, event.rawX, event.rawY, downAt, now, duration, distance, direction))
            }
        }
    }
}
