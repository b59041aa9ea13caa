package cn.com.cyvera.bot.agent

import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest

data class PendingPermissionPrompt(
    val requestId: String,
    val kind: String,
    val origin: String,
    val resources: List<String>,
    val webPermissionRequest: PermissionRequest? = null,
    val geolocationCallback: GeolocationPermissions.Callback? = null
)
