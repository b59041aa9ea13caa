package cn.com.cyvera.bot.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.atomic.AtomicInteger

/** Counts the app's started activities (App registers it), so work can tell whether the user sees the app. */
class NestedBackgroundStateUtil private constructor() : Application.ActivityLifecycleCallbacks {
    private val started = AtomicInteger()

    fun hasVisibleActivity(): Boolean = started.get() > 0

    override fun onActivityStarted(activity: Activity) {
        started.incrementAndGet()
    }

    override fun onActivityStopped(activity: Activity) {
        started.updateAndGet { (it - 1).coerceAtLeast(0) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    companion object {
        private val instance = NestedBackgroundStateUtil()

        @JvmStatic
        fun getInstance(): NestedBackgroundStateUtil = instance
    }
}
