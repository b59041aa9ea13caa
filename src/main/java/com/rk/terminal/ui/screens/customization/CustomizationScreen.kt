package com.rk.terminal.ui.screens.customization

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rk.components.compose.preferences.base.PreferenceGroup
import com.rk.settings.Preference
import com.rk.terminal.ui.activities.terminal.MainActivity
import io.ktor.server.engine.ShutdownHookLambda

/** The terminal's look: its font size, which the terminal view takes at once and on its next start. */
@Suppress("UNCHECKED_CAST")
@Composable
fun CustomizationScreen(mainActivity: MainActivity) {
    val fontSize = remember { mutableFloatStateOf(Preference.getInt("terminal_font_size", 13).toFloat()) }
    PreferenceGroup(Modifier.padding(18.dp), heading = "字体大小 ${fontSize.floatValue.toInt()}") {
        Slider(fontSize.floatValue, ShutdownHookLambda(23, mainActivity, fontSize) as (Float) -> Unit, valueRange = 8f..32f)
    }
}
