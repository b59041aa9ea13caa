package com.rk.terminal.ui.screens.terminal

import android.content.res.Configuration
import android.graphics.Color
import androidx.compose.foundation.clickable
import com.dortatia.sqflite.DatabaseWorkerRunnable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import com.rk.components.compose.preferences.switch_.OmniSwitch
import com.rk.settings.Preference
import com.rk.terminal.runtime.EmbeddedRuntimeInstaller
import com.rk.terminal.runtime.TerminalDistribution
import com.rk.terminal.ui.activities.terminal.MainActivity
import com.rk.terminal.ui.components.OmniModalSheet
import com.rk.terminal.ui.routes.MainActivityRoutes
import com.termux.terminal.TerminalColors
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient
import com.termux.view.TerminalView
import com.rk.terminal.ui.screens.terminal.virtualkeys.VirtualKeysView
import io.ktor.server.engine.ShutdownHookLambda
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/** The terminal view the screen shows; the settings that change it (text size, font) reach it here. */
var terminalView = WeakReference<TerminalView?>(null)

/** What the row under the terminal holds: the extra-keys choice of the settings. */
enum class ShortcutAction(val label: String) { VIRTUAL_KEYS("虚拟按键"), NONE("不显示") }

/** The extra-keys choice (ShutdownHookLambda 22 sets it); the screen shows the virtual keys while it is VIRTUAL_KEYS. */
val extraKeys = mutableStateOf(ShortcutAction.VIRTUAL_KEYS)

/** The client of the screen's sessions: the view redraws when its session prints or ends. */
private object ScreenSessionClient : TerminalSessionClient {
    override fun onTextChanged(changedSession: TerminalSession) {
        terminalView.get()?.takeIf { it.currentSession === changedSession }?.onScreenUpdated()
    }

    override fun onSessionFinished(finishedSession: TerminalSession) {
        terminalView.get()?.onScreenUpdated()
    }
}

/** The theme's palette for the view: light text on dark in night mode, dark text on light otherwise. */
fun applyTerminalPalette(view: TerminalView) {
    val night = view.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    val colors = TerminalColors.COLOR_SCHEME.mDefaultColors
    colors[256] = if (night) Color.WHITE else Color.BLACK
    colors[257] = if (night) Color.BLACK else Color.WHITE
    colors[258] = colors[256]
}

/** Makes the session the current one and shows it. */
fun changeSession(mainActivity: MainActivity, sessionId: String) {
    val binder = mainActivity.sessionBinder ?: return
    val service = binder.getService()
    val session = binder.getSession(sessionId) ?: return
    service.currentSession.value = sessionId to (service.sessionList[sessionId] ?: TerminalDistribution.selected().workingMode)
    terminalView.get()?.attachSession(session)
}

/** The sessions sheet's rows (ShutdownHookLambda 24's items): a tap shows the session, switching it off ends it. */
fun TerminalScreenItemsLambda4(items: List<String?>, mainActivity: MainActivity): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val id = items[index]!!
    Row(
        Modifier.fillMaxWidth()
            .clickable { changeSession(mainActivity, id) }
            .padding(horizontal = 24.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(id, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // Switching a session off ends it.
        OmniSwitch(checked = true, onCheckedChange = { on -> if (!on) mainActivity.sessionBinder?.terminateSession(id) })
    }
}

/**
 * The current session of the selected distribution, started when there is none; the sessions sheet
 * switches between sessions, ends them and starts new ones, and the settings button opens the settings.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun TerminalScreen(mainActivity: MainActivity, navController: NavHostController) {
    val binder = mainActivity.sessionBinder
    if (binder == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("正在连接终端…") }
        return
    }
    val service = binder.getService()
    val distribution = TerminalDistribution.selected()
    val installed = remember { EmbeddedRuntimeInstaller.isDistributionInstalled(mainActivity, distribution) }
    val current by service.currentSession
    val running = service.sessionList.containsKey(current.first)
    var showSessions by remember { mutableStateOf(false) }
    // A session shown from the sheet closes it.
    LaunchedEffect(current.first) { showSessions = false }
    LaunchedEffect(current.first, installed) {
        if (installed && binder.getSession(current.first) == null) {
            binder.createSession(current.first, ScreenSessionClient, distribution.workingMode)
        }
    }
    val textSize = (Preference.getInt("terminal_font_size", 13) * LocalDensity.current.density).roundToInt()

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("${distribution.displayName} · ${current.first}", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = { showSessions = true }) { Text("会话") }
            TextButton(onClick = { navController.navigate(MainActivityRoutes.Settings) }) { Text("设置") }
        }
        val session = if (running) binder.getSession(current.first) else null
        if (session == null) {
            Text(if (installed) "正在启动终端…" else "${distribution.displayName} 终端环境未安装", Modifier.padding(16.dp))
        } else {
            AndroidView(
                factory = { context ->
                    TerminalView(context, null).also { view ->
                        view.setTextSize(textSize)
                        terminalView = WeakReference(view)
                        // Focus, keyboard, palette and the user's colors.properties once the view is attached.
                        view.post(DatabaseWorkerRunnable(17, view, mainActivity))
                    }
                },
                update = { view -> view.attachSession(session) },
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
            if (extraKeys.value == ShortcutAction.VIRTUAL_KEYS) {
                AndroidView(
                    factory = { context -> VirtualKeysView(context) { text -> terminalView.get()?.currentSession?.write(text) } },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }

    if (showSessions) {
        OmniModalSheet(onDismissRequest = { showSessions = false }) {
            LazyColumn(Modifier.heightIn(max = 480.dp), content = ShutdownHookLambda(24, service.sessionList.keys.sorted(), mainActivity) as LazyListScope.() -> Unit)
            TextButton(
                onClick = {
                    val id = generateSequence(1) { it + 1 }.map { "session_$it" }.first { binder.getSession(it) == null }
                    binder.createSession(id, ScreenSessionClient, distribution.workingMode)
                    changeSession(mainActivity, id)
                    showSessions = false
                },
                modifier = Modifier.padding(16.dp),
            ) { Text("新建会话") }
        }
    }
}
