package cn.com.cyvera.uikit.loader.cat

import android.annotation.SuppressLint
import android.content.Context

/** The one floating pet ball of the app (set up by App with the application context). */
@SuppressLint("StaticFieldLeak")
object DraggableBallInstance {
    @JvmField var appContext: Context? = null
    @JvmField var overlay: DraggableBallLoader? = null

    /** Shows the ball, creating it on first use; false before App has set the context. */
    @JvmStatic
    fun loadBall(): Boolean {
        val context = appContext ?: return false
        val loader = overlay ?: DraggableBallLoader(context).also { overlay = it }
        loader.show()
        return loader.isAttachedToWindow
    }
}
