package com.rk.terminal.ui.activities.terminal

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rk.terminal.service.SessionService
import com.rk.terminal.ui.navHosts.MainActivityNavHost
import com.rk.terminal.ui.theme.OmniTerminalTheme

/** The terminal screen: it binds the session service and shows its sessions. */
class MainActivity : ComponentActivity() {
    /** The session service's binder once bound; the screen waits for it. */
    var sessionBinder by mutableStateOf<SessionService.SessionBinder?>(null)
        private set

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            sessionBinder = service as? SessionService.SessionBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            sessionBinder = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindService(Intent(this, SessionService::class.java), connection, BIND_AUTO_CREATE)
        setContent {
            OmniTerminalTheme {
                Surface {
                    MainActivityNavHost(this)
                }
            }
        }
    }

    /** Brings the soft keyboard back up for the terminal view, which has the focus. */
    fun restoreTerminalKeyboard(view: View) {
        getSystemService(InputMethodManager::class.java)?.showSoftInput(view, 0)
    }

    override fun onDestroy() {
        unbindService(connection)
        super.onDestroy()
    }
}
