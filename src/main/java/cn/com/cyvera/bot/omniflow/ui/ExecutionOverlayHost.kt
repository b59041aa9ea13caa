package cn.com.cyvera.bot.omniflow.ui

import android.view.WindowManager

/** Which window the execution overlay is shown in. */
enum class ExecutionOverlayHost(val windowType: Int) {
    /** The accessibility service's window: trusted, needs no overlay permission. */
    ACCESSIBILITY(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY),

    /** The app's overlay window: needs the "display over other apps" permission. */
    APPLICATION(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY),
}
