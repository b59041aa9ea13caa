package cn.com.cyvera.bot.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cn.com.cyvera.bot.App
import cn.com.cyvera.bot.start.Phone
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HtmlPreviewActivityTest {
    private val app = ApplicationProvider.getApplicationContext<App>().also { Phone.newApp() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Opens the "more" menu and taps the row with that label. */
    private fun choose(activity: Activity, label: String) {
        views(activity.window.decorView).first { it.contentDescription == "More actions" }.performClick()
        idle()
        val menu = shadowOf(app).latestPopupWindow.contentView
        views(menu).first { (it as? TextView)?.text == label }.performClick()
        idle()
    }

    @Test
    fun showsTheFileAndSavesAndSharesIt() {
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.app_language", "en-US").commit()
        val page = File(app.filesDir, "report.html").apply { writeText("<h1>Report</h1>") }
        val intent = Intent(app, HtmlPreviewActivity::class.java).putExtra("source_path", page.path).putExtra("preview_title", "Weekly report")
        val activity = Robolectric.buildActivity(HtmlPreviewActivity::class.java, intent).setup().get()
        assertTrue(views(activity.window.decorView).any { (it as? TextView)?.text == "Weekly report" })

        choose(activity, "Save to device")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        val target = File.createTempFile("saved", ".html")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        // The copy runs in the background and ends with a toast.
        repeat(500) { if (ShadowToast.getLatestToast() == null) { idle(); Thread.sleep(10) } }
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals("<h1>Report</h1>", target.readText())

        shadowOf(activity).clearNextStartedActivities()
        choose(activity, "Share file")
        var chooser: Intent? = null
        repeat(500) { if (chooser == null) { idle(); chooser = shadowOf(activity).nextStartedActivity ?: run { Thread.sleep(10); null } } }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val share = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("content", share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.scheme)
    }

    @Test
    fun aMissingSourcePathClosesTheScreen() {
        val activity = Robolectric.buildActivity(HtmlPreviewActivity::class.java, Intent(app, HtmlPreviewActivity::class.java)).setup().get()
        assertTrue(activity.isFinishing)
    }
}
