package cn.com.cyvera.bot.start

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A client of the app's embedded server: each request runs on its own thread while the caller keeps
 * the main looper turning (DartSide.waitFor), since the server's handlers may need the main thread.
 */
class Http(private val dart: DartSide) {
    data class Response(val status: Int, val headers: Map<String, String>, val body: String)

    private val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()

    private fun build(method: String, url: String, headers: Map<String, String>, body: String?): Request {
        val builder = Request.Builder().url(url)
        headers.forEach { (name, value) -> builder.header(name, value) }
        val type = headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value ?: "application/json"
        return builder.method(method, body?.toRequestBody(type.toMediaType())).build()
    }

    fun request(method: String, url: String, headers: Map<String, String> = emptyMap(), body: String? = null): Response {
        val future = CompletableFuture.supplyAsync {
            client.newCall(build(method, url, headers, body)).execute().use { response ->
                Response(response.code, response.headers.associate { it.first.lowercase() to it.second }, response.body.string())
            }
        }
        dart.waitFor(120_000) { future.isDone }
        return future.get(1, TimeUnit.SECONDS)
    }

    /** Opens a stream (e.g. server-sent events): each line goes to onLine until close is called. */
    fun stream(url: String, headers: Map<String, String>, onLine: (String) -> Unit): () -> Unit {
        val call = client.newCall(build("GET", url, headers, null))
        val opened = CompletableFuture<Unit>()
        Thread {
            runCatching {
                call.execute().use { response ->
                    val source = response.body.source()
                    opened.complete(Unit)
                    while (true) onLine(source.readUtf8Line() ?: break)
                }
            }.onFailure { opened.completeExceptionally(it) }
            opened.complete(Unit)
        }.start()
        dart.waitFor(30_000) { opened.isDone }
        opened.getNow(Unit)
        return { call.cancel() }
    }
}
