/*
 * Carries the details of a failed chat completion stream request: the status code, a reason, the
 * response body, whether the response had already started, and an optional retry delay in
 * milliseconds. The superclass message is built from the status and reason only.
 */
package cn.com.cyvera.bot.agent;

public final class AgentStreamRequestException extends RuntimeException {
    public final Integer statusCode;
    public final String reason;
    public final String responseBody;
    public final boolean responseStarted;
    public final Long retryAfterMillis;

    public AgentStreamRequestException(Integer statusCode, String reason, String responseBody, boolean responseStarted, Throwable cause, Long retryAfterMillis) {
        super(message(statusCode, reason), cause);
        this.statusCode = statusCode;
        this.reason = reason;
        this.responseBody = responseBody;
        this.responseStarted = responseStarted;
        this.retryAfterMillis = retryAfterMillis;
    }

    /**
     * For status 429 and reason "busy" this yields "chat completion stream request failed(429):
     * busy"; with a null status the bracketed part is dropped and the text goes straight to ":
     * busy".
     */
    private static String message(Integer statusCode, String reason) {
        String statusText;
        if (statusCode != null) {
            statusText = "(" + statusCode.intValue() + ")";
        } else {
            statusText = null;
        }
        return "chat completion stream request failed" + (statusText != null ? statusText : "") + ": " + reason;
    }

    /**
     * When bit 16 of defaultsMask is set, the given cause is replaced by null; the retry delay is
     * always null through this constructor.
     */
    public AgentStreamRequestException(Integer statusCode, String reason, String responseBody, boolean responseStarted, Throwable cause, int defaultsMask) {
        this(statusCode, reason, responseBody, responseStarted, (defaultsMask & 16) != 0 ? null : cause, (Long) null);
    }
}
