/*
 * Describes how AI requests are reached: an access mode, an optional gateway URL and bearer token,
 * and a reason when access is unavailable.
 */
package cn.com.cyvera.baselib.account

data class AiRequestAccess(
    val mode: AiAccessMode?,
    val platformGatewayUrl: String? = null,
    val bearerToken: String? = null,
    val unavailableReason: String? = null,
) {
    /**
     * True only in PLATFORM mode with no unavailable reason set, so any reason overrides the mode.
     */
    val usesPlatform: Boolean
        get() = mode == AiAccessMode.PLATFORM && unavailableReason == null
}
