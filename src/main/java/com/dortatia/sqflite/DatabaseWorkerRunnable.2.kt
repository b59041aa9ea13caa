package com.dortatia.sqflite

import com.rk.terminal.ui.screens.terminal.applyTerminalPalette

import android.view.View
import android.widget.Button

/**
 * The cases of DatabaseWorkerRunnable whose terminal classes are not in the build yet (17: set up the
 * terminal view and load colors.properties; 18: a virtual key press); each joins
 * DatabaseWorkerRunnable.kt once the terminal screen's restoreTerminalKeyboard, applyTerminalPalette
 * and VirtualKeysView are there.
 */
class DatabaseWorkerRunnable(
    val classId: Int,
    val arg0: Any?,
    val arg1: Any?,
) : Runnable {
    override fun run() {
        when (classId) {
            17 -> {
                val view = arg0 as com.termux.view.TerminalView
                val activity = arg1 as com.rk.terminal.ui.activities.terminal.MainActivity
                view.setKeepScreenOn(true)
                view.setFocusableInTouchMode(true)
                view.requestFocus()
                activity.restoreTerminalKeyboard(view)
                applyTerminalPalette(view)
                val file = java.io.File(com.rk.libcommons.localDir(), "colors.properties")
                if (file.exists() && file.isFile) {
                    val properties = java.util.Properties()
                    java.io.FileInputStream(file).use { properties.load(it) }
                    val mDefaultColors = com.termux.terminal.TerminalColors.COLOR_SCHEME.mDefaultColors
                    val defaultColors = com.termux.terminal.TerminalColorScheme.DEFAULT_COLORSCHEME
                    var cursorSpecified = 0
                    // Reset all 259 slots to the defaults first, so colours dropped from the file
                    // revert instead of persisting from an earlier load.
                    System.arraycopy(defaultColors, 0, mDefaultColors, 0, 259)
                    val iterator = properties.entries.iterator()
                    while (true) {
                        if (!iterator.hasNext()) {
                            // Without an explicit cursor colour, pick one that contrasts with the background brightness.
                            if (cursorSpecified == 0) {
                                val background = mDefaultColors[257]
                                val redPart = Math.pow(android.graphics.Color.red(background).toDouble(), 2.0) * 0.241
                                val redGreenPart = Math.pow(android.graphics.Color.green(background).toDouble(), 2.0) * 0.691 + redPart
                                // Perceived brightness is sqrt(0.241·r² + 0.691·g² + 0.068·b²).
                                // The weights sum to 1, so a grey background r=g=b=40 gives 40,
                                // which is below 130 and selects -1.
                                val brightness = Math.floor(Math.sqrt(Math.pow(android.graphics.Color.blue(background).toDouble(), 2.0) * 0.068 + redGreenPart)).toInt()
                                // A brightness of 0 changes nothing, so the cursor keeps the
                                // default copied in above.
                                if (brightness > 0) {
                                    if (brightness < 130) {
                                        mDefaultColors[258] = -1
                                    } else {
                                        mDefaultColors[258] = -16777216
                                    }
                                }
                            }
                            break
                        }
                        val entry = iterator.next() as MutableMap.MutableEntry<Any?, Any?>
                        val key = entry.key as String
                        val value = entry.value as String
                        // Slots 256, 257 and 258 hold foreground, background and cursor. "colorN"
                        // keys map to slot N, so "color12" writes slot 12.
                        val index = when (key) {
                            "foreground" -> 256
                            "background" -> 257
                            "cursor" -> {
                                cursorSpecified = 1
                                258
                            }
                            else -> {
                                if (!key.startsWith("color")) {
                                    throw IllegalArgumentException(java.lang.StringBuilder().apply {
                                        append("Invalid property: '").append(key).append("'")
                                    }.toString())
                                }
                                try {
                                    key.substring(5).toInt()
                                } catch (e: NumberFormatException) {
                                    throw IllegalArgumentException(java.lang.StringBuilder().apply {
                                        append("Invalid property: '").append(key).append("'")
                                    }.toString())
                                }
                            }
                        }
                        val parse = com.termux.terminal.TerminalColors.parse(value)
                        // A parse result of 0 is rejected as an invalid colour. Any exception here
                        // stops the loop with earlier entries already applied and skips
                        // onScreenUpdated.
                        if (parse == 0) {
                            throw IllegalArgumentException(java.lang.StringBuilder().apply {
                                append("Property '").append(key).append("' has invalid color: '").append(value).append("'")
                            }.toString())
                        }
                        mDefaultColors[index] = parse
                    }
                }
                view.onScreenUpdated()
            }
            18 -> {
                val view = arg0 as com.rk.terminal.ui.screens.terminal.virtualkeys.VirtualKeysView
                val injector = arg1 as io.flutter.FlutterInjector
                // The long-press count is incremented before the click handler runs, so the
                // handler sees the updated count.
                view.mLongPressCount++
                view.onVirtualKeyButtonClick(injector)
            }
        }
    }

    /**
     * view1 and button are not stored. Only the keys view and injector are used by branch 18.
     */
    constructor(view: com.rk.terminal.ui.screens.terminal.virtualkeys.VirtualKeysView, view1: View, injector: io.flutter.FlutterInjector, button: Button) : this(18, view, injector)
}
