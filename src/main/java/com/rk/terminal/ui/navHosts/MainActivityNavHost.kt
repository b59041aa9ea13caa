package com.rk.terminal.ui.navHosts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.rk.terminal.ui.activities.terminal.MainActivity
import com.rk.terminal.ui.routes.MainActivityRoutes
import com.rk.terminal.ui.screens.customization.CustomizationScreen
import com.rk.terminal.ui.screens.settings.SettingsScreen
import com.rk.terminal.ui.screens.terminal.TerminalScreen
import io.ktor.server.engine.ShutdownHookLambda

/** The terminal, its settings and its customization; ShutdownHookLambda 21 builds the graph. */
@Suppress("UNCHECKED_CAST")
@Composable
fun MainActivityNavHost(mainActivity: MainActivity, navController: NavHostController = rememberNavController()) {
    NavHost(navController = navController, startDestination = MainActivityRoutes.MainScreen,
        builder = ShutdownHookLambda(21, mainActivity, navController) as NavGraphBuilder.() -> Unit)
}

/** A destination's content: id 0 the terminal screen, 1 its settings. */
fun MainActivityNavHostKtLambda2(mainActivity: MainActivity, navController: NavHostController, id: Int): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { if (id == 0) TerminalScreen(mainActivity, navController) else SettingsScreen(mainActivity, navController) }

/** The customization destination's content (id 0, the only one). */
fun MainActivityNavHostKtLambda4(id: Int, mainActivity: MainActivity): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    { CustomizationScreen(mainActivity) }
