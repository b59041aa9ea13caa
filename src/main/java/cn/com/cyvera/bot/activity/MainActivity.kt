package cn.com.cyvera.bot.activity

import androidx.lifecycle.lifecycleScope
import cn.com.cyvera.bot.agent.runtime.refreshForegroundAccountSession
import kotlinx.coroutines.launch
import cn.com.cyvera.bot.webchat.FlutterChatSyncBridge
import cn.com.cyvera.bot.manager.AssistsCoreManager
import cn.com.cyvera.bot.omniflow.OmniFlowToolChannel
import cn.com.cyvera.bot.ui.channel.AccountChannel
import cn.com.cyvera.bot.ui.channel.AgentRuntimeChannel
import cn.com.cyvera.bot.ui.channel.AppUpdateChannel
import cn.com.cyvera.bot.ui.channel.ChatGptOAuthChannel
import cn.com.cyvera.bot.ui.channel.HttpChannel
import cn.com.cyvera.bot.ui.channel.FileSaveChannel
import cn.com.cyvera.bot.ui.channel.OverlayChannel
import cn.com.cyvera.bot.ui.channel.PdfPreviewChannel
import cn.com.cyvera.bot.ui.channel.VoicePlaybackChannel
import com.dortatia.sqflite.SqflitePlugin
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The launcher screen. It hosts the Flutter engine and registers the app's channels on its messenger,
 * each named "cn.com.cyvera.bot/<channel>" (the README lists them with their methods).
 */
class MainActivity : FlutterFragmentActivity() {
    lateinit var assistsCoreManager: AssistsCoreManager
        private set

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        assistsCoreManager = AssistsCoreManager(this).also { it.setChannel(messenger) }
        AccountChannel().setChannel(messenger)
        AppUpdateChannel(applicationContext).setChannel(messenger)
        AgentRuntimeChannel(applicationContext).setChannel(messenger)
        ChatGptOAuthChannel().setChannel(messenger)
        OmniFlowToolChannel(applicationContext).setChannel(messenger)
        OverlayChannel(applicationContext).setChannel(messenger)
        PdfPreviewChannel().setChannel(messenger)
        FileSaveChannel(this).setChannel(messenger)
        VoicePlaybackChannel(applicationContext).setChannel(messenger)
        SqflitePlugin(applicationContext).setChannel(messenger)
        FlutterChatSyncBridge.bind(MethodChannel(messenger, channelName("chat_sync")))

        val httpChannel = HttpChannel().also { it.mainJob = lifecycleScope }
        MethodChannel(messenger, channelName("http")).setMethodCallHandler { call, result ->
            when (call.method) {
                "sendRequest" -> httpChannel.handleSendRequest(call, MethodResultWrapper(result))
                else -> result.notImplemented()
            }
        }
    }

    /** Back in the foreground, the account session is refreshed when its access token is about to expire. */
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch { refreshForegroundAccountSession() }
    }

    companion object {
        fun channelName(name: String) = "cn.com.cyvera.bot/$name"
    }
}
