package cn.com.cyvera.bot.voice

import cn.com.cyvera.bot.manager.AssistsCoreManager
import cn.com.cyvera.bot.start.DartSide
import cn.com.cyvera.bot.start.Phone
import cn.com.cyvera.bot.ui.channel.VoicePlaybackChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import standin.LlmServer

@RunWith(RobolectricTestRunner::class)
class VoicePlaybackTest {
    private val llm = LlmServer.start(0)
    private val dart = DartSide()
    private var pcmBytes = 0
    private val audio = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> pcmBytes += bytes.size }

    @After
    fun stop() {
        ShadowAudioTrack.removeAudioDataListener(audio)
        llm.stop()
    }

    private fun states(messageId: String, last: String): List<Any?> {
        val seen = mutableListOf<Any?>()
        dart.waitFor(20_000) {
            Phone.step()
            dart.takeReceived().mapNotNull { it.second.result as? Map<*, *> }.filter { it["messageId"] == messageId }.forEach { seen += it["state"] }
            last in seen
        }
        return seen
    }

    private fun bindVoice(server: LlmServer) {
        val core = AssistsCoreManager.CHANNEL
        val profile = dart.call(core, "saveModelProviderProfile", hashMapOf("name" to "Voice", "baseUrl" to server.baseUrl(), "apiKey" to "sk-test", "replaceApiKey" to true)).result as Map<*, *>
        dart.call(core, "saveSceneModelBinding", hashMapOf("sceneId" to SceneVoicePlaybackManager.VOICE_SCENE_ID, "providerProfileId" to profile["id"], "modelId" to "echo-1"))
        dart.call(core, "saveSceneVoiceConfig", hashMapOf("voice" to "alloy", "format" to "pcm16"))
        dart.call(VoicePlaybackChannel.EVENTS, "listen")
    }

    @Test
    fun aReplyIsStreamedIntoTheAudioTrackAndCanBeStopped() {
        bindVoice(llm)
        ShadowAudioTrack.addAudioDataListener(audio)

        assertEquals(true, dart.call(VoicePlaybackChannel.CHANNEL, "playVoice", hashMapOf("messageId" to "m1", "text" to "good morning to you")).result)
        assertEquals(listOf("queued", "loading", "playing", "completed"), states("m1", "completed"))
        // Four words of 150 ms each, 24 kHz 16-bit mono.
        assertEquals(4 * 3600 * 2, pcmBytes)
        // Playing it again replays the cached audio, once.
        dart.call(VoicePlaybackChannel.CHANNEL, "playVoice", hashMapOf("messageId" to "m1", "text" to "good morning to you"))
        states("m1", "completed")
        assertEquals(2 * 4 * 3600 * 2, pcmBytes)

        dart.call(VoicePlaybackChannel.CHANNEL, "playVoice", hashMapOf("messageId" to "m2", "text" to (1..200).joinToString(" ") { "word$it" }))
        states("m2", "playing")
        dart.call(VoicePlaybackChannel.CHANNEL, "stopVoice", hashMapOf("messageId" to "m2"))
        assertEquals(listOf("stopped"), states("m2", "stopped"))
    }

    @Test
    fun aReplyWhoseAudioStartsLatePlaysToItsEnd() {
        val slow = LlmServer.start(0, 1000)
        try {
            bindVoice(slow)
            val asked = System.currentTimeMillis()
            dart.call(VoicePlaybackChannel.CHANNEL, "playVoice", hashMapOf("messageId" to "m3", "text" to "good morning to you"))
            states("m3", "completed")
            // The audio begins a second after the request; its 600 ms play out from then.
            assertTrue(System.currentTimeMillis() - asked >= 1600)
        } finally {
            slow.stop()
        }
    }
}
