package cn.com.cyvera.baselib.account

/**
 * The account's AI settings from the cloud: the access mode and, for the platform mode, the
 * gateway that AI requests go to.
 */
data class AccountAiSettings(
    val mode: AiAccessMode?,
    val platformGatewayUrl: String?,
)
