package cn.com.cyvera.bot.ui.channel

import cn.com.cyvera.bot.start.DartSide
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpChannelTest {
    /** Answers each request with its method, query, content type and body, so the reply shows what was sent. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val answer = "${exchange.requestMethod} ${exchange.requestURI.rawQuery} ${exchange.requestHeaders.getFirst("Content-Type")} $body"
            exchange.responseHeaders.add("X-Echo", "yes")
            exchange.sendResponseHeaders(201, 0)
            exchange.responseBody.use { it.write(answer.toByteArray()) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/echo"

    @After
    fun stop() = server.stop(0)

    @Test
    fun sendRequestAnswersGetAndJsonPostAndReportsNetworkErrors() {
        val dart = DartSide()
        val channel = "cn.com.cyvera.bot/http"

        val get = dart.call(channel, "sendRequest", hashMapOf("url" to url, "method" to "get", "params" to hashMapOf("q" to "a b", "n" to 1)))
        val getReply = get.result as Map<*, *>
        assertEquals(201, getReply["statusCode"])
        assertEquals("GET q=a%20b null ", getReply["body"])
        assertEquals("yes", (getReply["headers"] as Map<*, *>).entries.single { it.key.toString().equals("X-Echo", true) }.value)

        val post = dart.call(
            channel, "sendRequest",
            hashMapOf("url" to url, "method" to "POST", "header" to hashMapOf("Content-Type" to "application/json"), "body" to """{"a":1}""")
        )
        assertEquals("POST null application/json {\"a\":1}", (post.result as Map<*, *>)["body"])

        val unreachable = dart.call(channel, "sendRequest", hashMapOf("url" to "http://127.0.0.1:1/", "method" to "GET"))
        assertEquals("NETWORK_ERROR", unreachable.code)
        assertTrue(unreachable.details.toString().isNotEmpty())
    }
}
