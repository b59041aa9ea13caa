/*
 * Reports, for each named personal-context capability, whether the app may use it now, as a
 * ContextAccessSnapshot with a status, the held permissions and a reason. snapshot is where every
 * status is decided. It handles capabilities that use their own setting or picker first, then
 * checks that the backing content provider exists, then compares held runtime permissions against
 * the list from permissions. all, canAccess and requireAccess each call snapshot afresh, so every
 * answer reflects system state at the moment of the call.
 */
package cn.com.cyvera.bot.agent.personal

import android.Manifest
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

internal class PersonalContextAccess(val context: Context) {
    /**
     * Lists every capability in IDS order. A snapshot that throws becomes an unavailable entry, so
     * one failing check does not drop the rest.
     */
    fun all() = IDS.map { id -> try { snapshot(id) } catch (e: Exception) { ContextAccessSnapshot(id, "unavailable", reason = "status_unavailable") } }

    fun granted(permission: String) = ContextCompat.checkSelfPermission(
        context,
        permission,
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Whether the capability can be used now. Partial media access covers a kind ("images" or
     * "videos") whose own permission is held, or the photos the user selected.
     */
    fun canAccess(id: String, kind: String?): Boolean {
        val state = snapshot(id)
        // Outside partial media access the answer is just granted, so a disconnected notification
        // listener or approximate location still counts as usable.
        if (id != "media_visual" || state.status != "partial") return state.granted
        // Any kind other than videos, null included, is checked against the images permission. For
        // example, with only user-selected photos in scope, both kinds return true.
        val own = if (kind == "videos") Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_MEDIA_IMAGES
        return own in state.scope || Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED in state.scope
    }

    fun requireAccess(id: String) {
        val state = snapshot(id)
        if (!state.granted) {
            // Denied maps to permission_required, and other failing statuses such as restricted or
            // unavailable pass through as the error code. Partial and disconnected do not throw.
            val error = if (state.status == "denied") "permission_required" else state.status
            throw PersonalContextException(
                error,
                "Open Settings > App permissions > Personal context to enable $id.",
                id,
            )
        }
    }

    fun snapshot(id: String): ContextAccessSnapshot {
        if (id !in IDS) {
            throw IllegalArgumentException("Unknown personal context capability")
        }
        // Environment needs no grant and is always reported granted.
        if (id == "environment") return ContextAccessSnapshot(id, "granted")
        if (id == "documents") {
            // Documents count as granted once any grant exists, with one fixed scope entry rather
            // than permissions.
            val grants = PersonalContextDocuments(context).grants()
            return ContextAccessSnapshot(
                id,
                if (grants.isEmpty()) "denied" else "granted",
                scope = if (grants.isEmpty()) emptyList() else listOf("selected_documents"),
            )
        }
        if (id == "notifications") {
            val manager = context.getSystemService(NotificationManager::class.java)
            // A missing NotificationManager is treated as listener access not granted.
            val enabled = manager?.isNotificationListenerAccessGranted(
                ComponentName(
                    context,
                    PersonalNotificationListener::class.java,
                ),
            ) == true
            val status = when {
                !enabled -> "denied"
                // Access is enabled but no listener instance is set, which still counts as
                // granted.
                PersonalNotificationListener.service == null -> "disconnected"
                else -> "granted"
            }
            return ContextAccessSnapshot(
                id,
                status,
                reason = if (enabled) "history_retention_7_days" else null,
            )
        }
        if (id == "app_usage") {
            // Only MODE_ALLOWED passes. Any other mode, or a missing AppOpsManager, reads as
            // denied.
            val ok = (context.getSystemService(AppOpsManager::class.java)?.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                context.packageName,
            ) == AppOpsManager.MODE_ALLOWED)
            return ContextAccessSnapshot(
                id,
                if (ok) "granted" else "denied",
            )
        }
        // Maps capabilities to a content provider authority. Capabilities with none, such as
        // location, skip the existence check.
        val provider = when (id) {
            "contacts_read",
            "contacts_write",
            -> "com.android.contacts"
            "calendar_read",
            "calendar_write",
            -> "com.android.calendar"
            "call_log" -> "call_log"

            "media_visual",
            "media_audio",
            -> "media"
            "sms" -> "sms"
            else -> null
        }
        // A capability whose provider does not resolve is unavailable regardless of permissions
        // held.
        if (provider != null && context.packageManager.resolveContentProvider(
                provider,
                0,
            ) == null
        ) return ContextAccessSnapshot(id, "unavailable", reason = "provider_unavailable")
        // Location is split by precision: fine gives granted, coarse alone gives partial. It
        // returns here and never reaches the generic check below.
        if (id == "location") {
            if (granted(
                    "android.permission.ACCESS_FINE_LOCATION",
                )
            ) {
                return ContextAccessSnapshot(id, "granted", scope = listOf("precise"))
            }
            return if (granted("android.permission.ACCESS_COARSE_LOCATION")) {
                ContextAccessSnapshot(id, "partial", scope = listOf("approximate"))
            } else {
                ContextAccessSnapshot(id, "denied")
            }
        }
        val permissions = permissions(id)
        // Scope lists the held permissions, in the order permissions gives them.
        val scope = permissions.filter { granted(it) }
        if (id == "media_visual") {
            // From TIRAMISU, full access needs both images and video, so user-selected access
            // alone yields partial. Before TIRAMISU the single storage permission is either held
            // or not, so partial cannot occur.
            val accessPermissions =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    listOf(
                        "android.permission.READ_MEDIA_IMAGES",
                        "android.permission.READ_MEDIA_VIDEO",
                    )
                } else {
                    permissions
                }
            val status = when {
                accessPermissions.all { granted(it) } -> "granted"
                scope.isNotEmpty() -> "partial"
                else -> "denied"
            }
            return ContextAccessSnapshot(id, status, scope = scope)
        }
        // Every requested permission is held. For example, contacts_write with only READ_CONTACTS
        // has 1 of 2, so it falls through and ends denied or restricted while still listing the
        // read permission.
        if (scope.size == permissions.size) return ContextAccessSnapshot(
            id,
            "granted",
            scope = scope,
        )
        val restricted = permissions.any {
            context.packageManager.isPermissionRevokedByPolicy(it, context.packageName)
        }
        // Only for sms and call_log: blocked when any permission is missing from the system,
        // installer and upgrade allowlists combined. A SecurityException while reading them counts
        // as not blocked.
        val installerBlocked = (id == "sms" || id == "call_log") &&
            try {
                context.packageManager.getWhitelistedRestrictedPermissions(
                    context.packageName,
                    PackageManager.FLAG_PERMISSION_WHITELIST_SYSTEM or
                        PackageManager.FLAG_PERMISSION_WHITELIST_INSTALLER or
                        PackageManager.FLAG_PERMISSION_WHITELIST_UPGRADE,
                )
            } catch (e: SecurityException) {
                null
            }?.let { exempt -> permissions.any { it !in exempt } } == true
        val system = restricted || installerBlocked
        val status = when {
            system -> "restricted"
            else -> "denied"
        }
        val reason = when {
            system -> "system_or_installer_restricted"
            // Unblocked sms and call_log still carry a reason, because an installer may limit them
            // later.
            id == "sms" || id == "call_log" -> "installer_may_restrict_access"
            else -> null
        }
        return ContextAccessSnapshot(id, status, scope, reason)
    }

    companion object {
        /**
         * This order fixes the order of all().
         */
        val IDS = listOf(
            "calendar_read",
            "calendar_write",
            "contacts_read",
            "contacts_write",
            "notifications",
            "app_usage",
            "location",
            "background_location",
            "media_visual",
            "media_audio",
            "documents",
            "sms",
            "call_log",
            "environment",
        )

        /**
         * The runtime permissions a capability asks for. Notifications, app usage, documents and
         * environment go through their own settings or picker, so they have none.
         */
        fun permissions(id: String): List<String> = when (id) {
            "calendar_read" -> listOf(Manifest.permission.READ_CALENDAR)
            "calendar_write" -> listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
            "contacts_read" -> listOf(Manifest.permission.READ_CONTACTS)
            "contacts_write" -> listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
            "location" -> listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            "background_location" -> listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            "media_visual" -> when {
                // From UPSIDE_DOWN_CAKE, user-selected photo access is also requested, so holding
                // only it still gives a non-empty scope.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> listOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                )
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                    listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
                else -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            "media_audio" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                listOf(Manifest.permission.READ_MEDIA_AUDIO)
            } else {
                listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            "sms" -> listOf(Manifest.permission.READ_SMS)
            "call_log" -> listOf(Manifest.permission.READ_CALL_LOG)
            else -> emptyList()
        }
    }
}
