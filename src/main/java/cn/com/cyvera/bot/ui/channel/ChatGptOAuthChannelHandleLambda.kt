/*
 * A coroutine block that sends one stored response to Flutter as a success, run on the main thread
 * by its caller.
 */
package cn.com.cyvera.bot.ui.channel

import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import kotlinx.coroutines.CoroutineScope

class ChatGptOAuthChannelHandleLambda(
    private val result: MethodResultWrapper,
    private val response: Any?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        result.success(response)
    }
}
