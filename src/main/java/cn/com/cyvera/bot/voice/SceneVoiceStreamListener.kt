/*
 * Consumes a server-sent-event TTS stream for one queue item, decoding base64 audio chunks into an
 * output buffer and into the manager's shared AudioTrack. On the first chunk, it creates and
 * starts that track and emits a "playing" state. Results go back to the waiting caller through the
 * shared refs and the latch: the latch is counted down on close, on "[DONE]", on transport failure
 * and on each error case. parseFailed and failureType describe what went wrong, and sawAudio
 * records whether any audio arrived. Before it touches the track, it rechecks under manager.lock
 * that the playback lease is still this stream's lease.
 */
package cn.com.cyvera.bot.voice

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener

internal class SceneVoiceStreamListener(
    private val streamActive: AtomicBoolean,
    private val streamJob: Job,
    private val manager: SceneVoicePlaybackManager,
    private val latch: CountDownLatch,
    private val parseFailed: Ref.BooleanRef,
    private val failureType: Ref.ObjectRef<String?>,
    private val output: ByteArrayOutputStream,
    private val sawAudio: Ref.BooleanRef,
    private val streamLease: SceneVoiceForegroundLeases.Lease?,
    private val minBufferSize: Int,
    private val item: VoicePlaybackQueueItem
) : EventSourceListener() {
    override fun onClosed(eventSource: EventSource) {
        latch.countDown()
    }

    override fun onEvent(
        eventSource: EventSource,
        id: String?,
        type: String?,
        data: String
    ) {
        // This cheap check runs outside the lock; events that arrive after a stop are dropped
        // without being marked as a failure.
        if (!streamActive.get() ||
            !streamJob.isActive ||
            manager.currentStopRequested ||
            manager.currentPlaybackLease?.isReady != true
        ) {
            return
        }
        // The "[DONE]" sentinel ends the stream normally, releasing the latch without setting
        // parseFailed.
        if (data.trim() == "[DONE]") {
            latch.countDown()
            return
        }

        // Only the first candidate is used; unparseable JSON, no candidates or blank data skip the
        // event instead of failing it.
        val payload =
            SceneVoiceTtsProtocol.parseJson(data)
                ?.let(SceneVoiceTtsProtocol::extractAudioPayloadCandidates)
                ?.firstOrNull()
        val encodedAudio = payload?.base64Data?.takeIf { it.isNotBlank() } ?: return
        val bytes =
            runCatching { Base64.getDecoder().decode(encodedAudio) }.getOrNull()
        if (bytes == null || bytes.isEmpty()) {
            parseFailed.element = true
            failureType.element = "invalid_audio_payload"
            latch.countDown()
            return
        }
        // Compares as Long against 16 MiB (16,777,216 bytes); for example, with 16,700,000 bytes
        // buffered, a 100,000-byte chunk gives 16,800,000, so the stream is cancelled.
        if (output.size().toLong() + bytes.size > MAX_TOTAL_AUDIO_BYTES) {
            parseFailed.element = true
            failureType.element = "audio_limit_exceeded"
            eventSource.cancel()
            latch.countDown()
            return
        }
        // Playback may have been stopped or handed to another lease meanwhile.
        val audioTrack =
            synchronized(manager.lock) {
                // Same checks as above, plus an identity match between the current lease and
                // streamLease, held under the lock so the track is not created for a superseded
                // stream.
                if (!streamActive.get() ||
                    !streamJob.isActive ||
                    manager.currentStopRequested ||
                    manager.currentPlaybackLease !== streamLease ||
                    streamLease == null ||
                    !streamLease.isReady
                ) {
                    return
                }
                // Creating, storing and starting the track under the lock ensures that only one
                // track exists for the manager.
                manager.currentAudioTrack
                    ?: manager.createAudioTrack(minBufferSize).also { track ->
                        manager.currentAudioTrack = track
                        track.play()
                        manager.playbackStartedAt = System.currentTimeMillis()
                        manager.emitState(item.messageId, "playing", suspendCache = true)
                    }
            }
        // The chunk is buffered before the track write, so output keeps it even if the write
        // fails.
        sawAudio.element = true
        output.write(bytes)
        // The write happens outside the lock, and an exception counts as -1; a failure is reported
        // only while the stream is still active, so a stop that races the write is not treated as
        // an error.
        val written = runCatching { audioTrack.write(bytes, 0, bytes.size) }.getOrDefault(-1)
        if (written < 0 && streamActive.get() && streamJob.isActive) {
            parseFailed.element = true
            failureType.element = "audio_write_failed"
            latch.countDown()
        }
    }

    override fun onFailure(
        eventSource: EventSource,
        throwable: Throwable?,
        response: Response?
    ) {
        // A throwable's class name takes precedence, then the HTTP code; for example, a 503
        // response with no throwable gives "http_503". parseFailed is not set here.
        failureType.element =
            throwable?.javaClass?.simpleName
                ?: response?.let { "http_${it.code}" }
                ?: "transport_failure"
        latch.countDown()
    }

    private companion object {
        // Upper bound on the audio collected for one streamed message.
        const val MAX_TOTAL_AUDIO_BYTES = 16L * 1024 * 1024
    }
}
