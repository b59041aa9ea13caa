package cn.com.cyvera.bot.start

import android.app.Activity
import android.app.AlarmManager
import android.app.Service
import android.content.Context
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import cn.com.cyvera.accessibility.service.AssistsService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/**
 * The phone around the app under Robolectric: settings the user grants (drawing over other apps,
 * the app's accessibility service), the user's finger on the screen, and what the system does in
 * the background: it runs the services the app starts (and stops), and performs the gestures the
 * accessibility service dispatches (on the screen's views, printing where each touched), reporting each as completed.
 * Time passes on it when told: its clocks move forward and it delivers the alarms due by then.
 */
object Phone {
    private val services = HashMap<String, ServiceController<out Service>>()
    private var accessibility: AssistsService? = null
    private var gesturesDone = 0
    private var screen: Activity? = null
    private var phoneOf: Any? = null

    /** How far the phone's wall clock is ahead of this machine's (the app reads this machine's). */
    private var clockAhead = 0L

    /** A new app (each test has its own) starts on a fresh phone. */
    private fun current() {
        val app = RuntimeEnvironment.getApplication()
        if (phoneOf === app) return
        phoneOf = app
        services.clear()
        accessibility = null
        screen = null
        clockAhead = 0
        installBundledProot(app)
    }

    /** The app's native library folder holds its proot: the device stand-in stubs/device/bin/proot (on PATH in the poms). */
    private fun installBundledProot(app: android.app.Application) {
        val proot = System.getenv("PATH").orEmpty().split(':').filter { it.endsWith("stubs/device/bin") }
            .map { java.io.File(it, "proot") }.firstOrNull { it.isFile } ?: return
        val dir = java.io.File(app.applicationInfo.nativeLibraryDir ?: java.io.File(app.dataDir, "lib").path).apply { mkdirs() }
        app.applicationInfo.nativeLibraryDir = dir.path
        proot.copyTo(java.io.File(dir, "libproot.so"), overwrite = true).setExecutable(true)
    }

    /**
     * Each test's app has new data folders but shares the class loader with the tests before it: the
     * FileProvider's cache of the folders it serves is emptied, as a fresh process would have it.
     */
    fun newApp() {
        val cache = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache")
        synchronized(cache) { cache.clear() }
        current()
    }

    /** The user turns on "display over other apps" for the app. */
    fun allowOverlays(allowed: Boolean) = ShadowSettings.setCanDrawOverlays(allowed)

    /** The user turns on the app's accessibility service; the system connects it, showing it the screen of activity. */
    fun enableAccessibility(activity: Activity): AssistsService {
        current()
        screen = activity
        val service = Robolectric.setupService(AssistsService::class.java)
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = activity.packageName
            className = activity.javaClass.name
        })
        accessibility = service
        gesturesDone = 0
        refreshScreen()
        return service
    }

    /** The active window's node tree, as the accessibility framework reads it from the screen's views. */
    private fun refreshScreen() {
        val service = accessibility ?: return
        val decor = screen?.window?.decorView ?: return
        shadowOf(service).setRootInActiveWindow(node(decor))
    }

    private fun node(view: View): AccessibilityNodeInfo {
        val info = AccessibilityNodeInfo.obtain()
        val at = IntArray(2).also(view::getLocationOnScreen)
        info.setBoundsInScreen(Rect(at[0], at[1], at[0] + view.width, at[1] + view.height))
        info.className = view.javaClass.name
        info.packageName = view.context.packageName
        info.contentDescription = view.contentDescription
        (view as? TextView)?.let { info.text = it.text; info.hintText = it.hint }
        info.isEditable = view is EditText
        info.isClickable = view.isClickable
        info.isLongClickable = view.isLongClickable
        info.isEnabled = view.isEnabled
        info.isFocusable = view.isFocusable
        info.isFocused = view.isFocused
        if (view.id != View.NO_ID) runCatching { info.viewIdResourceName = view.resources.getResourceName(view.id) }
        (view as? ViewGroup)?.let { group ->
            for (i in 0 until group.childCount) group.getChildAt(i).takeIf { it.visibility == View.VISIBLE }?.let { shadowOf(info).addChild(node(it)) }
        }
        return info
    }

    /**
     * Time passes on the phone: its clocks move forward (the main looper runs what falls due meanwhile) and
     * the system delivers every alarm due by the new time, earliest first (a repeating one is set again).
     */
    fun passTime(millis: Long) {
        current()
        clockAhead += millis
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
        fun dueIn(alarm: org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm) = alarm.triggerAtTime -
            if (alarm.type >= AlarmManager.ELAPSED_REALTIME_WAKEUP) SystemClock.elapsedRealtime() else System.currentTimeMillis() + clockAhead
        while (true) alarms.fireAlarm(alarms.scheduledAlarms.filter { dueIn(it) <= 0 }.minByOrNull(::dueIn) ?: break)
    }

    /** The user's finger taps (x, y): the topmost window there that takes touches gets it. */
    fun tap(x: Float, y: Float) {
        val windowManager = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val windows = (Shadow.extract<Any>(windowManager) as ShadowWindowManagerImpl).views
        val target = windows.lastOrNull { view ->
            val flags = (view.layoutParams as? WindowManager.LayoutParams)?.flags ?: 0
            val at = IntArray(2).also(view::getLocationOnScreen)
            flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0 && view.isAttachedToWindow &&
                x >= at[0] && y >= at[1] && x < at[0] + view.width && y < at[1] + view.height
        } ?: return
        touch(target, x, y)
    }

    private fun touch(view: View, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            val event = MotionEvent.obtain(now, now, action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    /** What the system does between looper turns: stop stopped services, run started ones, perform dispatched gestures. */
    fun step() {
        current()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStoppedService ?: break
            intent.component?.className?.let { services.remove(it)?.destroy() }
        }
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            controller.withIntent(intent).startCommand(0, services.size)
        }
        val service = accessibility ?: return
        val dispatched = shadowOf(service).gesturesDispatched
        while (gesturesDone < dispatched.size) {
            val gesture = dispatched[gesturesDone++]
            // The stroke's first point: approximate gives (fraction, x, y) triples along the path.
            val start = gesture.description().getStroke(0).path.approximate(0.5f).let { floatArrayOf(it[1], it[2]) }
            screen?.window?.decorView?.let { touch(it, start[0], start[1]) }
            println("screen <- touch (${start[0]}, ${start[1]})")
            gesture.callback()?.onCompleted(gesture.description())
            refreshScreen()
        }
    }
}
