/*
 * Each emitted value, null included, triggers one history-owner-changed dispatch to the chat sync
 * bridge; the value itself is ignored.
 */
package cn.com.cyvera.bot.ui.channel

import cn.com.cyvera.bot.App
import cn.com.cyvera.bot.webchat.FlutterChatSyncBridge
import kotlinx.coroutines.flow.FlowCollector

internal object AccountChannelSetChannelCollector : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        FlutterChatSyncBridge.dispatchNaHistoryOwnerChanged(App.getInstance())
    }
}
