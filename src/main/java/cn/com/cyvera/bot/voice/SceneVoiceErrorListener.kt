/*
 * Counts down the latch when MediaPlayer reports an error, so waiters are released instead of
 * blocking.
 */
package cn.com.cyvera.bot.voice

import android.media.MediaPlayer
import java.util.concurrent.CountDownLatch

internal class SceneVoiceErrorListener(
    private val latch: CountDownLatch
) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        latch.countDown()
        // Returning true marks the error as handled, so MediaPlayer does not also call its
        // completion listener.
        return true
    }
}
