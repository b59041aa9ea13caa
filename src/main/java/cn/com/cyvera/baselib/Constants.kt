package cn.com.cyvera.baselib

/** Paths the library shares with the app; the App sets them at start. */
object Constants {
    /** Where the icons of installed apps are saved as PNG files (the app's files/app_icons). */
    @JvmField
    var APP_ICON_DIR: String = ""
}
