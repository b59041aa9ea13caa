/*
 * A popup menu that grows a fixed-width rounded card out of its anchor view and shrinks it back
 * again. The constructor builds a full-screen PopupWindow whose root holds the scrolling list
 * card, plus a MotionView overlay for the animation. animateIn runs once the list has a size: it
 * places the card, snapshots it, hides the anchor and drives MotionView.open from 0 to 1, then
 * swaps the overlay for the real list. dismiss reverses this with a closing Frame that starts from
 * the last frame drawn. dispose finally restores the anchor, removes the window, frees the
 * snapshots and runs the chosen action.
 */
package cn.com.cyvera.bot.ui.components

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView

import androidx.core.graphics.withScale
import androidx.core.graphics.withTranslation

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

/** FlClash-style popup menu that morphs between its anchor and the menu card. */
class FlClashPopupMenu(private val anchor: View, internal val dark: Boolean, items: List<Item>) {
    /**
     * A menu entry; its action is not run on click, but copied into selected and invoked only
     * after the menu is disposed, and only if the anchor is still attached.
     */
    data class Item(val label: String, val action: () -> Unit)
    /**
     * One animation state in dp: the card-shaped platter and its corner radius, the droplet rect
     * where the anchor snapshot is drawn, reveal and glyph as the alphas of the menu and anchor
     * images, blur in dp, and blend as the width of the smooth join between platter and droplet (0
     * turns the join off).
     */
    internal data class Frame(
        val platter: RectF,
        val radius: Float,
        val droplet: RectF,
        val reveal: Float,
        val glyph: Float,
        val blur: Float,
        val blend: Float,
    )

    /**
     * Focusable full-screen window; routing the framework's dismiss calls to the menu makes every
     * system close animate, so removeWindow (used only by dispose) is the one path that really
     * removes it.
     */
    internal inner class MenuWindow(root: FrameLayout) : PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true) {
        override fun dismiss() = this@FlClashPopupMenu.dismiss()
        fun removeWindow() = super.dismiss()
    }

    private val density = anchor.resources.displayMetrics.density
    private val surface = if (dark) Color.rgb(33, 33, 33) else Color.WHITE
    internal val textColor = if (dark) Color.rgb(243, 243, 243) else Color.rgb(22, 22, 22)
    /**
     * Captured at construction so dispose can put the anchor back after animateIn sets its alpha
     * to 0.
     */
    private val originalAlpha = anchor.alpha
    /**
     * One-way flag; once set, dismiss, dispose, animateIn and the animator's end handler all do
     * nothing.
     */
    internal var disposed = false
        private set
    /**
     * Set by dismiss; it makes the animator's end handler dispose instead of showing the list, and
     * makes onDraw fit the menu image rather than clip it.
     */
    var closing = false
    var selected: (() -> Unit)? = null
    /**
     * At most one animator is tracked; each animate call replaces it, and dismiss cancels an
     * unfinished open before starting the close.
     */
    private var animator: ValueAnimator? = null
    /**
     * Drawn inside the droplet with the frame's glyph alpha, and recycled by dispose.
     */
    internal var sourceImage: Bitmap? = null
    /**
     * Bitmap of the card, taken in animateIn and redrawn by dismiss, so the morph shows the list
     * without laying it out each frame.
     */
    private var menuImage: Bitmap? = null

    internal val context: Context get() = anchor.context
    /**
     * Taps on the root outside the card close the menu.
     */
    internal val root = FrameLayout(anchor.context).apply {
        clipChildren = false
        clipToPadding = false
        setOnClickListener { _ -> dismiss() }
    }
    internal val rows = LinearLayout(anchor.context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(8), dp(8), dp(8), dp(8))
    }
    internal val list = ScrollView(anchor.context).apply {
        isFillViewport = false
        isVerticalScrollBarEnabled = false
        addView(rows, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The 24 dp corner matches the radius that open(1f) snaps to, so the swap from overlay to
        // real card shows no jump.
        background = GradientDrawable().apply { setColor(surface); cornerRadius = dp(24).toFloat() }
        clipToOutline = true
        elevation = dp(8).toFloat()
        // A fixed-width card; the popup's root places it beside the anchor (animateIn).
        layoutParams = FrameLayout.LayoutParams(dp(MENU_WIDTH_DP), ViewGroup.LayoutParams.WRAP_CONTENT)
    }
    internal val motion = MotionView(anchor.context)
    /**
     * With a transparent background and clipping off, the window covers the whole screen;
     * animationStyle 0 leaves only the morph as the visible transition.
     */
    internal val window = MenuWindow(root).apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isOutsideTouchable = true
        isClippingEnabled = false
        animationStyle = 0
        inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        elevation = 0f
    }

    fun dismiss() {
        // Guarding on both flags makes repeat calls, such as a window dismiss during the close
        // animation, a no-op.
        if (disposed || closing) return
        closing = true
        animator?.cancel()
        // The animated close needs a showing window and motion.ready (animateIn has set source,
        // card and frame); otherwise, or with system animations off, the menu is disposed at once.
        if (window.isShowing && motion.ready && ValueAnimator.areAnimatorsEnabled()) {
            // The snapshot is refreshed only if the real list is showing, so the close picks up
            // the current scroll position; closing in mid-open keeps the earlier snapshot.
            if (list.visibility == View.VISIBLE) menuImage?.let { list.draw(Canvas(it)) }
            list.visibility = View.INVISIBLE
            motion.visibility = View.VISIBLE
            // The close starts from whatever frame was last drawn, even one from the middle of the
            // open.
            motion.closeFrom = motion.frame
            // Over the 500 ms, phase runs from 0 to .5; the spring and bump shapes depend on
            // phase.
            animate(500L) { value ->
                val phase = value * .5f
                val start = motion.closeFrom
                val target = start.platter
                // fade stays 1 until phase .4 and eases to 0 by .5; at the end spring is forced to
                // exactly 1 and both bumps to 0, so the last frame sits on the anchor.
                val fade = 1f - EASE_IN.getInterpolation(((phase - .4f) / .1f).coerceIn(0f, 1f))
                val spring = 1f + ((PopupMenuMotion.spring(phase, 165f, .8f) - 1f) * fade)
                val dy = target.centerY() - motion.source.centerY()
                // The lift is 21% of the vertical distance, capped at 22 dp; for example dy = -200
                // gives min(42, 22) = 22, applied upward.
                val barY = min(.21f * abs(dy), 22f)
                val barLift = PopupMenuMotion.bump(phase, .072f, 2.4f) * sign(dy) * barY * fade
                val impact = PopupMenuMotion.bump(phase, .176f, 4.9f) * sign(dy) * min(abs(dy) * .25f, 19f) * fade
                // Shrinks toward .41 of the anchor's smaller side over the card's larger side; for
                // a 40×40 anchor and a 220×300 card that is 16.4 / 300 ≈ .055.
                val scale = PopupMenuMotion.mix(1f, min(motion.source.width(), motion.source.height()) * .41f / maxOf(target.width(), target.height()), spring)
                val platter = PopupMenuMotion.centered(
                    PopupMenuMotion.mix(target.centerX(), motion.source.centerX(), spring),
                    PopupMenuMotion.mix(target.centerY(), motion.source.centerY(), spring) + barLift,
                    (target.width() * scale).coerceAtLeast(0f),
                    (PopupMenuMotion.mix(target.height(), target.width(), spring) * scale).coerceAtLeast(0f),
                )
                val targetDroplet = start.droplet
                val droplet = PopupMenuMotion.centered(
                    PopupMenuMotion.mix(targetDroplet.centerX(), motion.source.centerX(), spring),
                    PopupMenuMotion.mix(targetDroplet.centerY(), motion.source.centerY(), spring) - impact,
                    PopupMenuMotion.mix(targetDroplet.width(), motion.source.width(), spring),
                    PopupMenuMotion.mix(targetDroplet.height(), motion.source.height(), spring),
                )
                // The menu image fades out during the first .1 of phase, which is the first 100
                // ms.
                val reveal = start.reveal * (1f - EASE_OUT.getInterpolation((phase / .1f).coerceIn(0f, 1f)))
                motion.frame = Frame(
                    platter,
                    (PopupMenuMotion.mix(start.radius, target.width() / 2f, spring) * scale).coerceAtLeast(0f),
                    droplet,
                    reveal,
                    PopupMenuMotion.mix(start.glyph, 1f, GLYPH.getInterpolation((phase / .47f).coerceIn(0f, 1f))),
                    (1f - reveal) * 8f,
                    28f * min(1f, phase / .05f) * (1f - EASE_IN_OUT.getInterpolation(((value - .6f) / .3f).coerceIn(0f, 1f))),
                )
                motion.invalidate()
            }
        } else {
            // The callback and the attachment state are read before dispose, because dispose
            // clears selected and removes the window.
            val callback = selected
            val attached = anchor.isAttachedToWindow
            dispose()
            if (attached) callback?.invoke()
        }
    }

    internal fun dispose() {
        // Idempotent, so the end handler and dismiss can both reach it safely.
        if (disposed) return
        disposed = true
        selected = null
        // Cancelling fires onAnimationCancel before onAnimationEnd, so the end handler skips its
        // own dispose.
        animator?.cancel()
        animator = null
        anchor.alpha = originalAlpha
        // The window is removed before the bitmaps are recycled, so no draw pass touches a
        // recycled bitmap.
        window.removeWindow()
        motion.contentNode.discardDisplayList()
        motion.sourceNode.discardDisplayList()
        sourceImage?.recycle()
        menuImage?.recycle()
        sourceImage = null
        menuImage = null
    }

    /**
     * Runs once the popup has laid the list out: places the card under the anchor (kept inside the
     * window), snapshots both, and morphs from the anchor into the card. Without system animations the
     * card shows at once.
     */
    internal fun animateIn() {
        // A zero-sized list means layout has not happened yet, and the placement below would be
        // wrong.
        if (disposed || closing || !anchor.isAttachedToWindow || list.width == 0 || list.height == 0) return
        // Both screen positions are read so the anchor can be placed in root coordinates, even if
        // the window is offset.
        val origin = IntArray(2).also(root::getLocationOnScreen)
        val at = IntArray(2).also(anchor::getLocationOnScreen)
        val anchorLeft = (at[0] - origin[0]).toFloat()
        val anchorTop = (at[1] - origin[1]).toFloat()
        val margin = dp(8).toFloat()
        // Right-aligns the card with the anchor and clamps it inside the window; the max keeps the
        // range valid when the card is wider than the space. Example: root 1080 px, card 660,
        // anchor right edge 1040 and margin 24 give 380, inside [24, 396].
        val cardLeft = (anchorLeft + anchor.width - list.width).coerceIn(margin, max(margin, root.width - list.width - margin))
        val below = anchorTop + anchor.height + margin
        // The card goes below the anchor if it fits, otherwise above it, never nearer the top than
        // the margin.
        val cardTop = if (below + list.height <= root.height - margin) below else max(margin, anchorTop - margin - list.height)
        list.x = cardLeft
        list.y = cardTop
        menuImage = Bitmap.createBitmap(list.width, list.height, Bitmap.Config.ARGB_8888).also { list.draw(Canvas(it)) }
        // Converted to dp because MotionView draws under a density scale.
        motion.source = RectF(anchorLeft / density, anchorTop / density, (anchorLeft + anchor.width) / density, (anchorTop + anchor.height) / density)
        motion.card = RectF(cardLeft / density, cardTop / density, (cardLeft + list.width) / density, (cardTop + list.height) / density)
        // The overlay stands in for the anchor while the animation runs.
        anchor.alpha = 0f
        // Sets frame before ready becomes true, since onDraw and dismiss read it.
        motion.open(0f)
        motion.ready = true
        motion.visibility = View.VISIBLE
        if (!ValueAnimator.areAnimatorsEnabled()) {
            motion.open(1f)
            motion.visibility = View.GONE
            list.visibility = View.VISIBLE
            return
        }
        animate(OPEN_DURATION_MS) { motion.open(it) }
    }

    private fun animate(duration: Long, update: (Float) -> Unit) {
        // The animator is linear from 0 to 1; all easing comes from the spring and bump shapes
        // inside each update.
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            interpolator = LinearInterpolator()
            addUpdateListener { update(it.animatedValue as Float) }
            addListener(object : AnimatorListenerAdapter() {
                // The flag belongs to each listener, because cancel also triggers onAnimationEnd,
                // and a cancelled open must not show the list or dispose.
                private var cancelled = false
                override fun onAnimationEnd(animation: Animator) {
                    if (!cancelled && !disposed) {
                        if (closing) {
                            val callback = selected
                            val attached = anchor.isAttachedToWindow
                            dispose()
                            if (attached) callback?.invoke()
                        } else {
                            // When the open ends, the overlay is swapped for the real, interactive
                            // list.
                            motion.visibility = View.GONE
                            list.visibility = View.VISIBLE
                        }
                    }
                }
                override fun onAnimationCancel(animation: Animator) { cancelled = true }
            })
            start()
        }
    }

    /**
     * Draws every frame of the morph; its lateinit fields are set by animateIn, and ready guards
     * every read.
     */
    internal inner class MotionView(context: Context) : View(context) {
        lateinit var source: RectF
        lateinit var frame: Frame
        lateinit var closeFrom: Frame
        lateinit var card: RectF
        var ready = false
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val contentNode = RenderNode("FlClash menu content")
        val sourceNode = RenderNode("FlClash menu source")

        /**
         * Consumes all touches during the morph; lifting a finger starts the close.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) dismiss()
            return true
        }

        /**
         * On API 31+ with a hardware canvas, the bitmap is recorded into a RenderNode and blurred
         * there, scaled onto the destination; otherwise it is drawn plainly and the blur is
         * dropped.
         */
        private fun drawImage(canvas: Canvas, image: Bitmap, destination: RectF, alpha: Float, blurRadius: Float, node: RenderNode) {
            if (alpha <= 0f || destination.isEmpty) return
            paint.alpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && canvas.isHardwareAccelerated && blurRadius > .1f) {
                node.setPosition(0, 0, image.width, image.height)
                node.beginRecording().drawBitmap(image, 0f, 0f, null)
                node.endRecording()
                node.setRenderEffect(RenderEffect.createBlurEffect(blurRadius * density, blurRadius * density, Shader.TileMode.CLAMP))
                node.alpha = alpha.coerceIn(0f, 1f)
                canvas.withTranslation(destination.left, destination.top) {
                    scale(destination.width() / image.width, destination.height() / image.height)
                    drawRenderNode(node)
                }
            } else {
                canvas.drawBitmap(image, null, destination, paint)
            }
            // The paint is also used to fill the shape, so its alpha is reset.
            paint.alpha = 255
        }

        override fun onDraw(canvas: Canvas) {
            if (!ready) return
            val state = frame
            val droplet = state.droplet
            val platter = state.platter
            canvas.withScale(density, density) {
                val radius = state.radius
                val polygon = Path().apply {
                    addRoundRect(platter, radius, radius, Path.Direction.CW)
                    // The droplet is a pill whose radius is half its smaller side, merged with the
                    // rounded platter.
                    op(Path().apply { addRoundRect(droplet, min(droplet.width(), droplet.height()) / 2f, min(droplet.width(), droplet.height()) / 2f, Path.Direction.CW) }, Path.Op.UNION)
                }
                val blend = state.blend
                // The negated test also skips a NaN blend.
                if (!(blend <= 0f) && !droplet.isEmpty) {
                    // March rays out of the droplet centre to trace the blended outline of platter and droplet.
                    val concave = Path()
                    val dropletRadius = max(droplet.width(), droplet.height()) / 2f
                    val maxLength = max(platter.width(), platter.height()) + dropletRadius + blend
                    // 128 rays, one every 2π/128 radians, each giving one vertex of the join
                    // outline.
                    repeat(128) { index ->
                        val angle = 2f * Math.PI.toFloat() * index / 128f
                        val dx = cos(angle.toDouble()).toFloat()
                        val dy = sin(angle.toDouble()).toFloat()
                        var inside = 0f
                        var sampled = 0f
                        while (sampled < maxLength) {
                            val distance = PopupMenuMotion.joinedOutlineDistance(platter, radius, droplet, blend, droplet.centerX() + dx * sampled, droplet.centerY() + dy * sampled)
                            // While the sample is inside (negative or NaN distance), step by the
                            // distance but at least .5 dp; the first outside sample brackets the
                            // edge.
                            if (!(distance >= 0f)) {
                                inside = sampled
                                sampled += max(.5f, -distance)
                                continue
                            }
                            // Four halvings narrow the bracket to 1/16 of the last step. If no
                            // edge is found within maxLength, the vertex stays at the last inside
                            // point.
                            repeat(4) {
                                val candidate = (inside + sampled) / 2f
                                if (PopupMenuMotion.joinedOutlineDistance(platter, radius, droplet, blend, droplet.centerX() + dx * candidate, droplet.centerY() + dy * candidate) < 0f) inside = candidate else sampled = candidate
                            }
                            break
                        }
                        val x = droplet.centerX() + dx * inside
                        val y = droplet.centerY() + dy * inside
                        if (index == 0) concave.moveTo(x, y) else concave.lineTo(x, y)
                    }
                    concave.close()
                    // The traced outline adds the smooth bridge between droplet and platter to the
                    // hard union.
                    polygon.op(concave, Path.Op.UNION)
                }
                paint.color = surface
                drawPath(polygon, paint)
                sourceImage?.let { drawImage(this, it, droplet, state.glyph, 0f, sourceNode) }
                if (state.reveal > 0f) {
                    save()
                    // The image is clipped to the platter only while opening.
                    if (!closing) clipPath(Path().apply { addRoundRect(platter, radius, radius, Path.Direction.CW) })
                    // Opening scales by width and lets the clip cut the height; closing fits the
                    // whole image. Example: platter 110×80 and card 220×300 give 110×150 clipped
                    // when opening, but min(.5, .267) ≈ 58.7×80 when closing.
                    val scaleX = if (closing) min(platter.width() / card.width(), platter.height() / card.height()) else platter.width() / card.width()
                    val scale = scaleX
                    val rect = PopupMenuMotion.centered(platter.centerX(), platter.centerY(), card.width() * scale, card.height() * scale)
                    menuImage?.let { drawImage(this, it, rect, state.reveal, state.blur, contentNode) }
                    restore()
                }
            }
        }

        fun open(value: Float) {
            // phase runs from 0 to .45 across the 450 ms open.
            val phase = value * .45f
            val spring = PopupMenuMotion.spring(phase, 400f, .754f)
            val scale = PopupMenuMotion.mix(min(source.width(), source.height()) * .41f / card.width(), 1f, spring)
            // The height moves from the card width to the card height, so the platter starts
            // square.
            val height = PopupMenuMotion.mix(card.width(), card.height(), spring)
            val dy = card.centerY() - source.centerY()
            // An overshoot toward the card that grows with the distance; dy = 100 gives 12.4 + 23
            // = 35.4 dp times the bump.
            val bump = PopupMenuMotion.bump(phase, .098f, 3.3f) * ((abs(dy) * .124f + min(1f, abs(dy) / 30f) * 23f) * sign(dy))
            val platter = PopupMenuMotion.centered(
                PopupMenuMotion.mix(source.centerX(), card.centerX(), spring),
                PopupMenuMotion.mix(source.centerY(), card.centerY(), spring) + bump,
                (card.width() * scale).coerceAtLeast(0f),
                (height * scale).coerceAtLeast(0f),
            )
            // Capped at half the height; the second, later spring brings it down to 24 dp as it
            // settles.
            val radius = (minOf(height / 2f, 24f + card.width() * .48f * (1f - PopupMenuMotion.spring((phase - .07f).coerceAtLeast(0f), 324f, .75f))) * scale).coerceAtLeast(0f)
            val focusPadding = maxOf(source.width(), source.height()) * .25f / 2f + 36f
            val cleanArea = RectF(card).apply { inset(focusPadding, focusPadding) }
            // The droplet moves a quarter of the way toward the card centre, clamped inside the
            // card inset by focusPadding; if the inset is empty, it goes to the card centre.
            val focusX = if (cleanArea.isEmpty) card.centerX() else PopupMenuMotion.mix(source.centerX(), card.centerX(), .25f).coerceIn(cleanArea.left, cleanArea.right)
            val focusY = if (cleanArea.isEmpty) card.centerY() else PopupMenuMotion.mix(source.centerY(), card.centerY(), .25f).coerceIn(cleanArea.top, cleanArea.bottom)
            val focusScale = PopupMenuMotion.mix(1f, .25f, spring)
            val droplet = PopupMenuMotion.centered(
                PopupMenuMotion.mix(source.centerX(), focusX, spring),
                PopupMenuMotion.mix(source.centerY(), focusY, spring),
                source.width() * focusScale,
                source.height() * focusScale,
            )
            val reveal = spring.coerceIn(0f, 1f)
            // The anchor image fades out while reveal rises from 0 to .25.
            val glyph = 1f - min(1f, reveal / .25f)
            val blur = sqrt((4f * (1f - reveal)).pow(2) + (PopupMenuMotion.bump(phase, .069f, 2.1f) * 1.9f).pow(2))
            frame = Frame(platter, radius, droplet, reveal, glyph, blur, 28f)
            // The final value snaps to the exact card geometry, with no blur or join, so the swap
            // to the real list does not shift.
            if (value == 1f) frame = Frame(RectF(card), 24f, droplet, 1f, 0f, 0f, 0f)
            invalidate()
        }
    }

    /**
     * Rounds to the nearest pixel; 220 dp at density 2.625 gives 577.5 + .5, which is 578 px.
     */
    internal fun dp(value: Int) = (value * density + .5f).toInt()

    companion object {
        private const val MENU_WIDTH_DP = 220
        private const val OPEN_DURATION_MS = 450L
        // Cubic Bézier curves for the close's fades and its glyph return.
        private val EASE_IN = PathInterpolator(.42f, 0f, 1f, 1f)
        private val EASE_OUT = PathInterpolator(0f, 0f, .58f, 1f)
        private val EASE_IN_OUT = PathInterpolator(.42f, 0f, .58f, 1f)
        private val GLYPH = PathInterpolator(.25f, .1f, .25f, 1f)
    }
}
