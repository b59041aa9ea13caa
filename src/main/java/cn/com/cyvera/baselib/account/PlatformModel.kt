/*
 * One model offered by the platform, with its optional owner and supported endpoint types.
 */
package cn.com.cyvera.baselib.account

data class PlatformModel(
    val id: String,
    val ownedBy: String?,
    val supportedEndpointTypes: List<String>,
)
