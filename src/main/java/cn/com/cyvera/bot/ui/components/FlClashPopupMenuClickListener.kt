/*
 * Handles clicks for three kinds of control, chosen by classId and given two untyped arguments
 * that each branch casts: 0 picks a popup menu item, 1 cancels a manual recording and any other
 * value saves it. Saving first checks the overlay's dialog flag under its lock, then stops gesture
 * capture and saves in a coroutine.
 */
package cn.com.cyvera.bot.ui.components

import android.content.Context
import android.view.View
import android.widget.TextView

import cn.com.cyvera.uikit.loader.ManualRecordingControlOverlay
import cn.com.cyvera.uikit.loader.ManualTouchRecordLoader

import kotlinx.coroutines.launch

/**
 * The casts assume each classId gets matching arguments; a mismatch throws ClassCastException.
 */
class FlClashPopupMenuClickListener(private val classId: Int, private val first: Any, private val second: Any) : View.OnClickListener {
    override fun onClick(view: View) {
        when (classId) {
            1 -> {
                val button = first as TextView
                val context = second as Context
                // The button is disabled and relabelled first, so further taps do nothing while
                // the cancel runs.
                button.isEnabled = false
                button.text = ManualRecordingControlOverlay.localizedText(context, "取消中", "Cancelling")
                ManualRecordingControlOverlay.cancelRecording(null)
            }
            0 -> {
                val menu = first as FlClashPopupMenu
                val item = second as FlClashPopupMenu.Item
                // Once closing, later taps are ignored, so a second item cannot replace the chosen
                // action; the action runs after the close animation.
                if (!menu.closing) {
                    menu.selected = item.action
                    menu.dismiss()
                }
            }
            else -> {
                val button = first as TextView
                val context = second as Context
                val manualActionInProgress: Boolean
                synchronized(ManualRecordingControlOverlay) {
                    manualActionInProgress = ManualRecordingControlOverlay.manualActionDialogShowing
                }
                // While a manual-action dialog is showing, only a 900 ms status appears, and the
                // button stays enabled.
                if (manualActionInProgress) {
                    ManualRecordingControlOverlay.showTransientStatus(
                        900L,
                        ManualRecordingControlOverlay.localizedText("动作处理中", "Processing action"),
                    )
                    return
                }
                button.isEnabled = false
                button.text = ManualRecordingControlOverlay.localizedText(context, "保存中", "Saving")
                // The run id is read at click time, so the save targets the session that was
                // active then.
                val captureRunId: String?
                synchronized(ManualRecordingControlOverlay) {
                    captureRunId = ManualRecordingControlOverlay.sessionRunId
                }
                // Gesture capture is stopped before the save is launched.
                synchronized(ManualTouchRecordLoader) {
                    ManualTouchRecordLoader.isAcceptingGestures = false
                    ManualTouchRecordLoader.isTracking = false
                }
                ManualRecordingControlOverlay.recordingControlScope.launch {
                    ManualRecordingControlOverlay.saveRecording(captureRunId)
                }
            }
        }
    }
}
