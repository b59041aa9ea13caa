/*
 * Companion that hands out the shared generated serializer singleton; it holds no state.
 */
package cn.com.cyvera.baselib.llm;

import kotlinx.serialization.KSerializer;

public final class ChatCompletionStreamOptions$Companion {
    public ChatCompletionStreamOptions$Companion() {
    }
    public final KSerializer serializer() {
        return ChatCompletionStreamOptions$$serializer.INSTANCE;
    }
}
