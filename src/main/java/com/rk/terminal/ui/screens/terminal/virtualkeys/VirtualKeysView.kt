package com.rk.terminal.ui.screens.terminal.virtualkeys

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.dortatia.sqflite.DatabaseWorkerRunnable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** One key of the virtual keys row: the label shown and the text it sends to the terminal. */
data class VirtualKeyButton(val label: String, val sequence: String)

/**
 * The row of keys a phone keyboard lacks (Esc, Tab, arrows) under the terminal: a tap sends the key's
 * sequence through send; a held key repeats until it is let go, mLongPressCount counting the repeats.
 */
@SuppressLint("ViewConstructor", "ClickableViewAccessibility")
class VirtualKeysView(context: Context, private val send: (String) -> Unit) : LinearLayout(context) {
    var mLongPressCount = 0
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private var repeating: ScheduledFuture<*>? = null

    init {
        KEYS.forEach { key ->
            val button = Button(context).apply { text = key.label; isAllCaps = false }
            button.setOnClickListener { onVirtualKeyButtonClick(key) }
            button.setOnLongClickListener { view ->
                mLongPressCount = 0
                repeating?.cancel(false)
                repeating = executor.scheduleWithFixedDelay(DatabaseWorkerRunnable(this, view, key, button), 0, REPEAT_MS, TimeUnit.MILLISECONDS)
                true
            }
            button.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) repeating?.cancel(false)
                false
            }
            addView(button, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    fun onVirtualKeyButtonClick(key: VirtualKeyButton) = send(key.sequence)

    override fun onDetachedFromWindow() {
        executor.shutdownNow()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val REPEAT_MS = 80L
        val KEYS = listOf(
            VirtualKeyButton("ESC", "\u001b"), VirtualKeyButton("TAB", "\t"),
            VirtualKeyButton("←", "\u001b[D"), VirtualKeyButton("↑", "\u001b[A"),
            VirtualKeyButton("↓", "\u001b[B"), VirtualKeyButton("→", "\u001b[C"),
        )
    }
}
