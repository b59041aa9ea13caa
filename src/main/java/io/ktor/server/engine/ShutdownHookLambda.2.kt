package io.ktor.server.engine

import android.content.Context
import android.webkit.JsPromptResult
import androidx.compose.foundation.lazy.LazyListInterval
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.core.app.NotificationManagerCompat
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import cn.com.cyvera.bot.activity.MainActivity
import com.google.android.gms.internal.mlkit_vision_barcode.zztc
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import com.rk.settings.Preference
import com.rk.terminal.ui.navHosts.MainActivityNavHostKtLambda2
import com.rk.terminal.ui.navHosts.MainActivityNavHostKtLambda4
import com.rk.terminal.ui.routes.MainActivityRoutes
import com.rk.terminal.ui.screens.terminal.ShortcutAction
import com.rk.terminal.ui.screens.terminal.TerminalScreenItemsLambda4
import com.rk.terminal.ui.screens.terminal.terminalView
import com.termux.view.TerminalView
import io.flutter.plugins.webviewflutter.ResultCompat
import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi
import io.ktor.network.util.Timeout
import java.nio.channels.WritableByteChannel
import kotlin.jvm.internal.Ref
import kotlin.reflect.full.`KClasses$$Lambda$2`
import okhttp3.Request

/**
 * The cases of ShutdownHookLambda whose classes are not in the tree (MainActivity's
 * notification-permission request, the terminal's settings and customization screens, the webview_flutter plugin)
 * and the constructor typed by Ktor's internal Timeout; each joins ShutdownHookLambda.kt once its class is there.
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
      21 -> {
        val activity: com.rk.terminal.ui.activities.terminal.MainActivity = first as com.rk.terminal.ui.activities.terminal.MainActivity
        val navController: NavHostController = second as NavHostController
        val navGraphBuilder: NavGraphBuilder = p1 as NavGraphBuilder
        navGraphBuilder.composable(MainActivityRoutes.MainScreen::class,
        ComposableLambdaImpl(MainActivityNavHostKtLambda2(activity,
                navController,
                0),
                true,
                1964925213))
        navGraphBuilder.composable(MainActivityRoutes.Settings::class,
        ComposableLambdaImpl(MainActivityNavHostKtLambda2(activity,
                navController,
                1),
                true,
                -1277356794))
        navGraphBuilder.composable(MainActivityRoutes.Customization::class,
        ComposableLambdaImpl(MainActivityNavHostKtLambda4(0,
                activity),
                true,
                1980493925))
        return Unit
      }
      22 -> {
        val action: ShortcutAction = first as ShortcutAction
        val extraKeyState: MutableState<Any?> = second as MutableState<Any?>
        val checked: Boolean = p1 as Boolean
        extraKeyState.value = action
        return Unit
      }
      23 -> {
        val context: Context = first as Context
        val fontSizeState: ParcelableSnapshotMutableFloatState = second as ParcelableSnapshotMutableFloatState
        val newSize: Float = p1 as Float
        // The state keeps the float, and the preference stores it truncated: 14.7 becomes 14. The
        // view gets pixels rounded from size × density: 14.7 × 2.0 = 29.4, which becomes 29. With
        // no terminal view, only the state and the preference change.
        fontSizeState.floatValue = newSize
        Preference.setInt("terminal_font_size", newSize.toInt())
        (terminalView.get() as TerminalView?)?.setTextSize(Math.round(newSize * context.resources.displayMetrics.density))
        return Unit
      }
      24 -> {
        val items: List<String?> = first as List<String?>
        val activity: com.rk.terminal.ui.activities.terminal.MainActivity = second as com.rk.terminal.ui.activities.terminal.MainActivity
        val content: LazyListIntervalContent = p1 as LazyListIntervalContent
        val count: Int = items.size
        val contentType = `KClasses$$Lambda$2`(7, items)
        val itemContent = ComposableLambdaImpl(TerminalScreenItemsLambda4(items,
                activity),
                true,
                802480018)
        // One interval covers every item. Its count is items.size at this call.
        content.intervals.addInterval(count, LazyListInterval(contentType, itemContent))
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
