package io.ktor.server.engine

import android.webkit.JsPromptResult
import androidx.core.app.NotificationManagerCompat
import cn.com.cyvera.bot.activity.MainActivity
import com.google.android.gms.internal.mlkit_vision_barcode.zztc
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugins.webviewflutter.ResultCompat
import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi
import io.ktor.network.util.Timeout
import java.nio.channels.WritableByteChannel
import kotlin.jvm.internal.Ref
import okhttp3.Request

/**
 * The cases of ShutdownHookLambda whose classes are not in the tree (MainActivity's
 * notification-permission request, the webview_flutter plugin) and the constructor typed by Ktor's internal Timeout; each joins ShutdownHookLambda.kt once its class is there.
 */
public class ShutdownHookLambda(public val classId: Int, public val first: Any?, public val second: Any?) : kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Any?> {

  /**
   * Always selects the channel-write branch 26, with written as first and channel as second. The
   * timeout is not stored.
   */
  public constructor(timeout: Timeout, written: Ref.IntRef, channel: WritableByteChannel) : this(26, written, channel)

  public override operator fun invoke(p1: Any?): Any? {
    when (classId) {
      14 -> {
        val activity: MainActivity = (first as Request.Builder).url as MainActivity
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
      25 -> {
        val client: WebChromeClientProxyApi.WebChromeClientImpl = first as WebChromeClientProxyApi.WebChromeClientImpl
        val callback: JsPromptResult = second as JsPromptResult
        val result: ResultCompat<*> = p1 as ResultCompat<*>
        if (result.isFailure) {
          val pigeonRegistrar = client.api.pigeonRegistrar
          val exception: Throwable = result.exception!!
          pigeonRegistrar.logError(exception)
        } else {
          // A non-null answer confirms the prompt with that text, and a null answer cancels it.
          val response: String? = result.value as String?
          if (response != null) {
            callback.confirm(response)
          } else {
            callback.cancel()
          }
        }
        return null
      }
    }
    return Unit
  }
}
