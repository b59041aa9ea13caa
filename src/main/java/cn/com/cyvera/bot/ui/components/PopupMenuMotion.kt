package cn.com.cyvera.bot.ui.components

import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** The popup menu's motion maths (FlClashPopupMenu): springs, bumps, blends and the joined outline's distance field. */
object PopupMenuMotion {
    /** A spring released at 0 towards 1: t in seconds, stiffness (angular frequency squared), damping ratio. */
    fun spring(t: Float, stiffness: Float, damping: Float): Float {
        if (t <= 0f) return 0f
        val omega = sqrt(stiffness)
        if (damping >= 1f) return 1f - exp(-omega * t) * (1f + omega * t)
        val damped = omega * sqrt(1f - damping * damping)
        val decay = exp(-damping * omega * t)
        return 1f - decay * (cos(damped * t) + damping * omega / damped * sin(damped * t))
    }

    /** A single hump: 0 at t = 0, 1 at t = peak, falling away after; sharpness makes it narrower. */
    fun bump(t: Float, peak: Float, sharpness: Float): Float {
        if (t <= 0f || peak <= 0f) return 0f
        val x = t / peak
        return (x * exp(1f - x)).pow(sharpness)
    }

    fun mix(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    fun centered(cx: Float, cy: Float, width: Float, height: Float): RectF =
        RectF(cx - width / 2f, cy - height / 2f, cx + width / 2f, cy + height / 2f)

    /**
     * Signed distance of (x, y) to the platter (a rounded rectangle of the given radius) joined to the
     * droplet (a capsule) with a smooth blend of the given width: negative inside.
     */
    fun joinedOutlineDistance(platter: RectF, radius: Float, droplet: RectF, blend: Float, x: Float, y: Float): Float {
        val a = roundedBox(platter, radius, x, y)
        val b = roundedBox(droplet, min(droplet.width(), droplet.height()) / 2f, x, y)
        if (blend <= 0f) return min(a, b)
        val h = max(blend - abs(a - b), 0f) / blend
        return min(a, b) - h * h * blend / 4f
    }

    private fun roundedBox(box: RectF, radius: Float, x: Float, y: Float): Float {
        val r = radius.coerceIn(0f, min(box.width(), box.height()) / 2f)
        val qx = abs(x - box.centerX()) - (box.width() / 2f - r)
        val qy = abs(y - box.centerY()) - (box.height() / 2f - r)
        val outside = sqrt(max(qx, 0f).pow(2) + max(qy, 0f).pow(2))
        return outside + min(max(qx, qy), 0f) - r
    }
}
