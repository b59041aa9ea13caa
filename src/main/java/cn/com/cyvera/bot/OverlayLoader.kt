package cn.com.cyvera.bot

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import cn.com.cyvera.androidgui.AndroidGuiOverlayHandle
import cn.com.cyvera.assists.ManualInputTarget
import cn.com.cyvera.assists.controller.http.HttpController
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.baselib.util.OmniLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Whether the AI agent overlay can open: it needs an overlay window (accessibility or draw-over-apps). */
sealed interface OverlayAvailability {
    object Ready : OverlayAvailability
    object NoOverlayWindow : OverlayAvailability
}

/**
 * The AI agent overlay: a panel over the other apps, kept until hidden, where the user asks the
 * agent's model (scene.dispatch.model) about the manual input target; each answer is one request,
 * handed to the caller when it completes. Call on the main thread.
 */
object OverlayLoader {
    private const val TAG = "OverlayLoader"
    private const val AGENT_SCENE = "scene.dispatch.model"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var handle: AndroidGuiOverlayHandle? = null
    private var panel: View? = null
    private var nextRequestId = 4_100

    private val context: Context get() = App.getInstance()

    fun queryAiAgentOverlayAvailability(): OverlayAvailability =
        if (AndroidGuiOverlayHandle.current(context) != null) OverlayAvailability.Ready else OverlayAvailability.NoOverlayWindow

    fun presentAiAgentOverlayAvailabilityError() {
        val text = if (AppLocaleManager.isEnglish(context)) {
            "The AI assistant needs the accessibility service or the draw-over-apps permission"
        } else {
            "AI 助手需要无障碍服务或悬浮窗权限"
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    /** Shows the panel for target; false when no overlay window can be had. */
    fun presentPersistedAiAgent(
        target: ManualInputTarget?,
        onCompleted: (requestId: Int, title: String, message: String) -> Unit,
    ): Boolean {
        val overlay = AndroidGuiOverlayHandle.current(context) ?: return false
        hidePersistedAiAgentUi()
        val ui = overlay.context
        val english = AppLocaleManager.isEnglish(ui)
        val answer = TextView(ui)
        val input = EditText(ui).apply { hint = if (english) "Ask the assistant" else "向 AI 助手提问" }
        val layout = LinearLayout(ui).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 24, 32, 24)
            setBackgroundColor(0xF0FFFFFF.toInt())
            addView(TextView(ui).apply {
                text = target?.let { "${it.description} (${it.x.toInt()}, ${it.y.toInt()})" }
                    ?: if (english) "No input target" else "没有输入目标"
            })
            addView(input)
            addView(answer)
        }
        layout.addView(Button(ui).apply {
            text = if (english) "Send" else "发送"
            setOnClickListener {
                val question = input.text.toString().trim()
                if (question.isEmpty()) return@setOnClickListener
                val requestId = nextRequestId++
                val title = if (english) "AI assistant" else "AI 助手"
                isEnabled = false
                scope.launch {
                    val prompt = target?.let { "Input target: ${it.description}${if (it.password) " (password field)" else ""}\n\n$question" } ?: question
                    val message = runCatching { withContext(Dispatchers.IO) { HttpController.postLLMRequest(AGENT_SCENE, prompt) } }
                        .getOrElse { error ->
                            OmniLog.w(TAG, "agent request failed: ${error.message}", error)
                            error.message ?: error.toString()
                        }
                    answer.text = message
                    isEnabled = true
                    onCompleted(requestId, title, message)
                }
            }
        })
        layout.addView(Button(ui).apply {
            text = if (english) "Close" else "关闭"
            setOnClickListener { hidePersistedAiAgentUi() }
        })
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, overlay.windowType,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.BOTTOM }
        if (runCatching { overlay.windowManager.addView(layout, params) }.isFailure) return false
        handle = overlay
        panel = layout
        return true
    }

    fun hidePersistedAiAgentUi() {
        panel?.let { view -> runCatching { handle?.windowManager?.removeView(view) } }
        panel = null
        handle = null
    }
}
