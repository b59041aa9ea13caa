package cn.com.cyvera.bot.agent

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.bot.App

/**
 * The floating reminder shown before a scheduled task runs: its title, a countdown, and buttons to
 * run it now or cancel it. When the countdown ends the task runs. Needs the draw-over-apps
 * permission; call on the main thread.
 */
class ScheduledTaskReminderOverlay private constructor(
    private val windowManager: WindowManager,
    private val view: View,
) {
    private val handler = Handler(Looper.getMainLooper())

    fun hide() {
        handler.removeCallbacksAndMessages(null)
        if (instance === this) instance = null
        runCatching { windowManager.removeView(view) }
    }

    companion object {
        @Volatile
        var instance: ScheduledTaskReminderOverlay? = null
            private set

        /** Shows the reminder for a task; false when the app may not draw over other apps. */
        fun show(
            taskId: String,
            title: String,
            durationSeconds: Int,
            onExecute: (String) -> Any?,
            onCancel: (String) -> Any?,
        ): Boolean {
            val context: Context = App.getInstance()
            if (!Settings.canDrawOverlays(context)) return false
            instance?.hide()
            val english = AppLocaleManager.isEnglish(context)
            val countdown = TextView(context)
            val layout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(32, 24, 32, 24)
                setBackgroundColor(0xF0FFFFFF.toInt())
                addView(TextView(context).apply { text = title.ifBlank { if (english) "Scheduled task" else "定时任务" } })
                addView(countdown)
            }
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val overlay = ScheduledTaskReminderOverlay(windowManager, layout)
            fun button(label: String, action: (String) -> Any?) = Button(context).apply {
                text = label
                setOnClickListener {
                    overlay.hide()
                    action(taskId)
                }
            }
            layout.addView(button(if (english) "Run now" else "立即执行", onExecute))
            layout.addView(button(if (english) "Cancel" else "取消", onCancel))
            windowManager.addView(
                layout,
                WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT,
                ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL },
            )
            instance = overlay
            var remaining = durationSeconds.coerceAtLeast(0)
            val tick = object : Runnable {
                override fun run() {
                    if (remaining <= 0) {
                        overlay.hide()
                        onExecute(taskId)
                        return
                    }
                    countdown.text = if (english) "Runs in ${remaining}s" else "${remaining} 秒后执行"
                    remaining--
                    overlay.handler.postDelayed(this, 1_000L)
                }
            }
            tick.run()
            return true
        }
    }
}
