package com.ai.assistance.operit.terminal.setup

import android.content.Context
import com.rk.settings.Preference

/** Where the terminal's package installs fetch from: the npm registry setting, when one is set. */
class SourceManager(val context: Context) {
    val npmRegistry: String?
        get() = Preference.getString("npm_registry", "").ifBlank { null }
}
