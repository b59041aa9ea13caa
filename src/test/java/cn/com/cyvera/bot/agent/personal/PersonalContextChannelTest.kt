package cn.com.cyvera.bot.agent.personal

import android.net.Uri
import cn.com.cyvera.bot.manager.AssistsCoreManager
import cn.com.cyvera.bot.start.DartSide
import cn.com.cyvera.bot.start.SystemScreens
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersonalContextChannelTest {
    private val dart = DartSide()

    private fun call(method: String, screens: SystemScreens? = null, vararg args: Pair<String, Any?>) =
        dart.call(AssistsCoreManager.CHANNEL, method, hashMapOf(*args)) { screens?.step() }

    private fun status(id: String) =
        (call("getPersonalContextCapabilities").result as List<*>).map { it as Map<*, *> }.single { it["id"] == id }["status"]

    @Test
    fun listsTheFourteenCapabilitiesWithTheirStatus() {
        val capabilities = (call("getPersonalContextCapabilities").result as List<*>).map { it as Map<*, *> }
        assertEquals(PersonalContextAccess.IDS, capabilities.map { it["id"] })
        assertEquals("denied", capabilities.single { it["id"] == "location" }["status"])
        assertEquals("granted", capabilities.single { it["id"] == "environment" }["status"])
    }

    @Test
    fun grantingInTheSystemDialogChangesTheStatus() {
        val reply = call("requestPersonalContextAccess", SystemScreens(grant = true), "capability" to "location").result as Map<*, *>
        assertEquals("granted", reply["status"])
        assertEquals(listOf("precise"), reply["scope"])
        assertEquals("granted", status("location"))
    }

    @Test
    fun revokingDocumentAccessReleasesThePickedDocument() {
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Anotes.txt")
        val reply = call("requestPersonalContextAccess", SystemScreens(grant = true, picked), "capability" to "documents").result as Map<*, *>
        assertEquals("granted", reply["status"])
        assertEquals(null, call("revokePersonalDocumentAccess").result)
        assertEquals("denied", status("documents"))
    }
}
