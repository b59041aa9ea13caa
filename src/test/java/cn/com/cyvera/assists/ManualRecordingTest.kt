package cn.com.cyvera.assists

import android.os.Looper
import cn.com.cyvera.baselib.runlog.InternalRunLogStore
import cn.com.cyvera.bot.manager.AssistsCoreManager
import cn.com.cyvera.bot.start.DartSide
import cn.com.cyvera.bot.start.Phone
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
        // The wait runs on the main looper's clock, which the test moves on.
        val waited = dart.call(AssistsCoreManager.CHANNEL, "recordManualWait", hashMapOf("durationMs" to 50)) {
            Phone.step(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        assertEquals(runId, (waited.result as Map<*, *>)["runId"])
        val result = call("stopManualRecording", "save" to true).result as Map<*, *>
        assertEquals(listOf(runId, true, 2), listOf(result["runId"], result["success"], result["actionCount"]))
        val (action, wait) = (result["actions"] as List<*>).map { it as Map<*, *> }
        assertEquals(listOf("wait", true), listOf(wait["tool"], wait["success"]))
        val log = InternalRunLogStore.timelinePayload(dart.activity, runId as String)
        assertEquals(listOf("success", listOf("tap", "wait")), listOf(log["status"], (log["steps"] as List<*>).map { (it as Map<*, *>)["tool"] }))
        assertEquals(listOf("tap", mapOf("x" to 100f, "y" to 200f), true), listOf(action["tool"], action["args"], action["success"]))
        assertEquals(dart.activity.packageName, action["beforePackage"])
        assertEquals("MANUAL_RECORDING_FAILED", call("stopManualRecording").code)
    }
}
