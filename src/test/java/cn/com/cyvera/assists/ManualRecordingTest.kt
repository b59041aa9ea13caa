package cn.com.cyvera.assists

import cn.com.cyvera.bot.manager.AssistsCoreManager
import cn.com.cyvera.bot.start.DartSide
import cn.com.cyvera.bot.start.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManualRecordingTest {
    private val dart = DartSide()

    private fun call(method: String, vararg args: Pair<String, Any?>) =
        dart.call(AssistsCoreManager.CHANNEL, method, hashMapOf(*args)) { Phone.step() }

    @Test
    fun aTapIsRecordedWithTheScreenAroundIt() {
        assertEquals("MANUAL_RECORDING_FAILED", call("startManualRecording", "name" to "Open").code)
        assertEquals("OBSERVE_SCREEN_FAILED", call("observeScreen").code)

        Phone.enableAccessibility(dart.activity)
        val screen = call("observeScreen").result as Map<*, *>
        assertEquals(dart.activity.packageName, screen["packageName"])
        assertTrue((screen["xml"] as String).contains("class=\"com.android.internal.policy.DecorView\""))

        val runId = (call("startManualRecording", "name" to "Open", "description" to "tap once").result as Map<*, *>)["runId"]
        Phone.tap(100f, 200f)
        dart.waitFor(300) { Phone.step(); false }
        val result = call("stopManualRecording", "save" to true).result as Map<*, *>
        assertEquals(listOf(runId, true, 1), listOf(result["runId"], result["success"], result["actionCount"]))
        val action = (result["actions"] as List<*>).single() as Map<*, *>
        assertEquals(listOf("tap", mapOf("x" to 100f, "y" to 200f), true), listOf(action["tool"], action["args"], action["success"]))
        assertEquals(dart.activity.packageName, action["beforePackage"])
        assertEquals("MANUAL_RECORDING_FAILED", call("stopManualRecording").code)
    }
}
