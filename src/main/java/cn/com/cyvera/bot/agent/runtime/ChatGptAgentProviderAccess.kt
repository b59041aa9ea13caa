package cn.com.cyvera.bot.agent.runtime

import cn.com.cyvera.baselib.llm.ModelProviderProfile
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receive
import io.ktor.server.request.uri
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A loopback endpoint an agent's engine uses as its provider while the profile is a ChatGPT
 * sign-in: each request goes on to [endpoint] with the signed-in account's token in place of the
 * engine's own; a 401 from there tells [listener] the sign-in needs attention.
 */
class ChatGptAgentProviderAccess(
    val profile: ModelProviderProfile,
    private val tokenProvider: suspend () -> String,
    private val listener: () -> Unit,
    private val endpoint: HttpUrl,
    private val client: OkHttpClient,
) : AutoCloseable {
    @Volatile
    var port: Int = 0

    val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
        routing {
            route("{path...}") {
                handle {
                    val target = endpoint.toString().trimEnd('/') + call.request.uri
                    val method = call.request.httpMethod.value
                    val bytes = call.receive<ByteArray>()
                    val request = Request.Builder()
                        .url(target)
                        .header("Authorization", "Bearer ${tokenProvider()}")
                        .apply {
                            call.request.headers["Content-Type"]?.let { header("Content-Type", it) }
                            call.request.headers["Accept"]?.let { header("Accept", it) }
                        }
                        .method(method, if (method == "GET" || method == "HEAD") null else bytes.toRequestBody())
                        .build()
                    val (status, type, body) = withContext(Dispatchers.IO) {
                        client.newCall(request).execute().use { response ->
                            Triple(response.code, response.header("Content-Type"), response.body.bytes())
                        }
                    }
                    if (status == 401) listener()
                    call.respondBytes(body, type?.let { ContentType.parse(it) }, HttpStatusCode.fromValue(status))
                }
            }
        }
    }

    override fun close() {
        server.stop(0, 500)
    }
}
