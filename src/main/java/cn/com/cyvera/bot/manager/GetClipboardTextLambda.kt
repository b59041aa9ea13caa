package cn.com.cyvera.bot.manager

import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import java.util.Collections

class GetClipboardTextLambda constructor(val wrapper: MethodResultWrapper,val text: String?) {
    fun run(){
        // Replies with text unchanged, so a null text reaches the caller as null.
        wrapper.success(text)
    }

    // Wraps the text in a single-entry map under "content".
    fun runAsContent(){
        wrapper.success(Collections.singletonMap("content", text))
    }
}
