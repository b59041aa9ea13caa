package cn.com.cyvera.bot

import android.app.NotificationManager
import androidx.datastore.preferences.core.booleanPreferencesKey
import cn.com.cyvera.bot.manager.AssistsCoreManager
import cn.com.cyvera.bot.start.DartSide
import io.flutter.plugins.sharedpreferences.sharedPreferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivacyConsentInitTest {
    @Test
    fun consentRunsTheSdkInitAndIsKept() {
        val reply = DartSide().call(AssistsCoreManager.CHANNEL, "initSdksAfterPrivacyConsent", hashMapOf<String, Any?>())
        assertEquals(true, reply.result)
        val app = App.getInstance()
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(notifications.getNotificationChannel(NotificationHelper.AGENT_RESULTS_CHANNEL))
        assertNotNull(notifications.getNotificationChannel("na_personal_messages"))
        val kept = runBlocking { app.sharedPreferencesDataStore.data.first()[booleanPreferencesKey(App.PRIVACY_CONSENT_KEY)] }
        assertEquals(true, kept)
    }
}
