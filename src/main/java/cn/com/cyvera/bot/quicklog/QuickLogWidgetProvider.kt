package cn.com.cyvera.bot.quicklog

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import cn.com.cyvera.bot.R
import cn.com.cyvera.bot.activity.QuickLogEntryActivity

/**
 * The quick-log home-screen widget: an add button and the list of logs, whose rows
 * (QuickLogWidgetFactory) open the editor through the list's click template.
 */
class QuickLogWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId))
        }
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.quick_log_widget_list)
    }

    companion object {
        const val ACTION_EDIT_LOG = "cn.com.cyvera.bot.quicklog.action.EDIT_LOG"

        fun buildViews(context: Context, appWidgetId: Int): RemoteViews {
            val settings = QuickLogService(context).getWidgetSettings()
            val views = RemoteViews(context.packageName, R.layout.widget_quick_log)
            // One adapter intent per widget: the data makes the intents differ, so each widget gets
            // its own factory.
            val adapter = Intent(context, QuickLogWidgetService::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            adapter.data = Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME))
            views.setRemoteAdapter(R.id.quick_log_widget_list, adapter)
            // Each row fills in the log's id and content (QuickLogWidgetFactory).
            val edit = Intent(context, QuickLogEntryActivity::class.java).setAction(ACTION_EDIT_LOG)
            views.setPendingIntentTemplate(
                R.id.quick_log_widget_list,
                PendingIntent.getActivity(context, appWidgetId, edit, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE),
            )
            val add = Intent(context, QuickLogEntryActivity::class.java)
            views.setOnClickPendingIntent(
                R.id.quick_log_widget_add,
                PendingIntent.getActivity(context, appWidgetId, add, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
            )
            views.setInt(R.id.quick_log_widget_root, "setBackgroundColor", backgroundColor(settings))
            return views
        }

        /** The widget's backdrop: dark or light by theme, its alpha the opacity setting. */
        private fun backgroundColor(settings: QuickLogWidgetSettings): Int {
            val rgb = when (settings.colorTheme) {
                "light" -> 0xFFFFFF
                "pink" -> 0xFFE1ED
                "blue" -> 0xDCEBFF
                else -> 0x1F2327
            }
            val alpha = settings.opacityPercent.coerceIn(0, 100) * 255 / 100
            return (alpha shl 24) or rgb
        }

        /** Redraws every quick-log widget and reloads its rows. */
        fun refresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(context, QuickLogWidgetProvider::class.java))
            if (ids.isNotEmpty()) QuickLogWidgetProvider().onUpdate(context, manager, ids)
        }
    }
}
