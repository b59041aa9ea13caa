/*
 * Supplies the rows of a collection widget's list of quick logs. onCreate and onDataSetChanged
 * each reload the widget settings and up to 200 records from QuickLogService, and getViewAt builds
 * one row per record, styled by those settings. Each row carries a fill-in intent with the record
 * id, its content and the widget id, so a tap can open that log for editing.
 */
package cn.com.cyvera.bot.quicklog

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import cn.com.cyvera.bot.R

class QuickLogWidgetFactory(
    private val context: Context,
    intent: Intent,
) : RemoteViewsService.RemoteViewsFactory {
    /**
     * Falls back to INVALID_APPWIDGET_ID when the intent lacks the extra; this value is sent in
     * every row's click intent.
     */
    private val appWidgetId: Int = intent.getIntExtra(
        AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID,
    )
    private var records: List<QuickLogRecord> = emptyList()
    private var settings: QuickLogWidgetSettings = QuickLogWidgetSettings()

    override fun onCreate() {
        val service = QuickLogService(context)
        settings = service.getWidgetSettings()
        records = service.listLogs(limit = 200)
    }

    /**
     * Settings are reloaded along with records, so a theme or font change shows on refresh, not
     * only new logs.
     */
    override fun onDataSetChanged() {
        val service = QuickLogService(context)
        settings = service.getWidgetSettings()
        records = service.listLogs(limit = 200)
    }

    override fun onDestroy() {
        records = emptyList()
    }

    override fun getCount(): Int = records.size

    override fun getViewAt(position: Int): RemoteViews? {
        // An out-of-range position yields null rather than throwing.
        val record = records.getOrNull(position) ?: return null
        val rows = RemoteViews(context.packageName, R.layout.widget_quick_log_item)
        // Any run of whitespace, newlines included, becomes one space, so "a\n\n b " shows as "a
        // b".
        val singleLine = record.content.replace(Regex("\\s+"), " ").trim()
        rows.setTextViewText(R.id.quick_log_widget_item_text, singleLine)
        // Only these three names get the light card with dark text; "dark" or any unknown value
        // gets the dark card.
        val isLightTheme = settings.colorTheme == "light" ||
            settings.colorTheme == "pink" ||
            settings.colorTheme == "blue"
        val rowDrawable = if (isLightTheme) {
            R.drawable.quick_log_widget_row_card_light
        } else {
            R.drawable.quick_log_widget_row_card_dark
        }
        val rowTextColor = if (isLightTheme) {
            0xFF1F2937.toInt()
        } else {
            0xFFF8FAFC.toInt()
        }
        // Any other value, including the default "regular", gives 15sp.
        val textSizeSp = when (settings.fontSize) {
            "small" -> 13f
            "large" -> 17f
            else -> 15f
        }
        rows.setInt(R.id.quick_log_widget_item_root, "setBackgroundResource", rowDrawable)
        rows.setTextColor(R.id.quick_log_widget_item_text, rowTextColor)
        rows.setTextViewTextSize(R.id.quick_log_widget_item_text, TypedValue.COMPLEX_UNIT_SP, textSizeSp)

        val itemIntent = Intent().apply {
            action = "cn.com.cyvera.bot.quicklog.action.EDIT_LOG"
            putExtra("extra_quick_log_id", record.id)
            putExtra("extra_quick_log_content", record.content)
            putExtra("extra_app_widget_id", appWidgetId)
        }
        // Setting it on both the root and the text sends the same intent wherever the row is
        // tapped.
        rows.setOnClickFillInIntent(R.id.quick_log_widget_item_root, itemIntent)
        rows.setOnClickFillInIntent(R.id.quick_log_widget_item_text, itemIntent)
        return rows
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    /**
     * Hashing the record id keeps an item's id tied to its record rather than its position; the
     * position is used only when it is out of range.
     */
    override fun getItemId(position: Int): Long =
        records.getOrNull(position)?.id?.hashCode()?.toLong() ?: position.toLong()

    override fun hasStableIds(): Boolean = true
}
