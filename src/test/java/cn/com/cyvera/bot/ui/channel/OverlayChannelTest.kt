package cn.com.cyvera.bot.ui.channel

import cn.com.cyvera.bot.start.DartSide
import cn.com.cyvera.uikit.loader.cat.DraggableBallInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class OverlayChannelTest {
    private val dart = DartSide()

    @Test
    fun showsHidesAndMessagesThePetOnlyWithTheOverlayPermission() {
        assertEquals("SHOW_PET_FAILED", dart.call(OverlayChannel.CHANNEL, "showPetOverlay").code)

        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, dart.call(OverlayChannel.CHANNEL, "showPetOverlay").result)
        val prefs = dart.activity.getSharedPreferences("OmnibotSettings", 0)
        assertTrue(prefs.getBoolean("pet_overlay_visible", false))
        val ball = DraggableBallInstance.overlay!!
        assertTrue(ball.container.isAttachedToWindow)

        assertEquals(true, dart.call(OverlayChannel.CHANNEL, "showMessage", hashMapOf("message" to "Hello")).result)
        assertEquals("Hello", ball.visibleMessage())

        assertEquals(true, dart.call(OverlayChannel.CHANNEL, "hidePetOverlay").result)
        assertNull(DraggableBallInstance.overlay)
        assertTrue(!ball.container.isAttachedToWindow && !prefs.getBoolean("pet_overlay_visible", true))
    }
}
