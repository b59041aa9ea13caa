package cn.com.cyvera.bot.voice

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Blocks until playback signals the latch or the timeout elapses.
internal class SceneVoiceAwaitLatch(
    private val latch: CountDownLatch,
    private val timeoutSeconds: Long
) : kotlin.jvm.functions.Function0<Boolean> {
    /**
     * Returns true if the latch reached zero, or false if the timeout elapsed first.
     */
    override fun invoke(): Boolean {
        return latch.await(timeoutSeconds, TimeUnit.SECONDS)
    }
}
