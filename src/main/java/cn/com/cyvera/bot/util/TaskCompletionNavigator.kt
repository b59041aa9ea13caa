package cn.com.cyvera.bot.util

import android.content.Context
import android.content.Intent
import cn.com.cyvera.bot.activity.MainActivity

/** Brings the app's main screen to the front at a route of its Flutter screens. */
object TaskCompletionNavigator {
    const val EXTRA_ROUTE = "route"

    fun buildChatRoute(conversationId: Long, mode: String): String = "/chat/$conversationId?mode=$mode"

    fun navigateToMainRoute(context: Context, route: String) {
        context.startActivity(
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_ROUTE, route)
        )
    }
}
