package cn.com.cyvera.bot.agent

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** The platform's embeddings gateway (the signed-in account's official service): the HTTP client its requests go through. */
object PlatformEmbeddingGateway {
    val HTTP_CLIENT: OkHttpClient = OkHttpClient.Builder().callTimeout(60, TimeUnit.SECONDS).build()
}
