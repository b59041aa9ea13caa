package cn.com.cyvera.bot.activity

/** The theme a screen starts with, from the Flutter setting "flutter.theme_option". */
object StartupThemeResolver {
    enum class StartupThemeMode(val storageValue: String) {
        SYSTEM("system"),
        LIGHT("light"),
        DARK("dark");

        companion object {
            /** A missing or unknown value follows the system. */
            fun fromStorageValue(value: String?): StartupThemeMode =
                entries.firstOrNull { it.storageValue.equals(value?.trim(), ignoreCase = true) } ?: SYSTEM
        }
    }
}
