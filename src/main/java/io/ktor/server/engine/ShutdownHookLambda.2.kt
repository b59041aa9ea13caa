package io.ktor.server.engine

import androidx.core.app.NotificationManagerCompat
import cn.com.cyvera.bot.activity.MainActivity
import com.google.android.gms.internal.mlkit_vision_barcode.zztc
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import okhttp3.Request

/**
 * The case of ShutdownHookLambda whose classes are not in the tree (MainActivity's
 * notification-permission request); it joins ShutdownHookLambda.kt once its class is there.
 */
public class ShutdownHookLambda(public val classId: Int, public val first: Any?, public val second: Any?) : kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Any?> {

  public override operator fun invoke(p1: Any?): Any? {
    when (classId) {
      14 -> {
        val activity: MainActivity = first as MainActivity
        val result: MethodResultWrapper = second as MethodResultWrapper
        val permissions: Map<String, Boolean> = p1 as Map<String, Boolean>
        var hasNotificationPermission: Boolean = false
        // Returns true only when POST_NOTIFICATIONS is present and granted and notifications are
        // also enabled system-wide. A missing key counts as not granted. result.success is called
        // exactly once with the outcome.
        if (permissions.get("android.permission.POST_NOTIFICATIONS") == true && NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
          hasNotificationPermission = true
        }
        if (hasNotificationPermission) {
          zztc.refresh(activity)
        }
        result.success(java.lang.Boolean.valueOf(hasNotificationPermission))
        return Unit
      }
    }
    return Unit
  }
}
