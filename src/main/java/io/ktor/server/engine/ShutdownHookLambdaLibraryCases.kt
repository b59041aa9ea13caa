/*
 * Here stand the parts of ShutdownHookLambda that copied libraries' own code, which no app code
 * reaches (README, "Left out"): webview_flutter's JS prompt reply (25) and the constructor typed by
 * Ktor's internal Timeout. Kept as they came; not built (app/not-built.txt, section 1).
 */
package io.ktor.server.engine

import android.webkit.JsPromptResult
import io.flutter.plugins.webviewflutter.ResultCompat
import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi
import io.ktor.network.util.Timeout
import java.nio.channels.WritableByteChannel
import kotlin.jvm.internal.Ref

public class ShutdownHookLambdaLibraryCases(public val classId: Int, public val first: Any?, public val second: Any?) : kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Any?> {

  /**
   * Always selects the channel-write branch 26, with written as first and channel as second. The
   * timeout is not stored.
   */
  public constructor(timeout: Timeout, written: Ref.IntRef, channel: WritableByteChannel) : this(26, written, channel)

  public override operator fun invoke(p1: Any?): Any? {
    when (classId) {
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
