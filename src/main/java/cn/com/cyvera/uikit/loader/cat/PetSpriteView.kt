package cn.com.cyvera.uikit.loader.cat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.widget.ImageView

/**
 * The pet on the floating ball. Its art is a plain placeholder: one solid circle, amber at rest and
 * green while it is animating (showing a message), drawn into the sprite atlas it holds.
 */
class PetSpriteView(context: Context) : ImageView(context) {
    @JvmField var animationActive = false
    private var atlas: Bitmap? = null

    /** Draws the current state's frame into the atlas and shows it. */
    fun showFrame() {
        val size = (48 * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val frame = atlas?.takeIf { !it.isRecycled } ?: Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { atlas = it }
        frame.eraseColor(Color.TRANSPARENT)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (animationActive) ACTIVE_COLOR else IDLE_COLOR }
        Canvas(frame).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        setImageBitmap(frame)
    }

    /** Lets go of the atlas bitmap. */
    fun clearSpriteAtlas() {
        atlas?.recycle()
        atlas = null
    }

    companion object {
        const val IDLE_COLOR = 0xFFF59E0B.toInt()
        const val ACTIVE_COLOR = 0xFF22C55E.toInt()
    }
}
