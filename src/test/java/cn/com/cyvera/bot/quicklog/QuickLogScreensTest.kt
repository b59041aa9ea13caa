package cn.com.cyvera.bot.quicklog

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import cn.com.cyvera.bot.App
import cn.com.cyvera.bot.R
import cn.com.cyvera.bot.activity.QuickLogEntryActivity
import cn.com.cyvera.bot.activity.QuickLogWidgetSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class QuickLogScreensTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val service = QuickLogService(app)

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun openEditor(intent: Intent): Activity =
        Robolectric.buildActivity(QuickLogEntryActivity::class.java, intent).setup().get().also { idle() }

    /** The editor's semantics nodes (merged), read from the Compose root of the activity's content. */
    private fun nodes(activity: Activity): List<SemanticsNode> {
        val root = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return walk(root.semanticsOwner.rootSemanticsNode)
    }

    private fun texts(activity: Activity) = nodes(activity).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))
    }.map { it.text }

    private fun labels(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun click(activity: Activity, match: (SemanticsNode) -> Boolean) {
        nodes(activity).first { SemanticsActions.OnClick in it.config && match(it) }.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    private fun tap(activity: Activity, label: String) = click(activity) { label in labels(it) }

    private fun editIntent(record: QuickLogRecord) = Intent(app, QuickLogEntryActivity::class.java)
        .putExtra("extra_quick_log_id", record.id).putExtra("extra_quick_log_content", record.content)

    /** Types the text into the editor's field and taps save (the one button without a label). */
    private fun typeAndSave(editor: Activity, typed: String) {
        nodes(editor).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(typed))
        idle()
        click(editor) { it.config.getOrNull(SemanticsProperties.Role) == Role.Button && labels(it).isEmpty() }
    }

    @Test
    fun editorRefusesEmptyContentAndSavesTheEditedLog() {
        val editor = openEditor(editIntent(service.addLog("Buy milk", "app")))
        typeAndSave(editor, "   ")
        assertEquals(app.getString(R.string.quick_log_content_required), ShadowToast.getTextOfLatestToast())
        assertFalse(editor.isFinishing)
        typeAndSave(editor, "  Buy milk and eggs ")
        assertEquals(app.getString(R.string.quick_log_update_success), ShadowToast.getTextOfLatestToast())
        assertTrue(editor.isFinishing)
        assertEquals(listOf("Buy milk and eggs"), service.listLogs(10).map { it.content })
    }

    @Test
    fun widgetRowsListTheLogsAndATapOpensTheEditor() {
        service.addLog("Buy milk", "app")
        service.addLog("Call\n\n the plumber", "app")
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = widgets.createWidget(QuickLogWidgetProvider::class.java, R.layout.widget_quick_log)
        val list = widgets.getViewFor(widgetId).findViewById<ListView>(R.id.quick_log_widget_list)!!
        val factory = Robolectric.setupService(QuickLogWidgetService::class.java)
            .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        factory.onCreate()
        // The launcher's part: the list shows the factory's rows.
        list.adapter = object : BaseAdapter() {
            override fun getCount() = factory.count
            override fun getItem(position: Int) = position
            override fun getItemId(position: Int) = factory.getItemId(position)
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) = factory.getViewAt(position)!!.apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(app, parent)
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 600, 800)
        val rows = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.quick_log_widget_item_text)!!.text.toString() }
        assertEquals(listOf("Call the plumber", "Buy milk"), rows)

        list.performItemClick(list.getChildAt(1), 1, factory.getItemId(1))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(QuickLogWidgetProvider.ACTION_EDIT_LOG, started.action)
        val editor = openEditor(started)
        assertTrue(texts(editor).containsAll(listOf(app.getString(R.string.quick_log_edit_task), "Buy milk")))
    }

    @Test
    fun widgetSettingsAreSavedForTheWidget() {
        val intent = Intent(app, QuickLogWidgetSettingsActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
        val settings = Robolectric.buildActivity(QuickLogWidgetSettingsActivity::class.java, intent).setup().get().also { idle() }
        tap(settings, app.resources.getStringArray(R.array.quick_log_widget_themes)[1])
        tap(settings, app.resources.getStringArray(R.array.quick_log_widget_font_sizes)[2])
        tap(settings, app.getString(R.string.quick_log_widget_save))
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        assertEquals(7, shadowOf(settings).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertEquals(QuickLogWidgetSettings(colorTheme = "light", fontSize = "large"), service.getWidgetSettings())
    }
}
