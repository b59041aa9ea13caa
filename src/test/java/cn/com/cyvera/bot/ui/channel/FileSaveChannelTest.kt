package cn.com.cyvera.bot.ui.channel

import android.net.Uri
import cn.com.cyvera.bot.start.DartSide
import cn.com.cyvera.bot.start.SystemScreens
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileSaveChannelTest {
    private val dart = DartSide()

    @Test
    fun savesTheFileWhereTheUserChose() {
        val source = File(dart.activity.filesDir, "notes.txt").apply { writeText("milk, eggs") }
        val chosen = File.createTempFile("chosen", ".txt")
        val user = SystemScreens(grant = true, picked = Uri.fromFile(chosen), host = dart.activity)
        val reply = dart.call(FileSaveChannel.CHANNEL, "saveFile", hashMapOf("sourcePath" to source.path, "fileName" to "notes.txt", "mimeType" to "text/plain")) { user.step() }
        assertEquals(Uri.fromFile(chosen).toString(), (reply.result as Map<*, *>)["uri"])
        assertEquals("milk, eggs", chosen.readText())

        val cancelled = SystemScreens(grant = true, picked = null, host = dart.activity)
        assertEquals(null, dart.call(FileSaveChannel.CHANNEL, "saveFile", hashMapOf("sourcePath" to source.path)) { cancelled.step() }.result)
    }
}
