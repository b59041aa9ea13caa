package com.rk.terminal.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rk.components.compose.preferences.base.PreferenceGroup
import com.rk.terminal.ui.activities.terminal.MainActivity

/**
 * One group of the terminal's settings. It renders one PreferenceGroup whose content captures the
 * activity and the mutable state.
 */
@Composable
fun TerminalSettingsGroup(
    mainActivity: MainActivity,
    mutableState: MutableState<*>,
    content: @Composable ColumnScope.(MainActivity, MutableState<*>) -> Unit,
) {
    // The group's modifier is padded with the values 18, 0, 18 and 24, and its content is
    // remembered by the composer, so the same lambda instance is kept across recompositions.
    PreferenceGroup(Modifier.padding(start = 18.dp, top = 0.dp, end = 18.dp, bottom = 24.dp)) {
        content(mainActivity, mutableState)
    }
}
