/*
 * Bundles many small unrelated actions into one Runnable: the integer classId picks the action and
 * the untyped slots arg0 and arg1 carry its inputs. The secondary constructors fix classId and the
 * argument order for three of these actions. The actions include running a database task on a
 * worker, rebalancing the worker pool, forwarding maps to Flutter event sinks, and terminal
 * session, keyboard and colour setup. Ids 0 and 19 share DatabaseWorker.lastTask: id 0 writes the
 * finished task there, and id 19 reads it to decide whether the worker stays tied to that task's
 * database.
 */
package com.dortatia.sqflite

import com.rk.terminal.ui.screens.terminal.applyTerminalPalette
import com.rk.terminal.ui.screens.terminal.changeSession

import android.view.View
import android.widget.Button

/**
 * Runnable whose action is selected by [classId] and which works on the two captured values [arg0] and [arg1].
 */
class DatabaseWorkerRunnable(
    val classId: Int,
    val arg0: Any?,
    val arg1: Any?,
) : Runnable {
    /**
     * classId picks the branch. Each branch casts arg0 and arg1 to its own types and throws
     * ClassCastException if they differ.
     */
    override fun run() {
        // The when has no else branch, so any classId without a branch (for example 1, 2, 4 or 13)
        // makes run return without doing anything.
        when (classId) {
            0 -> {
                val worker = arg0 as DatabaseWorker
                val task = arg1 as DatabaseTask
                // The task body runs on the calling thread. If it throws, lastTask is not updated
                // and onIdle never runs.
                task.runnable.run()
                // lastTask is stored before onIdle runs, so anything onIdle triggers can already
                // read the finished task, as branch 19 does.
                worker.lastTask = task
                worker.onIdle.run()
            }
            3 -> {
                val impl = arg0 as androidx.work.impl.WorkManagerImpl
                impl.cancelWorkById(arg1 as java.util.UUID)
            }
            5 -> {
                val session = arg0 as cn.com.cyvera.bot.omniflow.ui.ExecutionOverlay.Session
                val s = arg1 as String
                val title = session.title
                // A session without a title view is skipped quietly, so the text is simply
                // dropped.
                if (title != null) {
                    title.setText(s)
                }
            }
            6 -> {
                val eventSink = arg0 as io.flutter.plugin.common.EventChannel.EventSink?
                val map = arg1 as Map<String, Any?>
                if (eventSink != null) {
                    eventSink.success(map)
                }
            }
            7 -> cn.com.cyvera.bot.ui.channel.OverlayChannel.showMessage(
                arg0 as String,
                arg1 as com.mr.flutter.plugin.filepicker.MethodResultWrapper
            )
            8 -> {
                val eventSink = arg0 as io.flutter.plugin.common.EventChannel.EventSink?
                val map = arg1 as Map<String, Any?>
                // Unlike branch 6, any Throwable thrown while delivering to the sink is caught and
                // discarded, so the caller never sees a failed delivery.
                try {
                    if (eventSink != null) {
                        eventSink.success(map)
                    }
                } catch (e: Throwable) {
                }
            }
            9 -> (arg0 as cn.com.cyvera.bot.ui.channel.VoicePlaybackChannel).sendEvent(arg1 as Map<String, Any?>)
            10 -> (arg0 as cn.com.cyvera.bot.voice.SceneVoicePlaybackManager).deliverEvent(
                arg1 as kotlin.collections.LinkedHashMap<String, Any?>
            )
            11 -> {
                cn.com.cyvera.bot.webchat.FlutterChatSyncBridge.dispatchToBoundChannels(
                    arg0 as String,
                    arg1 as Map<String, Any?>
                )
            }
            12 -> {
                val context = arg0 as android.content.Context
                val text = arg1 as android.widget.EditText
                val systemService = context.getSystemService("input_method")
                val manager = if (systemService is android.view.inputmethod.InputMethodManager) systemService else null
                if (manager != null) {
                    manager.showSoftInput(text, 1)
                }
            }
            16 -> {
                val activity = arg0 as com.rk.terminal.ui.activities.terminal.MainActivity
                val session = arg1 as com.termux.terminal.TerminalSession
                val sessionBinder = activity.sessionBinder
                if (sessionBinder != null) {
                    val service = sessionBinder.getService()
                    val currentSession = service.currentSession
                    val sessionList = service.sessionList
                    // The current session value must be a Pair whose first element is the session
                    // id; any other value throws ClassCastException.
                    val first = (currentSession.value as kotlin.Pair<*, *>).first as String?
                    if (first != null && first.trim() == "setup" && sessionBinder.getSession(first) == session) {
                        // The session is closed only if the current id, trimmed, is exactly
                        // "setup" and the binder maps that id to the same session object passed in
                        // arg1.
                        sessionBinder.terminateSession(first)
                        // When no sessions remain, the activity closes. Otherwise it switches to
                        // the first key of sessionList.
                        if (sessionList.isEmpty()) {
                            activity.finish()
                        } else {
                            changeSession(activity, sessionList.keys.first())
                        }
                    }
                }
            }
            17 -> {
                val view = arg0 as com.termux.view.TerminalView
                val activity = arg1 as com.rk.terminal.ui.activities.terminal.MainActivity
                view.setKeepScreenOn(true)
                view.setFocusableInTouchMode(true)
                view.requestFocus()
                activity.restoreTerminalKeyboard(view)
                applyTerminalPalette(view)
                // The colour file is optional. If it is missing, the palette from
                // applyTerminalPalette stays as it is and only the screen refresh follows.
                val file = java.io.File(com.rk.libcommons.localDir(), "colors.properties")
                if (file.exists() && file.isFile) {
                    val properties = java.util.Properties()
                    java.io.FileInputStream(file).use { properties.load(it) }
                    val mDefaultColors = com.termux.terminal.TerminalColors.COLOR_SCHEME.mDefaultColors
                    val defaultColors = com.termux.terminal.TerminalColorScheme.DEFAULT_COLORSCHEME
                    var cursorSpecified = 0
                    // All 259 default entries are restored first, so the file only overrides the
                    // keys it lists, and values from an earlier load do not carry over.
                    System.arraycopy(defaultColors, 0, mDefaultColors, 0, 259)
                    // Properties is a Hashtable, so the order of entries is not defined. Any
                    // invalid entry throws out of run, and the entries handled before it have
                    // already been written.
                    val iterator = properties.entries.iterator()
                    while (true) {
                        if (!iterator.hasNext()) {
                            // Without an explicit cursor colour, pick one that contrasts with the background brightness.
                            if (cursorSpecified == 0) {
                                val background = mDefaultColors[257]
                                val redPart = Math.pow(android.graphics.Color.red(background).toDouble(), 2.0) * 0.241
                                val redGreenPart = Math.pow(android.graphics.Color.green(background).toDouble(), 2.0) * 0.691 + redPart
                                // Weighted brightness is sqrt(0.241·r² + 0.691·g² + 0.068·b²). For
                                // background (30,30,30) it is sqrt(900) = 30, below 130. For
                                // (255,255,255) it is 255. A pure black background gives 0, and
                                // then the cursor entry is left at its default.
                                val brightness = Math.floor(Math.sqrt(Math.pow(android.graphics.Color.blue(background).toDouble(), 2.0) * 0.068 + redGreenPart)).toInt()
                                if (brightness > 0) {
                                    if (brightness < 130) {
                                        // -1 is the ARGB int 0xFFFFFFFF, used here for a dark
                                        // background.
                                        mDefaultColors[258] = -1
                                    } else {
                                        // -16777216 is the ARGB int 0xFF000000, used here for a
                                        // bright background.
                                        mDefaultColors[258] = -16777216
                                    }
                                }
                            }
                            break
                        }
                        val entry = iterator.next() as MutableMap.MutableEntry<Any?, Any?>
                        val key = entry.key as String
                        val value = entry.value as String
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
                                    // Everything after the five letters of "color" must be an
                                    // integer. "color3" sets index 3, while "colors" or "color"
                                    // fail and are reported as an invalid property.
                                    key.substring(5).toInt()
                                } catch (e: NumberFormatException) {
                                    throw IllegalArgumentException(java.lang.StringBuilder().apply {
                                        append("Invalid property: '").append(key).append("'")
                                    }.toString())
                                }
                            }
                        }
                        val parse = com.termux.terminal.TerminalColors.parse(value)
                        // A parse result of 0 is taken to mean the value was unreadable, so a
                        // colour that really encodes to 0 is rejected as well.
                        if (parse == 0) {
                            throw IllegalArgumentException(java.lang.StringBuilder().apply {
                                append("Property '").append(key).append("' has invalid color: '").append(value).append("'")
                            }.toString())
                        }
                        mDefaultColors[index] = parse
                    }
                }
                // Runs in every case, so the view redraws even when no colour file exists.
                view.onScreenUpdated()
            }
            18 -> {
                val view = arg0 as com.rk.terminal.ui.screens.terminal.virtualkeys.VirtualKeysView
                val key = arg1 as com.rk.terminal.ui.screens.terminal.virtualkeys.VirtualKeyButton
                // The counter is incremented before the click handler runs, so the handler sees
                // the updated count.
                view.mLongPressCount++
                view.onVirtualKeyButtonClick(key)
            }
            19 -> {
                val impl = arg1 as DatabaseWorkerPoolImpl
                val worker = arg0 as DatabaseWorker
                synchronized(impl) {
                    // The snapshot of idle workers is taken before this worker is added. The loop
                    // below therefore walks the workers that were already idle, and it is
                    // unaffected if idleWorkers changes while it runs.
                    val set = (kotlin.collections.HashSet(impl.idleWorkers as java.util.HashSet<DatabaseWorker>)
                        as java.util.HashSet<kotlin.Any?>)
                    (impl.busyWorkers as java.util.HashSet<kotlin.Any?>).remove(worker)
                    (impl.idleWorkers as java.util.HashSet<kotlin.Any?>).add(worker)
                    val lastTask = worker.lastTask
                    val database = lastTask?.database
                    // The worker keeps its entry in onlyEligibleWorkers only while its last task's
                    // database is still in a transaction. A worker with no last task has no
                    // databaseId, so nothing is removed.
                    if (lastTask == null || database == null || !database.isInTransaction) {
                        if (worker.lastTask?.databaseId != null) {
                            (impl.onlyEligibleWorkers as java.util.HashMap<Any?, Any?>).remove(worker.lastTask?.databaseId)
                        }
                    }
                    // The freed worker gets the first chance at pending work, and each previously
                    // idle worker is tried after it.
                    impl.tryPostingTaskToWorker(worker)
                    val iterator = set.iterator()
                    while (iterator.hasNext()) {
                        impl.tryPostingTaskToWorker(iterator.next() as DatabaseWorker)
                    }
                }
            }
        }
    }

    /**
     * The worker goes into arg0 and the pool into arg1, which matches the casts in branch 19.
     */
    constructor(impl: DatabaseWorkerPoolImpl, worker: DatabaseWorker) : this(19, worker, impl)

    /**
     * The NavContext parameter is accepted but not stored, so branch 7 only receives the message
     * string and the result wrapper.
     */
    constructor(s: String, wrapper: com.mr.flutter.plugin.filepicker.MethodResultWrapper, context: androidx.navigation.internal.NavContext) : this(7, s, wrapper)

    /**
     * view1 and button are not stored. Only the keys view and the key are used by branch 18.
     */
    constructor(view: com.rk.terminal.ui.screens.terminal.virtualkeys.VirtualKeysView, view1: View, key: com.rk.terminal.ui.screens.terminal.virtualkeys.VirtualKeyButton, button: Button) : this(18, view, key)
}
