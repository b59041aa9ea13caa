/*
 * Runs when a drag ends. It captures the final dragPosition, then in a coroutine hands the thumb
 * back to the position animation, decides the checked state and animates to 0 or 1.
 */
package com.rk.components.compose.preferences.switch_

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OmniSwitchSeekLauncher(
    private val scope: CoroutineScope,
    private val dragPosition: MutableFloatState,
    private val position: Animatable<Float, AnimationVector1D>,
    private val dragging: MutableState<Boolean>,
    private val currentEnabled: MutableState<Boolean>,
    private val currentChecked: MutableState<Boolean>,
    private val currentOnCheckedChange: MutableState<(Boolean) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // Read before launching, so the value from the moment the drag ends is kept even if
        // dragPosition changes later.
        val v = dragPosition.floatValue

        // Settles the thumb where the drag ended and reports a changed state.
        this@OmniSwitchSeekLauncher.scope.launch {
            // Snapping before clearing dragging lets the drawer switch from dragPosition to
            // position without a jump.
            this@OmniSwitchSeekLauncher.position.snapTo(v)
            this@OmniSwitchSeekLauncher.dragging.value = false
            val target =
                if (this@OmniSwitchSeekLauncher.currentEnabled.value) {
                    // Halfway or beyond counts as checked: 0.5 gives true and 0.49 gives false.
                    v >= 0.5f
                } else {
                    this@OmniSwitchSeekLauncher.currentChecked.value
                }
            // The callback fires only for a real change; a disabled switch keeps its state and
            // never fires it.
            if (target != this@OmniSwitchSeekLauncher.currentChecked.value) {
                this@OmniSwitchSeekLauncher.currentOnCheckedChange.value(target)
            }
            this@OmniSwitchSeekLauncher.position.animateTo(if (target) 1f else 0f)
        }
    }
}
