/*
 * Streaming request option with one flag, written as include_usage on the wire. The flag defaults
 * to true from the no-argument constructor and when decoded input omits it. equals, hashCode and
 * toString depend on that flag alone.
 */
package cn.com.cyvera.baselib.llm;

import kotlinx.serialization.Serializable;

@Serializable
public final class ChatCompletionStreamOptions {
    public static final ChatCompletionStreamOptions$Companion Companion = new ChatCompletionStreamOptions$Companion();
    public final boolean includeUsage;

    public ChatCompletionStreamOptions() {
        this.includeUsage = true;
    }

    // Used by the serializer: bit 0 of the mask is set when include_usage was present.
    public ChatCompletionStreamOptions(int i, boolean z) {
        // When the bit is clear, z is ignored and the default true applies.
        if ((i & 1) == 0) {
            this.includeUsage = true;
        } else {
            this.includeUsage = z;
        }
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChatCompletionStreamOptions)) {
            return false;
        }
        return this.includeUsage == ((ChatCompletionStreamOptions) obj).includeUsage;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.includeUsage);
    }

    public final String toString() {
        return "ChatCompletionStreamOptions(includeUsage=" + this.includeUsage + ")";
    }
}
