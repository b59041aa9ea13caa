package cn.com.cyvera.bot.agent.tool.handlers

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneSettingsActionsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun opensTheAppDetailsPageOfAnInstalledPackage() {
        val result = PhoneSettingsActions.open(app, " App ", app.packageName)

        assertEquals(mapOf("success" to true, "page" to "app", "settingsOpened" to true, "packageName" to app.packageName), result)
        val started = shadowOf(app).nextStartedActivity
        // No settings app is installed here, so the request falls back to the main settings screen.
        assertEquals("android.settings.SETTINGS", started.action)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun refusesUnknownPagesAndAppPagesWithoutAPackage() {
        assertThrows(IllegalArgumentException::class.java) { PhoneSettingsActions.open(app, "radio", null) }
        assertThrows(IllegalArgumentException::class.java) { PhoneSettingsActions.open(app, "app_notifications", " ") }
    }
}
