package cn.com.cyvera.bot.ui.channel

import cn.com.cyvera.baselib.account.OmniAccount
import cn.com.cyvera.baselib.http.OkHttpManager
import cn.com.cyvera.bot.BuildConfig
import com.google.gson.Gson
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * The account cloud's compute-pool and feedback API: each call answers the raw JSON text; a refused
 * call throws CaiyaiApiException with the cloud's message and HTTP status.
 */
class CaiyaiApiClient(val gson: Gson = Gson()) {
    /** GET of path under the account cloud's base URL. */
    fun request(path: String, accessToken: String): String =
        execute(Request.Builder().url(OmniAccount.baseUrl + path), accessToken)

    /** POST of form to an absolute URL of the maker's API. */
    fun requestAt(url: String, accessToken: String, form: Map<String, String>): String =
        execute(
            Request.Builder().url(pointed(url))
                .post(FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()),
            accessToken,
        )

    /**
     * When a setting points the account cloud away from BuildConfig.BASE_URL (e.g. at the stand-in on
     * 127.0.0.1), the maker's other API hosts go there too, keeping their paths.
     */
    private fun pointed(url: String): HttpUrl {
        if (OmniAccount.baseUrl == BuildConfig.BASE_URL) return url.toHttpUrl()
        val base = OmniAccount.baseUrl.toHttpUrl()
        return url.toHttpUrl().newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
    }

    private fun execute(builder: Request.Builder, accessToken: String): String {
        val request = builder.header("Authorization", "Bearer $accessToken").build()
        OkHttpManager.client.newCall(request).execute().use { response ->
            val text = response.body.string()
            if (!response.isSuccessful) {
                val message = runCatching { gson.fromJson(text, Map::class.java)["message"] as String? }.getOrNull()
                throw CaiyaiApiException(message ?: "请求失败（HTTP ${response.code}）", response.code)
            }
            return text
        }
    }
}
