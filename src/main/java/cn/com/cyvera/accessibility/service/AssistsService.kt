package cn.com.cyvera.accessibility.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.graphics.Path
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import cn.com.cyvera.baselib.util.OmniLog
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The accessibility service through which the app observes and acts on the screen of other apps:
 * it reads the active window's node tree, performs gestures and global actions, and hosts trusted
 * overlays (TYPE_ACCESSIBILITY_OVERLAY). It is ready once the system has connected it.
 */
class AssistsService : AccessibilityService() {
    /** The package and activity of the last window-state change. */
    @Volatile var foregroundPackage: String = ""
        private set
    @Volatile var foregroundActivity: String = ""
        private set

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        OmniLog.i(TAG, "accessibility service connected")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            event.packageName?.let { foregroundPackage = it.toString() }
            event.className?.let { foregroundActivity = it.toString() }
        }
    }

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** The active window's root node, or null when the screen can't be read. */
    fun activeRoot(): AccessibilityNodeInfo? = runCatching { rootInActiveWindow }.getOrNull()

    /**
     * Performs a stroke through the given points over durationMs (a tap is one point) and returns once
     * the system reports it completed (true) or cancelled (false).
     */
    suspend fun performStroke(points: List<Pair<Float, Float>>, durationMs: Long): Boolean = suspendCancellableCoroutine { cont ->
        val path = Path().apply {
            moveTo(points.first().first, points.first().second)
            points.drop(1).forEach { lineTo(it.first, it.second) }
        }
        val gesture = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0L, durationMs.coerceAtLeast(1L)))
            .build()
        val callback = object : GestureResultCallback() {
            override fun onCompleted(gestureDescription: GestureDescription?) { if (cont.isActive) cont.resume(true) }
            override fun onCancelled(gestureDescription: GestureDescription?) { if (cont.isActive) cont.resume(false) }
        }
        val dispatched = dispatchGesture(gesture, callback, Handler(Looper.getMainLooper()))
        if (!dispatched && cont.isActive) cont.resume(false)
    }

    /** The focused input node, or the editable node under (x, y) when a point is given. */
    fun findInputNode(x: Float?, y: Float?): AccessibilityNodeInfo? {
        val root = activeRoot() ?: return null
        if (x == null || y == null) {
            root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.let { return it }
        }
        val bounds = Rect()
        fun search(node: AccessibilityNodeInfo): AccessibilityNodeInfo? {
            for (i in 0 until node.childCount) node.getChild(i)?.let { child -> search(child)?.let { return it } }
            if (!node.isEditable) return null
            node.getBoundsInScreen(bounds)
            return if (x == null || y == null || bounds.contains(x.toInt(), y.toInt())) node else null
        }
        return search(root)
    }

    companion object {
        private const val TAG = "AssistsService"

        @Volatile
        private var instance: AssistsService? = null

        /** The connected service, or null while accessibility is off. */
        @JvmStatic
        fun readyInstance(): AssistsService? = instance
    }
}
