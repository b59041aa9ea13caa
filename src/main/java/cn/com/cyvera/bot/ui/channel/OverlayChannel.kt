package cn.com.cyvera.bot.ui.channel

import android.content.Context
import android.os.Handler
import android.os.Looper
import cn.com.cyvera.uikit.loader.cat.DraggableBallInstance
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The pet overlay channel ("cn.com.cyvera.bot/overlay"): shows and hides the floating pet ball and
 * shows a message in its bubble. The work runs on the main thread.
 */
class OverlayChannel(private val appContext: Context) : MethodChannel.MethodCallHandler {
    private val handler = Handler(Looper.getMainLooper())

    fun setChannel(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val wrapper = MethodResultWrapper(result)
        when (call.method) {
            "showPetOverlay" -> handler.post(`OverlayChannel$$ExternalSyntheticLambda3`(appContext, this, wrapper, 0))
            "hidePetOverlay" -> handler.post(`OverlayChannel$$ExternalSyntheticLambda3`(appContext, this, wrapper, 1))
            "showMessage" -> handler.post { showMessageWithRetry(call.argument<String>("message").orEmpty(), wrapper, 0) }
            else -> wrapper.notImplemented()
        }
    }

    /**
     * Shows the message, or tries again a little later (at most MAX_RETRIES times) while the ball has
     * just been put on screen and is not laid out yet.
     */
    fun showMessageWithRetry(message: String, wrapper: MethodResultWrapper, retryCount: Int) {
        val loader = DraggableBallInstance.overlay
        if (loader != null && loader.isAttachedToWindow && !loader.container.isLaidOut && retryCount < MAX_RETRIES) {
            handler.postDelayed(`OverlayChannel$$ExternalSyntheticLambda1`(this, message, wrapper, retryCount), RETRY_DELAY_MS)
            return
        }
        showMessage(message, wrapper)
    }

    companion object {
        const val CHANNEL = "cn.com.cyvera.bot/overlay"
        private const val MAX_RETRIES = 5
        private const val RETRY_DELAY_MS = 200L

        @JvmStatic
        fun showMessage(s: String, wrapper: MethodResultWrapper) {
            try {
                val appContext = cn.com.cyvera.uikit.loader.cat.DraggableBallInstance.appContext
                // Without an application context, no overlay is created and no message shows,
                // yet the call still reports success.
                val loader = if (appContext == null) {
                    null
                } else {
                    // The overlay loader is created once and cached for later messages.
                    cn.com.cyvera.uikit.loader.cat.DraggableBallInstance.overlay ?: run {
                        val newLoader = cn.com.cyvera.uikit.loader.cat.DraggableBallLoader(appContext)
                        cn.com.cyvera.uikit.loader.cat.DraggableBallInstance.overlay = newLoader
                        newLoader
                    }
                }
                loader?.message(s, null)
                wrapper.success(true)
            } catch (e: Exception) {
                cn.com.cyvera.baselib.util.OmniLog.e("OverlayChannel", "Failed to show message: ${e.message}", e)
                wrapper.error(null, "SHOW_MESSAGE_FAILED", e.message)
            }
        }
    }
}
