package cn.com.cyvera.bot.agent.runtime;

import java.util.Set;

import kotlin.collections.ArraysKt;

public abstract class NaRuntimeFailureKt {
    /**
     * Every kind here has its own user message in naRuntimeFailureMessage. A kind added here
     * without a case there gets only the generic text.
     */
    public static final Set naRuntimeFailureKinds = ArraysKt.toSet(new String[]{"na_connection_failed", "na_request_timeout", "na_tls_certificate_failure", "na_authentication_required", "na_permission_denied", "na_connection_changed", "na_owner_conflict", "na_service_unavailable", "na_rate_limited", "na_request_rejected", "na_response_invalid", "na_admission_unconfirmed"});
    /**
     * Phase labels naming the step where a Na call failed.
     */
    public static final Set naRuntimeFailurePhases = ArraysKt.toSet(new String[]{"connection", "session_create", "session_load", "message_admission", "run_read", "attachment_upload", "request", "response", "status"});

    /**
     * Maps an HTTP status to a failure kind and keeps the status on the exception. For example,
     * 503 gives na_service_unavailable, while 404 or 409 give na_request_rejected.
     */
    public static final NaRuntimeException naHttpFailure(int status, Exception cause, String message) {
        String kind;
        if (status == 401) {
            kind = "na_authentication_required";
        } else if (status == 403) {
            kind = "na_permission_denied";
        } else if (status == 408) {
            kind = "na_request_timeout";
        } else if (status == 429) {
            kind = "na_rate_limited";
        } else {
            kind = "na_request_rejected";
            // 500 through 599 inclusive. Any other status not matched above stays
            // na_request_rejected.
            if (500 <= status && status < 600) kind = "na_service_unavailable";
        }
        return new NaRuntimeException(kind, message, Integer.valueOf(status), cause);
    }

    /**
     * kind must be non-null, because a switch on a null String throws NullPointerException. Any
     * string outside the known kinds gets the generic message.
     */
    public static final String naRuntimeFailureMessage(String kind) {
        String message;
        switch (kind) {
            case "na_connection_failed":
                message = "无法连接 Na 服务，请检查网络后重试。";
                break;
            case "na_request_timeout":
                message = "连接 Na 服务超时，请稍后重试。";
                break;
            case "na_tls_certificate_failure":
                message = "Na 安全连接验证失败，请检查网络和设备时间。";
                break;
            case "na_authentication_required":
                message = "Na 连接验证已失效，请重新登录或检查连接设置。";
                break;
            case "na_permission_denied":
                message = "当前账号没有此 Na 操作的权限，请检查账号授权。";
                break;
            case "na_connection_changed":
                message = "Na 连接已变化，请重新打开此对话。";
                break;
            case "na_owner_conflict":
                message = "此 Na 对话属于其他账号或连接，请切回原账号或新建对话。";
                break;
            case "na_service_unavailable":
                message = "Na 服务暂时不可用，请稍后重试。";
                break;
            case "na_rate_limited":
                message = "Na 请求过于频繁，请稍后重试。";
                break;
            case "na_request_rejected":
                message = "Na 未接受此请求，请重新打开对话后重试。";
                break;
            case "na_response_invalid":
                message = "Na 返回了无法识别的响应，请稍后重试。";
                break;
            case "na_admission_unconfirmed":
                message = "尚未确认 Na 是否已受理，请重新打开对话查看状态。";
                break;
            default:
                message = "Na 操作未完成，请重试。";
                break;
        }
        return message;
    }
}
