package cn.com.cyvera.baselib.llm.chatgpt;

/**
 * Pairs a machine-readable code with the human-readable message.
 */
public final class ChatGptOAuthException extends IllegalStateException {
    public final String code;
    /** True when the stored tokens can no longer be used: an unusable refresh token or client. */
    public final boolean terminal;

    public ChatGptOAuthException(String code, String message) {
        super(message);
        this.code = code;
        this.terminal = OpenAiChatGptOAuthRemote.Companion.getUNUSABLE_REFRESH_ERRORS().contains(code)
                || "invalid_client".equals(code);
    }
}
