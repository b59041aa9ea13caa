/*
 * Both launched effects restart when their keys change, omniSwitchReset on checked or enabled and
 * omniSwitchClear on dragging, and each also runs on first composition.
 */
package com.rk.components.compose.preferences.switch_

import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

// Ends dragging once the switch is disabled.
@Composable
internal fun omniSwitchReset(
    checked: Boolean,
    enabled: Boolean,
    dragging: MutableState<Boolean>,
) = LaunchedEffect(checked, enabled) {
    // A change of checked alone leaves dragging untouched.
    if (!enabled) {
        dragging.value = false
    }
}

// Clears a pending press interaction.
@Composable
internal fun omniSwitchClear(
    dragging: Boolean,
    press: MutableState<PressInteraction.Press?>,
) = LaunchedEffect(dragging) {
    if (press.value != null) {
        press.value = null
    }
}
