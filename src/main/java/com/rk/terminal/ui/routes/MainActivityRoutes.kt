package com.rk.terminal.ui.routes

import kotlinx.serialization.Serializable

/** The destinations of the terminal screen's navigation. */
@Serializable
sealed interface MainActivityRoutes {
    /** The terminal itself. */
    @Serializable
    data object MainScreen : MainActivityRoutes

    /** The terminal's settings. */
    @Serializable
    data object Settings : MainActivityRoutes

    /** The terminal's look (its font size). */
    @Serializable
    data object Customization : MainActivityRoutes
}
