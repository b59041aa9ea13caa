package com.rk.components.compose.preferences.switch_

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * The app's switch: a tap toggles it, a horizontal drag moves the thumb and settles it where it is let
 * go, and the thumb swells while it is held or dragged.
 */
@Composable
fun OmniSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val scope = rememberCoroutineScope()
    val position = remember { Animatable(if (checked) 1f else 0f) }
    val checkedProgress = remember { Animatable(0f) }
    val dragPosition = remember { mutableFloatStateOf(0f) }
    val dragging = remember { mutableStateOf(false) }
    val press = remember { mutableStateOf<PressInteraction.Press?>(null) }
    val currentEnabled = remember { mutableStateOf(enabled) }.apply { value = enabled }
    val currentChecked = remember { mutableStateOf(checked) }.apply { value = checked }
    val currentOnCheckedChange = remember { mutableStateOf(onCheckedChange) }.apply { value = onCheckedChange }
    val interactionSource = remember { MutableInteractionSource() }
    val focused = interactionSource.collectIsFocusedAsState()
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // The thumb's centre travels the track's width less its height: 52dp - 32dp.
    val travel = with(LocalDensity.current) { 20.dp.toPx() }

    omniSwitchReset(checked, enabled, dragging)
    omniSwitchClear(dragging.value, press)
    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect { interaction ->
            press.value = interaction as? PressInteraction.Press
        }
    }
    LaunchedEffect(checked) {
        if (!dragging.value) position.animateTo(if (checked) 1f else 0f)
    }
    LaunchedEffect(press.value != null || dragging.value) {
        checkedProgress.animateTo(if (press.value != null || dragging.value) 1f else 0f)
    }

    val drawer = OmniSwitchDrawer(
        position,
        checkedProgress,
        checked,
        MaterialTheme.colorScheme,
        rtl,
        dragging,
        dragPosition,
        focused,
    )
    Box(
        modifier
            .size(60.dp, 44.dp)
            .toggleable(
                value = checked,
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            )
            .pointerInput(
                enabled,
                rtl,
                travel,
                block = omniSwitchDragGesture(
                    enabled,
                    position,
                    scope,
                    dragPosition,
                    dragging,
                    currentEnabled,
                    currentChecked,
                    currentOnCheckedChange,
                    rtl,
                    travel,
                ),
            )
            .drawBehind(drawer)
    )
}
