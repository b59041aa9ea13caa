package cn.com.cyvera.androidgui

import android.content.Context
import android.provider.Settings
import android.view.WindowManager
import cn.com.cyvera.accessibility.service.AssistsService

/**
 * Where an overlay window goes: the accessibility service's own window (trusted, no overlay
 * permission needed) or the app's overlay window (needs the "display over other apps" permission).
 */
class AndroidGuiOverlayHandle(val context: Context, val windowType: Int, val trusted: Boolean) {
    val windowManager: WindowManager get() = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    companion object {
        /** The accessibility service's window when it is connected, else the app's when it may draw overlays, else null. */
        fun current(context: Context): AndroidGuiOverlayHandle? {
            AssistsService.readyInstance()?.let {
                return AndroidGuiOverlayHandle(it, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, true)
            }
            val app = context.applicationContext ?: context
            return if (Settings.canDrawOverlays(app)) {
                AndroidGuiOverlayHandle(app, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, false)
            } else {
                null
            }
        }
    }
}
