package com.rk.terminal.ui.navHosts

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.rk.terminal.ui.activities.terminal.MainActivity
import com.rk.terminal.ui.routes.MainActivityRoutes
import com.rk.terminal.ui.screens.terminal.TerminalScreen

@Composable
fun MainActivityNavHost(mainActivity: MainActivity, navController: NavHostController = rememberNavController()) {
    NavHost(navController = navController, startDestination = MainActivityRoutes.MainScreen) {
        composable<MainActivityRoutes.MainScreen> { TerminalScreen(mainActivity) }
    }
}
