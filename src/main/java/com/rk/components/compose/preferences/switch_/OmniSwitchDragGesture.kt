/*
 * Builds the pointer-input handler that lets the user drag the switch thumb sideways. On drag
 * start it stops any running thumb animation, copies the animation's value into dragPosition and
 * raises dragging, so drawing follows dragPosition. OmniSwitchDragHandler then moves dragPosition
 * by each drag delta, and OmniSwitchSeekLauncher settles the thumb and reports any change when the
 * drag ends. The current* holders are read only at drag end or cancel, so they give the latest
 * enabled state, checked state and callback rather than the ones present when the handler was
 * built.
 */
package com.rk.components.compose.preferences.switch_

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun omniSwitchDragGesture(
    enabled: Boolean,
    position: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    dragPosition: MutableFloatState,
    dragging: MutableState<Boolean>,
    currentEnabled: MutableState<Boolean>,
    currentChecked: MutableState<Boolean>,
    currentOnCheckedChange: MutableState<(Boolean) -> Unit>,
    rtl: Boolean,
    travel: Float,
): PointerInputEventHandler = PointerInputEventHandler {
    // When the switch is disabled no detector is installed, so the handler returns at once and
    // drags are ignored.
    if (enabled) {
        // Starts dragging from the thumb's current position.
        val onDragStart = { _: Offset ->
            scope.launch { position.stop() }
            dragPosition.floatValue = position.value
            dragging.value = true
        }
        val onDragEnd = OmniSwitchSeekLauncher(
            scope,
            dragPosition,
            position,
            dragging,
            currentEnabled,
            currentChecked,
            currentOnCheckedChange,
        )
        // Returns the thumb to the checked state it had before the drag.
        val onDragCancel = {
            scope.launch { position.animateTo(if (currentChecked.value) 1f else 0f) }
            dragging.value = false
        }
        val onDrag =
            OmniSwitchDragHandler(
                rtl = rtl,
                travel = travel,
                dragPosition = dragPosition,
            )

        detectHorizontalDragGestures(
            onDragStart = onDragStart,
            onDragEnd = onDragEnd,
            onDragCancel = onDragCancel,
            onHorizontalDrag = onDrag,
        )
    }
}
