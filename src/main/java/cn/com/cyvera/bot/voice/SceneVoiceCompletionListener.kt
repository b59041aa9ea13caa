/*
 * Counts down the given CountDownLatch when MediaPlayer reports playback completion, releasing
 * waiters once the count reaches zero.
 */
package cn.com.cyvera.bot.voice

import android.media.MediaPlayer
import java.util.concurrent.CountDownLatch

internal class SceneVoiceCompletionListener(
    private val latch: CountDownLatch
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(settled: MediaPlayer?) {
        latch.countDown()
    }
}
