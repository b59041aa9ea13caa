package cn.com.cyvera.baselib.privileged

import android.content.SharedPreferences

/** The root-access settings: the enabled flag (RootAccessController) and whether the last check granted root. */
class RootAccessPreferences(val prefs: SharedPreferences) {
    fun setPreviouslyGranted(value: Boolean) {
        prefs.edit().putBoolean("previously_granted", value).apply()
    }
}
