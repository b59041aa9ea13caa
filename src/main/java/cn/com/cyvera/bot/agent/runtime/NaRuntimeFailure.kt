package cn.com.cyvera.bot.agent.runtime

/**
 * Every kind here has its own user message in naRuntimeFailureMessage. A kind added here
 * without a case there gets only the generic text.
 */
val naRuntimeFailureKinds: Set<String> = setOf("na_connection_failed", "na_request_timeout", "na_tls_certificate_failure", "na_authentication_required", "na_permission_denied", "na_connection_changed", "na_owner_conflict", "na_service_unavailable", "na_rate_limited", "na_request_rejected", "na_response_invalid", "na_admission_unconfirmed")

/**
 * Phase labels naming the step where a Na call failed.
 */
val naRuntimeFailurePhases: Set<String> = setOf("connection", "session_create", "session_load", "message_admission", "run_read", "attachment_upload", "request", "response", "status")

/**
 * Maps an HTTP status to a failure kind and keeps the status on the exception. For example,
 * 503 gives na_service_unavailable, while 404 or 409 give na_request_rejected.
 */
fun naHttpFailure(status: Int, cause: Exception?, message: String): NaRuntimeException {
    val kind = when (status) {
        401 -> "na_authentication_required"
        403 -> "na_permission_denied"
        408 -> "na_request_timeout"
        429 -> "na_rate_limited"
        // 500 through 599 inclusive. Any other status not matched above stays
        // na_request_rejected.
        in 500 until 600 -> "na_service_unavailable"
        else -> "na_request_rejected"
    }
    return NaRuntimeException(kind, message, status, cause)
}

/**
 * Any string outside the known kinds gets the generic message.
 */
fun naRuntimeFailureMessage(kind: String): String =
    when (kind) {
        "na_connection_failed" -> "无法连接 Na 服务，请检查网络后重试。"
        "na_request_timeout" -> "连接 Na 服务超时，请稍后重试。"
        "na_tls_certificate_failure" -> "Na 安全连接验证失败，请检查网络和设备时间。"
        "na_authentication_required" -> "Na 连接验证已失效，请重新登录或检查连接设置。"
        "na_permission_denied" -> "当前账号没有此 Na 操作的权限，请检查账号授权。"
        "na_connection_changed" -> "Na 连接已变化，请重新打开此对话。"
        "na_owner_conflict" -> "此 Na 对话属于其他账号或连接，请切回原账号或新建对话。"
        "na_service_unavailable" -> "Na 服务暂时不可用，请稍后重试。"
        "na_rate_limited" -> "Na 请求过于频繁，请稍后重试。"
        "na_request_rejected" -> "Na 未接受此请求，请重新打开对话后重试。"
        "na_response_invalid" -> "Na 返回了无法识别的响应，请稍后重试。"
        "na_admission_unconfirmed" -> "尚未确认 Na 是否已受理，请重新打开对话查看状态。"
        else -> "Na 操作未完成，请重试。"
    }
