/*
 * Draws the switch on a DrawScope: a 52 by 32 dp rounded track centred in the canvas, a
 * pill-shaped thumb, shadow layers and a focus ring. The thumb fraction comes from dragPosition
 * while dragging and from the position animation otherwise. That fraction sets the track and thumb
 * colours, where the thumb sits and how far it stretches. checkedProgress separately grows the
 * thumb, fades in its shadow and blends its colour towards white. Each call reads the current
 * values of the states it was given and keeps nothing between frames.
 */
package com.rk.components.compose.preferences.switch_

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Animatable
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

internal class OmniSwitchDrawer(
    private val position: Animatable<Float, AnimationVector1D>,
    private val checkedProgress: Animatable<Float, AnimationVector1D>,
    private val checked: Boolean,
    private val colorScheme: ColorScheme,
    private val rtl: Boolean,
    private val dragging: MutableState<Boolean>,
    private val dragPosition: MutableFloatState,
    private val focused: State<Boolean>,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // During a drag the thumb follows dragPosition directly instead of the animated value.
        val v1 = if (this.dragging.value) this.dragPosition.floatValue else this.position.value
        val fractionFloat = v1.coerceIn(0f, 1f)
        // The squish is zero at either end and 1 at the midpoint, so with checkedProgress at 0 the
        // thumb is 24 dp wide at rest and 34 dp at fraction 0.5.
        val thumbSquish = sin(PI.toFloat() * fractionFloat)
        val checkedLerpFraction = this.checkedProgress.value
        val trackWidth = with(drawScope) { 52.dp.toPx() }
        val trackHeight = with(drawScope) { 32.dp.toPx() }
        // Centres the track both ways within the canvas.
        val trackLeft = (drawScope.size.width - trackWidth) / 2f
        val trackTop = (drawScope.size.height - trackHeight) / 2f
        val trackTopLeft = Offset(trackLeft, trackTop)
        val trackSize = Size(trackWidth, trackHeight)
        val trackCornerRadius = trackHeight / 2f

        // Colours blend by thumb fraction, so mid-drag they sit between two shades; checked and
        // unchecked use different colour pairs.
        val trackColor =
            if (this.checked) {
                lerp(
                    this.colorScheme.surfaceContainerHighest,
                    this.colorScheme.primary,
                    fractionFloat,
                )
            } else {
                lerp(
                    this.colorScheme.surfaceContainerHighest.copy(alpha = 0.12f),
                    this.colorScheme.onSurface.copy(alpha = 0.12f),
                    fractionFloat,
                )
            }
        val primaryColor =
            if (this.checked) {
                lerp(this.colorScheme.outline, this.colorScheme.onPrimary, fractionFloat)
            } else {
                lerp(
                    this.colorScheme.onSurface.copy(alpha = 0.38f),
                    this.colorScheme.surface,
                    fractionFloat,
                )
            }

        drawScope.drawRoundRect(
            color = trackColor,
            topLeft = trackTopLeft,
            size = trackSize,
            cornerRadius = CornerRadius(trackCornerRadius),
        )

        // The thumb stretches while moving and grows towards 40dp as checkedProgress rises.
        val thumbWidth =
            (10f * thumbSquish + 24f).let { initSquish ->
                with(drawScope) {
                    ((10f * thumbSquish + 40f - initSquish) * checkedLerpFraction + initSquish).dp.toPx()
                }
            }
        // Height drops by up to 2 dp at mid-travel and grows from 24 towards 40 dp with
        // checkedProgress; a radius of half the height keeps the ends round.
        val thumbHeight =
            (24f - thumbSquish * 2f).let { initSquish ->
                with(drawScope) {
                    ((40f - thumbSquish * 2f - initSquish) * checkedLerpFraction + initSquish).dp.toPx()
                }
            }
        val thumbRadius = thumbHeight / 2f
        // In right-to-left layouts the fraction is mirrored, so 0 puts the thumb at the right end.
        val thumbUnchecked = (1f - v1).takeIf { this.rtl } ?: v1
        // The thumb centre covers trackWidth minus trackHeight, which is 20 dp, moving from 16 dp
        // to 36 dp inside the track's left edge; subtracting half the width keeps it centred there
        // however far it stretches.
        val thumbStartX =
            (trackWidth - trackHeight) * thumbUnchecked + (trackLeft + trackCornerRadius) - thumbWidth / 2f
        val thumbTopY = drawScope.size.height / 2f - thumbRadius
        val thumbTopLeft = Offset(thumbStartX, thumbTopY)
        val thumbSize = Size(thumbWidth, thumbHeight)

        // Shadows are skipped while checkedProgress is 0, since their alpha would be zero.
        if (checkedLerpFraction > 0f) {
            // Three layers run from 3 dp down to 1 dp. Each grows by its elevation on every side
            // and shifts down by 2 dp minus that elevation. The largest is drawn first, so the
            // overlaps darken towards the thumb.
            for (elevation in 3 downTo 1) {
                drawScope.run {
                    val offsetY = drawScope.run { elevation.dp.toPx() }
                    val shadowColor = Color.Black.copy(alpha = 0.035f * checkedLerpFraction)
                    val shadowOffset = thumbTopLeft + Offset(
                        -offsetY,
                        drawScope.run { 2.dp.toPx() } - offsetY,
                    )
                    val shadowSize = Size(
                        thumbWidth + offsetY * 2f,
                        thumbHeight + offsetY * 2f,
                    )
                    val shadowRadius = thumbRadius + offsetY
                    drawRoundRect(
                        color = shadowColor,
                        topLeft = shadowOffset,
                        size = shadowSize,
                        cornerRadius = CornerRadius(shadowRadius),
                    )
                }
            }
        }

        // Drawn after the shadows so it covers them.
        drawScope.drawRoundRect(
            color = lerp(primaryColor, Color.White, checkedLerpFraction),
            topLeft = thumbTopLeft,
            size = thumbSize,
            cornerRadius = CornerRadius(thumbRadius),
        )

        // The 2 dp ring sits 3 dp outside the track and appears only when the switch is both
        // focused and checked.
        if (this.focused.value && this.checked) {
            val focusOffset = drawScope.run { 3.dp.toPx() }
            val focusTopLeft = trackTopLeft - Offset(focusOffset, focusOffset)
            val focusSize = Size(trackWidth + focusOffset * 2f, trackHeight + focusOffset * 2f)
            val focusRadius = trackCornerRadius + focusOffset
            drawScope.drawRoundRect(
                color = this.colorScheme.primary,
                topLeft = focusTopLeft,
                size = focusSize,
                cornerRadius = CornerRadius(focusRadius),
                style = Stroke(width = drawScope.run { 2.dp.toPx() }),
            )
        }
    }
}
