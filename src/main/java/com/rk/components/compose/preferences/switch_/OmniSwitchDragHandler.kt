/*
 * Turns each horizontal drag delta into a change of dragPosition, the thumb place as a fraction
 * from 0 to 1; right-to-left layouts negate the delta.
 */
package com.rk.components.compose.preferences.switch_

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class OmniSwitchDragHandler(
    private val rtl: Boolean,
    private val travel: Float,
    private val dragPosition: MutableFloatState,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(pointerInputChange: PointerInputChange, v: Float) {
        pointerInputChange.consume()
        val movePx = this.rtl.xor(true).let { if (it) v else -v }

        // For example, with a travel of 100 and a 20 px move from 0.3, the result is 0.5.
        val newPos = this@OmniSwitchDragHandler.dragPosition.floatValue + (movePx.div(this@OmniSwitchDragHandler.travel))
        this@OmniSwitchDragHandler.dragPosition.floatValue = newPos.coerceIn(0f, 1f)
    }
}
