@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package cn.com.cyvera.bot.agent.tool.handlers

import android.content.ClipboardManager
import android.content.Context

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

// kind selects the task: 0 opens Wi-Fi settings, 1 reads the clipboard text, anything else opens Bluetooth settings
class ControlLambda(
    val handler: FileToolHandler,
    completion: Continuation<Any?>?,
    val kind: Int,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * Each branch builds a fresh copy through create and runs it at once with Unit as the result.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>) = when (kind) {
        0 -> create(p1, p2).invokeSuspend(Result.success(Unit))
        1 -> create(p1, p2).invokeSuspend(Result.success(Unit))
        else -> create(p1, p2).invokeSuspend(Result.success(Unit))
    }
    /**
     * Any kind other than 0 or 1 is stored as 2, which still takes the Bluetooth branch.
     */
    override fun create(value: Any?, completion: Continuation<*>) = when (kind) {
        0 -> ControlLambda(handler, completion as Continuation<Any?>, 0)
        1 -> ControlLambda(handler, completion as Continuation<Any?>, 1)
        else -> ControlLambda(handler, completion as Continuation<Any?>, 2)
    }
    public override fun invokeSuspend(result: Result<Any?>): Any? = when (kind) {
        0 -> PhoneSettingsActions.open(handler.helper.mMetadataList as Context, "wifi", null)
        // Casts mMetadataList to Context; yields an empty string when the service, the primary
        // clip or its text is null.
        1 -> (handler.helper.mMetadataList as Context).getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.coerceToText(handler.helper.mMetadataList as Context)?.toString().orEmpty()
        else -> PhoneSettingsActions.open(handler.helper.mMetadataList as Context, "bluetooth", null)
    }
}
