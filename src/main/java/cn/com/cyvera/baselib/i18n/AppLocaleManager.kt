package cn.com.cyvera.baselib.i18n

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Applies the app language that Flutter stores in its shared preferences ("flutter.app_language",
 * an AppLanguageMode storage value) to contexts, and tells which prompt language follows from it.
 */
object AppLocaleManager {
    private const val FLUTTER_PREFERENCES = "FlutterSharedPreferences"
    private const val LANGUAGE_KEY = "flutter.app_language"

    @JvmStatic
    fun languageMode(context: Context): AppLanguageMode = AppLanguageMode.fromStorageValue(
        context.getSharedPreferences(FLUTTER_PREFERENCES, Context.MODE_PRIVATE).getString(LANGUAGE_KEY, null)
    )

    @JvmStatic
    fun resolvePromptLocale(context: Context): PromptLocale = when (languageMode(context)) {
        AppLanguageMode.ZH_CN -> PromptLocale.ZH_CN
        AppLanguageMode.EN_US -> PromptLocale.EN_US
        AppLanguageMode.SYSTEM -> {
            val locale = context.resources.configuration.locales.get(0) ?: Locale.getDefault()
            if (locale.language == "zh") PromptLocale.ZH_CN else PromptLocale.EN_US
        }
    }

    @JvmStatic
    fun isEnglish(context: Context): Boolean = resolvePromptLocale(context) == PromptLocale.EN_US

    /** The context with the chosen language applied; the same context when the device's is followed. */
    @JvmStatic
    fun localizedContext(context: Context): Context {
        val mode = languageMode(context)
        if (mode == AppLanguageMode.SYSTEM) return context
        val locale = if (mode == AppLanguageMode.EN_US) PromptLocale.EN_US.locale else PromptLocale.ZH_CN.locale
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}
