/*
 * Builds one of two caiyai account requests from an access token, chosen by classId. With 0 it
 * reads compute pool usage statistics for a period; any other value submits feedback.
 */
package cn.com.cyvera.bot.ui.channel

import com.google.gson.reflect.TypeToken
import io.flutter.plugin.common.MethodCall

class CaiyaiAccountChannelSetChannelResponseLambda(
    private val helper: AccountChannel,
    private val call: MethodCall,
    private val classId: Int
) : Function1<String, Any?> {
    override operator fun invoke(accessToken: String): Any? {
        val repo = helper.caiyaiClient
        if (classId == 0) {
            val period = call.argument<String>("period") ?: "month"
            // A missing period becomes "month"; any value outside day, week or month, such as
            // "year", makes require throw.
            require(setOf("day", "week", "month").contains(period))
            return repo.gson.fromJson(
                repo.request("/compute-pool/usage/statistics?period=$period", accessToken = accessToken),
                TypeToken.get(Map::class.java)
            ) as Map<*, *>
        }

        val content = call.argument<String>("content").orEmpty()
        val contact = call.argument<String>("contact").orEmpty()
        val type = call.argument<String>("type") ?: "android"
        // Content must be non-blank and at most 12,000 characters.
        require(content.isNotBlank() && content.length <= 12_000) { "请填写反馈内容" }
        val response = repo.requestAt(
            "https://api.account.example/api/v1/feedback/create",
            accessToken,
            mapOf("content" to content, "contact" to contact, "type" to type)
        )
        // A null parse of the feedback response throws CaiyaiApiException.
        return repo.gson.fromJson(response, TypeToken.get(Map::class.java))
            ?: throw CaiyaiApiException("反馈返回格式异常")
    }
}
