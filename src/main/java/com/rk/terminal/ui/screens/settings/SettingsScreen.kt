package com.rk.terminal.ui.screens.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.rk.components.compose.preferences.switch_.OmniSwitch
import com.rk.terminal.ui.activities.terminal.MainActivity
import com.rk.terminal.ui.routes.MainActivityRoutes
import com.rk.terminal.ui.screens.terminal.ShortcutAction
import com.rk.terminal.ui.screens.terminal.extraKeys
import io.ktor.server.engine.ShutdownHookLambda

/** The terminal's settings: the extra-keys choice, and the way to the customization screen. */
@Suppress("UNCHECKED_CAST")
@Composable
fun SettingsScreen(mainActivity: MainActivity, navController: NavHostController) {
    Column(Modifier.fillMaxSize().padding(top = 16.dp)) {
        TerminalSettingsGroup(mainActivity, extraKeys) { _, state ->
            Text("额外按键", style = MaterialTheme.typography.titleSmall)
            ShortcutAction.entries.forEach { action ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(action.label, Modifier.weight(1f))
                    OmniSwitch(checked = state.value == action, onCheckedChange = ShutdownHookLambda(22, action, state) as (Boolean) -> Unit)
                }
            }
        }
        TextButton(onClick = { navController.navigate(MainActivityRoutes.Customization) }, Modifier.padding(horizontal = 8.dp)) { Text("外观") }
    }
}
