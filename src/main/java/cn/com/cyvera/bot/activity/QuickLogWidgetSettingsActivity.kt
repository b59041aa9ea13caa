package cn.com.cyvera.bot.activity

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.bot.R
import cn.com.cyvera.bot.quicklog.QuickLogService
import cn.com.cyvera.bot.quicklog.QuickLogWidgetSettings

/**
 * The quick-log widget's configuration screen (APPWIDGET_CONFIGURE): theme, font size and opacity,
 * saved as the QuickLogWidgetSettings that the widget rows and the editor sheet read.
 */
class QuickLogWidgetSettingsActivity : ComponentActivity() {
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocaleManager.localizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // Leaving without saving cancels placing the widget.
        setResult(RESULT_CANCELED, widgetResult())
        val service = QuickLogService(this)
        setContent {
            MaterialTheme {
                var settings by remember { mutableStateOf(service.getWidgetSettings()) }
                Column(
                    modifier = Modifier.fillMaxSize().background(Color.White).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(stringResource(R.string.quick_log_widget_settings), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Choices(stringResource(R.string.quick_log_widget_theme), THEMES, stringArrayResource(R.array.quick_log_widget_themes).toList(), settings.colorTheme) {
                        settings = settings.copy(colorTheme = it)
                    }
                    Choices(stringResource(R.string.quick_log_widget_font_size), FONT_SIZES, stringArrayResource(R.array.quick_log_widget_font_sizes).toList(), settings.fontSize) {
                        settings = settings.copy(fontSize = it)
                    }
                    Choices(stringResource(R.string.quick_log_widget_opacity), OPACITIES.map { "$it" }, OPACITIES.map { "$it%" }, "${settings.opacityPercent}") {
                        settings = settings.copy(opacityPercent = it.toInt())
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { finish() }) { Text(stringResource(R.string.quick_log_cancel)) }
                        Button(onClick = { save(service, settings) }) { Text(stringResource(R.string.quick_log_widget_save)) }
                    }
                }
            }
        }
    }

    private fun save(service: QuickLogService, settings: QuickLogWidgetSettings) {
        // Saving redraws every quick-log widget, the one being placed included.
        service.saveWidgetSettings(settings)
        setResult(RESULT_OK, widgetResult())
        finish()
    }

    private fun widgetResult() = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

    @Composable
    private fun Choices(label: String, values: List<String>, labels: List<String>, selected: String, onSelect: (String) -> Unit) {
        Text(label, color = Color(0xFF64748B), fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            values.forEachIndexed { index, value ->
                FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(labels[index]) })
            }
        }
    }

    private companion object {
        val THEMES = listOf("dark", "light", "pink", "blue")
        val FONT_SIZES = listOf("small", "regular", "large")
        val OPACITIES = listOf(60, 75, 92, 100)
    }
}
