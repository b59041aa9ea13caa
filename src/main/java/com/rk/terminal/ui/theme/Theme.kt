package com.rk.terminal.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The terminal screens' colours (ColorKt) for the light or dark scheme. */
private fun terminalColorScheme(dark: Boolean): ColorScheme {
    fun pick(light: Long, darkColor: Long) = Color((if (dark) darkColor else light).toULong())
    return ColorScheme(
        primary = pick(ColorKt.md_theme_light_primary, ColorKt.md_theme_dark_primary),
        onPrimary = pick(ColorKt.md_theme_light_onPrimary, ColorKt.md_theme_dark_onPrimary),
        primaryContainer = pick(ColorKt.md_theme_light_primaryContainer, ColorKt.md_theme_dark_primaryContainer),
        onPrimaryContainer = pick(ColorKt.md_theme_light_onPrimaryContainer, ColorKt.md_theme_dark_onPrimaryContainer),
        inversePrimary = pick(ColorKt.md_theme_light_inversePrimary, ColorKt.md_theme_dark_inversePrimary),
        secondary = pick(ColorKt.md_theme_light_secondary, ColorKt.md_theme_dark_secondary),
        onSecondary = pick(ColorKt.md_theme_light_onSecondary, ColorKt.md_theme_dark_onSecondary),
        secondaryContainer = pick(ColorKt.md_theme_light_secondaryContainer, ColorKt.md_theme_dark_secondaryContainer),
        onSecondaryContainer = pick(ColorKt.md_theme_light_onSecondaryContainer, ColorKt.md_theme_dark_onSecondaryContainer),
        tertiary = pick(ColorKt.md_theme_light_tertiary, ColorKt.md_theme_dark_tertiary),
        onTertiary = pick(ColorKt.md_theme_light_onTertiary, ColorKt.md_theme_dark_onTertiary),
        tertiaryContainer = pick(ColorKt.md_theme_light_tertiaryContainer, ColorKt.md_theme_dark_tertiaryContainer),
        onTertiaryContainer = pick(ColorKt.md_theme_light_onTertiaryContainer, ColorKt.md_theme_dark_onTertiaryContainer),
        background = pick(ColorKt.md_theme_light_background, ColorKt.md_theme_dark_background),
        onBackground = pick(ColorKt.md_theme_light_onBackground, ColorKt.md_theme_dark_onBackground),
        surface = pick(ColorKt.md_theme_light_surface, ColorKt.md_theme_dark_surface),
        onSurface = pick(ColorKt.md_theme_light_onSurface, ColorKt.md_theme_dark_onSurface),
        surfaceVariant = pick(ColorKt.md_theme_light_surfaceVariant, ColorKt.md_theme_dark_surfaceVariant),
        onSurfaceVariant = pick(ColorKt.md_theme_light_onSurfaceVariant, ColorKt.md_theme_dark_onSurfaceVariant),
        surfaceTint = pick(ColorKt.md_theme_light_surfaceTint, ColorKt.md_theme_dark_surfaceTint),
        inverseSurface = pick(ColorKt.md_theme_light_inverseSurface, ColorKt.md_theme_dark_inverseSurface),
        inverseOnSurface = pick(ColorKt.md_theme_light_inverseOnSurface, ColorKt.md_theme_dark_inverseOnSurface),
        error = pick(ColorKt.md_theme_light_error, ColorKt.md_theme_dark_error),
        onError = pick(ColorKt.md_theme_light_onError, ColorKt.md_theme_dark_onError),
        errorContainer = pick(ColorKt.md_theme_light_errorContainer, ColorKt.md_theme_dark_errorContainer),
        onErrorContainer = pick(ColorKt.md_theme_light_onErrorContainer, ColorKt.md_theme_dark_onErrorContainer),
        outline = pick(ColorKt.md_theme_light_outline, ColorKt.md_theme_dark_outline),
        outlineVariant = pick(ColorKt.md_theme_light_outlineVariant, ColorKt.md_theme_dark_outlineVariant),
        scrim = pick(ColorKt.md_theme_light_scrim, ColorKt.md_theme_dark_scrim),
        surfaceBright = pick(ColorKt.md_theme_light_surfaceBright, ColorKt.md_theme_dark_surfaceBright),
        surfaceContainer = pick(ColorKt.md_theme_light_surfaceContainer, ColorKt.md_theme_dark_surfaceContainer),
        surfaceContainerHigh = pick(ColorKt.md_theme_light_surfaceContainerHigh, ColorKt.md_theme_dark_surfaceContainerHigh),
        surfaceContainerHighest = pick(ColorKt.md_theme_light_surfaceContainerHighest, ColorKt.md_theme_dark_surfaceContainerHighest),
        surfaceContainerLow = pick(ColorKt.md_theme_light_surfaceContainerLow, ColorKt.md_theme_dark_surfaceContainerLow),
        surfaceContainerLowest = pick(ColorKt.md_theme_light_surfaceContainerLowest, ColorKt.md_theme_dark_surfaceContainerLowest),
        surfaceDim = pick(ColorKt.md_theme_light_surfaceDim, ColorKt.md_theme_dark_surfaceDim),
    )
}

/** The theme of the terminal screens: their colours and Typography, dark when the system is. */
@Composable
fun OmniTerminalTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = terminalColorScheme(darkTheme), typography = TypeKt.Typography, content = content)
}
