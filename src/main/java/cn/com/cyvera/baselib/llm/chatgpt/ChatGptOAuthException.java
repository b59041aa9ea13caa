package cn.com.cyvera.baselib.llm.chatgpt;

/**
 * Pairs a machine-readable code with the human-readable message.
 */
public final class ChatGptOAuthException extends IllegalStateException {
    public final String code;

    public ChatGptOAuthException(String code, String message) {
        super(message);
        this.code = code;
    }
}
