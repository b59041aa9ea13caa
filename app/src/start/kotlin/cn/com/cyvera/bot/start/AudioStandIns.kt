/*
 * Stand-ins for the phone's media player and text-to-speech engine (android.media.MediaPlayer and
 * android.speech.tts.TextToSpeech, whose engines are native code and a system service that do not run
 * under Robolectric): Robolectric shadows that play the audio the app hands over for its real length,
 * and an engine that connects and speaks. Registered in src/test/resources/robolectric.properties.
 */
package cn.com.cyvera.bot.start

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(MediaPlayer::class)
class MediaPlayerStandIn : ShadowMediaPlayer() {
    @Volatile private var stops = 0

    /** A file the player can decode (WAV) plays for its length; other content stays unknown to it. */
    @Implementation
    override fun setDataSource(path: String) {
        wavMillis(File(path))?.let { addMediaInfo(DataSource.toDataSource(path), MediaInfo(it, 0)) }
        super.setDataSource(path)
    }

    /** The audio plays on the wall clock: an event (e.g. completion) comes when its time has passed, unless playback stopped first. */
    override fun postEventDelayed(e: MediaEvent, delay: Long) {
        val stopsBefore = stops
        CompletableFuture.delayedExecutor(delay, TimeUnit.MILLISECONDS).execute { if (stops == stopsBefore) postEvent(e) }
    }

    override fun doStop() {
        stops++
        super.doStop()
    }

    /** A WAV file's length in ms (its data chunk over the fmt chunk's byte rate), or null for other content. */
    private fun wavMillis(file: File): Int? {
        val bytes = file.readBytes()
        if (bytes.size < 12 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return null
        val wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var at = 12
        var byteRate = 0
        while (at + 8 <= bytes.size) {
            val size = wav.getInt(at + 4)
            when (String(bytes, at, 4)) {
                "fmt " -> byteRate = wav.getInt(at + 16)
                "data" -> return if (byteRate > 0) (size * 1000L / byteRate).toInt() else null
            }
            at += 8 + size + (size and 1)
        }
        return null
    }
}

@Implements(TextToSpeech::class)
class TextToSpeechStandIn : ShadowTextToSpeech() {
    @RealObject
    lateinit var engine: TextToSpeech

    /** The engine's service connects and the engine reports it is ready on the main thread; speak then says each utterance (onStart, onDone). */
    @Implementation
    override fun initTts(): Int {
        Handler(Looper.getMainLooper()).post {
            ReflectionHelpers.callInstanceMethod<Unit>(engine, "dispatchOnInit", ClassParameter.from(Int::class.javaPrimitiveType, TextToSpeech.SUCCESS))
        }
        return TextToSpeech.SUCCESS
    }
}
