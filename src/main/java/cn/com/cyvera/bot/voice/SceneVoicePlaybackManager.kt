package cn.com.cyvera.bot.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Base64
import cn.com.cyvera.assists.controller.http.HttpController
import cn.com.cyvera.baselib.llm.ModelProviderConfigStore
import cn.com.cyvera.baselib.llm.SceneModelBindingStore
import cn.com.cyvera.baselib.llm.SceneVoiceConfig
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.ui.channel.`FileSaveChannel$1`
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.sse.EventSource
import okhttp3.sse.EventSources

/**
 * Reads replies aloud, one message at a time from a queue. A message is spoken by the model bound to
 * the read-aloud scene (VOICE_SCENE_ID) over its chat-completions audio: format pcm16 is streamed
 * into an AudioTrack as it arrives, other formats are fetched whole and played by MediaPlayer; without
 * a binding the phone's own text-to-speech speaks. Audio is cached (48 entries) so a message can be
 * replayed. While a message plays it holds a foreground lease (SceneVoicePlaybackService). Each state
 * change (queued, loading, playing, completed, stopped, error) goes to eventEmitter on the main thread.
 */
class SceneVoicePlaybackManager(context: Context) {
    private val appContext = context.applicationContext ?: context
    val lock = Any()
    @Volatile var currentStopRequested = false
    @Volatile var currentPlaybackLease: SceneVoiceForegroundLeases.Lease? = null
    @Volatile var currentAudioTrack: AudioTrack? = null
    /** When the streamed audio began to play (its first chunk), in ms. */
    @Volatile var playbackStartedAt = 0L
    val replayableKeysByMessageId = HashMap<String, MutableSet<String>>()
    var eventEmitter: ((Map<String, Any?>) -> Unit)? = null

    private val cache = VoiceCacheMap(this)
    private val queue = ArrayDeque<VoicePlaybackQueueItem>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val handler = Handler(Looper.getMainLooper())
    private var processor: Job? = null
    @Volatile private var currentItem: VoicePlaybackQueueItem? = null
    @Volatile private var currentStream: EventSource? = null
    @Volatile private var stoppedMessage: String? = null

    init {
        SceneVoicePlaybackService.appContext = appContext
    }

    /** Queues a message to be read aloud with the saved voice settings. */
    fun enqueue(messageId: String, text: String) {
        val config = SceneVoiceConfig.load()
        val binding = resolveBinding()
        val format = config.format.ifBlank { "wav" }
        val transport = if (binding != null) VoiceTransport.BYOK_CHAT_AUDIO else VoiceTransport.PLATFORM_SPEECH
        val cacheKey = sha256(listOf(transport.name, binding?.providerProfileId, binding?.modelId, config.voice, format, text).joinToString("\u0000"))
        val item = VoicePlaybackQueueItem(messageId, text, binding, config, cacheKey, format == STREAM_FORMAT, transport, null)
        synchronized(lock) { queue.addLast(item) }
        emitState(messageId, "queued", suspendCache = false)
        synchronized(lock) {
            if (processor?.isActive != true) processor = scope.launch { processQueue() }
        }
    }

    /** Stops the message playing and drops the queued ones (only messageId's when given). */
    fun stop(messageId: String?) {
        val dropped = synchronized(lock) {
            queue.filter { messageId == null || it.messageId == messageId }.also { queue.removeAll(it.toSet()) }
        }
        dropped.forEach { emitState(it.messageId, "stopped", suspendCache = false) }
        val current = currentItem ?: return
        if (messageId == null || current.messageId == messageId) stopCurrent(null)
    }

    /** The lease of the message owner was ended (the notification's Stop, or the service went away). */
    fun onLeaseStopped(owner: Any?, message: String?) {
        if (owner == currentItem?.messageId) stopCurrent(message)
    }

    private fun stopCurrent(message: String?) {
        synchronized(lock) {
            currentStopRequested = true
            stoppedMessage = message
            runCatching { currentAudioTrack?.pause(); currentAudioTrack?.flush() }
        }
        currentStream?.cancel()
    }

    private suspend fun processQueue() {
        while (true) {
            val item = synchronized(lock) { queue.removeFirstOrNull() ?: run { processor = null; null } } ?: return
            currentItem = item
            try {
                play(item)
            } finally {
                currentItem = null
            }
        }
    }

    private suspend fun play(item: VoicePlaybackQueueItem) {
        currentStopRequested = false
        stoppedMessage = null
        emitState(item.messageId, "loading", suspendCache = false)
        val lease = SceneVoicePlaybackService.leases.acquire(item.messageId, `FileSaveChannel$1`(1, this, item.messageId))
        currentPlaybackLease = lease
        val failure = try {
            if (withTimeoutOrNull(LEASE_TIMEOUT_MS) { lease.ready.await() } == null || !lease.isReady) {
                "foreground_unavailable"
            } else {
                when (item.transport) {
                    VoiceTransport.BYOK_CHAT_AUDIO -> cache[item.cacheKey].let { cached ->
                        if (cached != null) playCached(item, cached) else if (item.preferStreaming) stream(item, lease) else fetchAndPlay(item)
                    }
                    VoiceTransport.PLATFORM_SPEECH -> speak(item)
                    VoiceTransport.CUSTOM_CURL -> "custom_curl_unavailable"
                }
            }
        } catch (e: Exception) {
            OmniLog.e(TAG, "read-aloud of ${item.messageId} failed: ${e.message}", e)
            e.javaClass.simpleName
        } finally {
            synchronized(lock) {
                currentAudioTrack?.let { runCatching { it.stop() }; it.release() }
                currentAudioTrack = null
                currentPlaybackLease = null
            }
            SceneVoicePlaybackService.leases.release(lease)
        }
        when {
            currentStopRequested -> emitState(item.messageId, "stopped", suspendCache = false, message = stoppedMessage)
            failure != null -> emitState(item.messageId, "error", suspendCache = false, message = failure)
            else -> emitState(item.messageId, "completed", suspendCache = false)
        }
    }

    /** Streams pcm16 audio into the AudioTrack as it arrives; the failure type, or null when it played. */
    private suspend fun stream(item: VoicePlaybackQueueItem, lease: SceneVoiceForegroundLeases.Lease): String? {
        val binding = item.binding ?: return "voice_binding_missing"
        val body = SceneVoiceTtsProtocol.buildRequest(binding.modelId, item.text, item.config.voice, STREAM_FORMAT, stream = true)
        val request = HttpController.buildOpenAIRequestBuilder(
            HttpController.buildOpenAIInferenceUrl(binding.apiBase, "chat_completions"),
            body.toRequestBody(JSON), binding.apiKey, emptyMap(),
        ).header("Accept", "text/event-stream").build()
        val latch = CountDownLatch(1)
        val parseFailed = Ref.BooleanRef()
        val failureType = Ref.ObjectRef<String?>()
        val sawAudio = Ref.BooleanRef()
        val output = ByteArrayOutputStream()
        val streamActive = AtomicBoolean(true)
        val minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val job = processor ?: Job()
        val listener = SceneVoiceStreamListener(streamActive, job, this, latch, parseFailed, failureType, output, sawAudio, lease, minBuffer, item)
        val startedAt = System.currentTimeMillis()
        var timedOut = false
        currentStream = EventSources.createFactory(HttpController.openAIStreamingClient).newEventSource(request, listener)
        try {
            while (!latch.await(100, TimeUnit.MILLISECONDS)) {
                if (currentStopRequested) break
                if (System.currentTimeMillis() - startedAt > STREAM_TIMEOUT_MS) { timedOut = true; break }
            }
        } finally {
            streamActive.set(false)
            currentStream?.cancel()
            currentStream = null
        }
        if (currentStopRequested) return null
        if (timedOut) return "stream_timeout"
        if (parseFailed.element) return failureType.element ?: "invalid_audio_payload"
        if (!sawAudio.element) return failureType.element ?: "no_audio"
        remember(item, VoiceCacheEntry(item.cacheKey, STREAM_FORMAT, pcmBytes = output.toByteArray()))
        awaitPlayed(output.size(), playbackStartedAt)
        return null
    }

    /** Fetches the whole answer's audio (wav, mp3…) and plays it; the failure type, or null. */
    private suspend fun fetchAndPlay(item: VoicePlaybackQueueItem): String? {
        val binding = item.binding ?: return "voice_binding_missing"
        val format = item.config.format.ifBlank { "wav" }
        val body = SceneVoiceTtsProtocol.buildRequest(binding.modelId, item.text, item.config.voice, format, stream = false)
        val request = HttpController.buildOpenAIRequestBuilder(
            HttpController.buildOpenAIInferenceUrl(binding.apiBase, "chat_completions"), body.toRequestBody(JSON), binding.apiKey, emptyMap(),
        ).build()
        val answer = HttpController.openAIStreamingClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return "http_${response.code}"
            response.body.string()
        }
        val encoded = SceneVoiceTtsProtocol.parseJson(answer)?.let(SceneVoiceTtsProtocol::extractAudioPayloadCandidates)
            ?.firstNotNullOfOrNull { it.base64Data?.takeIf(String::isNotBlank) } ?: return "no_audio"
        val file = File(appContext.cacheDir, "voice/${item.cacheKey}.$format").apply { parentFile?.mkdirs(); writeBytes(Base64.decode(encoded, Base64.DEFAULT)) }
        val entry = VoiceCacheEntry(item.cacheKey, format, wavFile = file)
        remember(item, entry)
        return playCached(item, entry)
    }

    /** Replays cached audio: PCM through an AudioTrack, a file through MediaPlayer. */
    private suspend fun playCached(item: VoicePlaybackQueueItem, entry: VoiceCacheEntry): String? {
        entry.pcmBytes?.let { pcm ->
            val track = synchronized(lock) {
                if (currentStopRequested) return null
                createAudioTrack(pcm.size.coerceAtLeast(1)).also { currentAudioTrack = it; it.play() }
            }
            emitState(item.messageId, "playing", suspendCache = false)
            val startedAt = System.currentTimeMillis()
            if (track.write(pcm, 0, pcm.size) < 0) return "audio_write_failed"
            awaitPlayed(pcm.size, startedAt)
            return null
        }
        val file = entry.wavFile?.takeIf { it.exists() } ?: return "cache_missing"
        val latch = CountDownLatch(1)
        val player = MediaPlayer()
        val playbackFailed = AtomicBoolean(false)
        return try {
            player.setDataSource(file.path)
            player.setOnCompletionListener(SceneVoiceCompletionListener(latch))
            val errorListener = SceneVoiceErrorListener(latch)
            player.setOnErrorListener { mp, what, extra -> playbackFailed.set(true); errorListener.onError(mp, what, extra) }
            player.prepare()
            player.start()
            emitState(item.messageId, "playing", suspendCache = false)
            while (!SceneVoiceAwaitLatch(latch, 1L).invoke() && !currentStopRequested) Unit
            if (playbackFailed.get()) return "playback_error"
            null
        } finally {
            player.release()
        }
    }

    /** Speaks with the phone's text-to-speech; the failure type, or null. */
    private suspend fun speak(item: VoicePlaybackQueueItem): String? {
        val ready = CountDownLatch(1)
        val done = CountDownLatch(1)
        var status = TextToSpeech.ERROR
        var failed = false
        val tts = TextToSpeech(appContext) { status = it; ready.countDown() }
        try {
            if (!ready.await(10, TimeUnit.SECONDS) || status != TextToSpeech.SUCCESS) return "tts_unavailable"
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) = emitState(item.messageId, "playing", suspendCache = false)
                override fun onDone(utteranceId: String?) = done.countDown()
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) { failed = true; done.countDown() }
            })
            if (tts.speak(item.text, TextToSpeech.QUEUE_FLUSH, null, item.messageId) != TextToSpeech.SUCCESS) return "tts_failed"
            while (!SceneVoiceAwaitLatch(done, 1L).invoke()) {
                if (currentStopRequested) { tts.stop(); return null }
            }
            return if (failed) "tts_failed" else null
        } finally {
            tts.shutdown()
        }
    }

    /** Waits until the written PCM has had time to play (or playback is stopped). */
    private suspend fun awaitPlayed(bytes: Int, startedAt: Long) {
        val durationMs = bytes / 2 * 1000L / SAMPLE_RATE
        while (!currentStopRequested && System.currentTimeMillis() - startedAt < durationMs) delay(20)
    }

    private fun remember(item: VoicePlaybackQueueItem, entry: VoiceCacheEntry) = synchronized(lock) {
        cache[item.cacheKey] = entry
        replayableKeysByMessageId.getOrPut(item.messageId) { mutableSetOf() } += item.cacheKey
    }

    fun createAudioTrack(minBufferSize: Int): AudioTrack = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
        .setBufferSizeInBytes(minBufferSize.coerceAtLeast(MIN_TRACK_BUFFER))
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build()

    /**
     * Sends {messageId, state, replayable[, message]} to the event emitter on the main thread. While
     * audio is still arriving (suspendCache) the message is not replayable yet.
     */
    fun emitState(messageId: String, state: String, suspendCache: Boolean, message: String? = null) {
        val replayable = !suspendCache && synchronized(lock) { replayableKeysByMessageId[messageId].orEmpty().any(cache::containsKey) }
        val event = linkedMapOf<String, Any?>("messageId" to messageId, "state" to state, "replayable" to replayable)
        if (message != null) event["message"] = message
        handler.post(com.dortatia.sqflite.DatabaseWorkerRunnable(10, this, event))
    }

    /** Hands a state event to the emitter (on the main thread). */
    fun deliverEvent(map: LinkedHashMap<String, Any?>) {
        val eventEmitter = this.eventEmitter
        if (eventEmitter != null) {
            // The emitter receives a read-only view of the map.
            val unmodifiableMap = java.util.Collections.unmodifiableMap(map)
            eventEmitter.invoke(unmodifiableMap)
        }
    }

    private fun resolveBinding(): SceneVoiceResolvedBinding? {
        val binding = SceneModelBindingStore.getBinding(VOICE_SCENE_ID) ?: return null
        val profile = ModelProviderConfigStore.getProfile(binding.providerProfileId)?.takeIf { it.isConfigured() } ?: return null
        return SceneVoiceResolvedBinding(profile.id, profile.baseUrl, profile.apiKey, binding.modelId)
    }

    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        private const val TAG = "SceneVoicePlayback"
        /** The scene whose model binding reads replies aloud. */
        const val VOICE_SCENE_ID = "scene.voice.playback"
        const val STREAM_FORMAT = "pcm16"
        /** pcm16 audio of chat completions: 24 kHz, mono, 16-bit little endian. */
        const val SAMPLE_RATE = 24_000
        private const val MIN_TRACK_BUFFER = 4_096
        private const val LEASE_TIMEOUT_MS = 10_000L
        private const val STREAM_TIMEOUT_MS = 120_000L
        private val JSON = "application/json".toMediaType()
    }
}
