package cn.com.cyvera.bot.agent.runtime

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

object NpmAgentVersions {
    /**
     * The 12-second call timeout bounds each whole request, connect and read included.
     */
    val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build()
}
