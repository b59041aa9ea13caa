/*
 * Bundles many unrelated one-argument callbacks into a single Function1 type and picks the
 * behavior by an integer classId fixed at construction. Each instance holds two captured values,
 * first and second, which the chosen branch casts to the types it expects, while the call argument
 * p1 supplies the remaining input. Branches cover JVM shutdown-hook registration for an embedded
 * server, row inserts and list-bound queries on an SQLiteConnection, building a JSON schema
 * object, Compose navigation and lazy-list setup, terminal font-size changes, draining a buffer
 * into a channel and coroutine completion. A classId paired with values of the wrong runtime types
 * fails at the first cast in its branch. Instances keep no state of their own beyond the captured
 * pair, so any sharing happens through the objects passed in, such as Ref holders and
 * MutableState.
 */
package io.ktor.server.engine

import android.content.Context

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.core.graphics.TypefaceCompatUtil
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.work.impl.WorkLauncherImpl

import cn.com.cyvera.baselib.account.AccountApiException
import cn.com.cyvera.baselib.database.AgentConversationEntry
import cn.com.cyvera.baselib.database.AgentConversationEntryDao_Impl
import cn.com.cyvera.baselib.database.AgentSessionBindingDao_Impl
import cn.com.cyvera.baselib.database.AppIconsDao_Impl
import cn.com.cyvera.baselib.database.TokenUsageRecordDao_Impl
import cn.com.cyvera.baselib.database.AgentSessionBinding
import cn.com.cyvera.baselib.database.AppIcons
import cn.com.cyvera.baselib.database.TokenUsageRecord
import cn.com.cyvera.bot.agent.NoOpAgentToolExecutionHandle
import cn.com.cyvera.bot.agent.tool.handlers.ImageGenerationToolHandler
import cn.com.cyvera.bot.agent.runtime.NaCloudConnection
import cn.com.cyvera.bot.agent.runtime.NaCloudRuntime
import cn.com.cyvera.bot.agent.runtime.NaRuntimeException
import cn.com.cyvera.bot.agent.runtime.naHttpFailure
import cn.com.cyvera.bot.plugin.OmniPluginPlatform
import cn.com.cyvera.bot.media.PlatformGatewayCredentials
import cn.com.cyvera.bot.media.PlatformMediaProtocol

import androidx.room.util.getColumnIndexOrThrow
import com.google.common.base.Splitter
import com.rk.settings.Preference
import com.rk.terminal.ui.navHosts.MainActivityNavHostKtLambda2
import com.rk.terminal.ui.navHosts.MainActivityNavHostKtLambda4
import com.rk.terminal.ui.routes.MainActivityRoutes
import com.rk.terminal.ui.screens.terminal.ShortcutAction
import com.rk.terminal.ui.screens.terminal.TerminalScreenItemsLambda4
import com.rk.terminal.ui.screens.terminal.terminalView
import com.termux.view.TerminalView

import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationStopping

import java.io.File
import java.nio.ByteBuffer
import java.nio.channels.WritableByteChannel
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

import okhttp3.Response
import org.json.JSONObject

/**
 * classId, first and second are fixed at construction and read by invoke on every call, so one
 * instance always runs the same branch with the same captured pair.
 */
public class ShutdownHookLambda(public val classId: Int, public val first: Any?, public val second: Any?) : Function1<Any?, Any?> {

  // The middle argument is not stored.
  public constructor(first: Any?, unused: Any?, second: Any?, classId: Int) : this(classId, first, second)

  /**
   * p1 is the single runtime argument; the result is whatever the chosen branch returns: Unit for
   * branches run for their side effects, or a row id, a list, a Boolean or a delegated value.
   */
  public override operator fun invoke(p1: Any?): Any? {
    // Only the listed ids have branches; any other id, such as 11 or 14, falls past the when, and
    // the call returns Unit with no effect.
    when (classId) {
      0 -> {
        val server: EmbeddedServer<*, *> = first as EmbeddedServer<*, *>
        val stop = second as () -> Unit
        val application: Application = p1 as Application
        // The thread is created but not started; the JVM starts it during shutdown, and it then
        // calls stop on that thread.
        val hook = Thread { stop() }
        // Once the application stops on its own, the hook is no longer needed.
        server.monitor.subscribe(ApplicationStopping) { runCatching { Runtime.getRuntime().removeShutdownHook(hook) } }
        // addShutdownHook throws IllegalArgumentException for a hook that is already registered
        // and IllegalStateException once JVM shutdown has begun. Each call therefore builds a new
        // hook.
        Runtime.getRuntime().addShutdownHook(hook)
        return Unit
      }
      1 -> {
        val dao: AgentConversationEntryDao_Impl = first as AgentConversationEntryDao_Impl
        val entry: AgentConversationEntry = second as AgentConversationEntry
        val connection: SQLiteConnection = p1 as SQLiteConnection
        // insertAndReturnId yields the new row id as a Long, which becomes this callback's result,
        // so the caller can read the generated key.
        return dao.__insertAdapterOfAgentConversationEntry.insertAndReturnId(connection, entry)
      }
      2 -> {
        val dao: AgentSessionBindingDao_Impl = first as AgentSessionBindingDao_Impl
        val binding: AgentSessionBinding = second as AgentSessionBinding
        val connection: SQLiteConnection = p1 as SQLiteConnection
        // A plain insert gives no row id back, so this branch returns Unit.
        dao.__insertAdapterOfAgentSessionBinding.insert(connection, binding)
        return Unit
      }
      3 -> {
        val _sql: String = first as String
        val conversationIds: ArrayList<Long?> = second as ArrayList<Long?>
        val _connection: SQLiteConnection = p1 as SQLiteConnection
        // The caller's SQL must hold exactly one positional placeholder per element of
        // conversationIds, because each element is bound in turn below.
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          // SQLite parameter indexes start at 1, so for ids [5, null, 7] the binds are 1=5,
          // 2=NULL, 3=7.
          var _argIndex: Int = 1
          for (_item: Long? in conversationIds) {
            if (_item == null) {
              _stmt.bindNull(_argIndex)
            } else {
              _stmt.bindLong(_argIndex, _item.toLong())
            }
            _argIndex++
          }
          // Column positions are resolved once by name before stepping; a name missing from the
          // result set throws here, before any row is read.
          val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
          val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
          val _columnIndexOfCwd: Int = getColumnIndexOrThrow(_stmt, "cwd")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
          val _result: MutableList<AgentSessionBinding> = mutableListOf<AgentSessionBinding>()
          // step returns false after the last row, so a query matching nothing yields an empty
          // list rather than null.
          while (_stmt.step()) {
            val _item: AgentSessionBinding
            val _tmpConversationId: Long
            _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
            // Nullable text columns are checked with isNull first, so SQL NULL maps to Kotlin null
            // instead of being read as text.
            val _tmpThreadId: String?
            if (_stmt.isNull(_columnIndexOfThreadId)) {
              _tmpThreadId = null
            } else {
              _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
            }
            val _tmpCwd: String?
            if (_stmt.isNull(_columnIndexOfCwd)) {
              _tmpCwd = null
            } else {
              _tmpCwd = _stmt.getText(_columnIndexOfCwd)
            }
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            // The constructor order differs from the column order: createdAt and updatedAt come
            // before threadId and cwd.
            _item = AgentSessionBinding(_tmpConversationId,_tmpCreatedAt,_tmpUpdatedAt,_tmpThreadId,_tmpCwd)
            _result.add(_item)
          }
          return _result
        } finally {
          _stmt.close()
        }
      }
      4 -> {
        val dao: AppIconsDao_Impl = first as AppIconsDao_Impl
        val icons: AppIcons = second as AppIcons
        val connection: SQLiteConnection = p1 as SQLiteConnection
        // Same row-id pattern as case 1, here for AppIcons.
        return dao.__insertAdapterOfAppIcons.insertAndReturnId(connection, icons)
      }
      5 -> {
        val _sql: String = first as String
        val appNames: List<String?> = second as List<String?>
        val _connection: SQLiteConnection = p1 as SQLiteConnection
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          // Names are bound by position from 1, and a null name binds SQL NULL rather than text.
          var _argIndex: Int = 1
          for (_item: String? in appNames) {
            if (_item == null) {
              _stmt.bindNull(_argIndex)
            } else {
              _stmt.bindText(_argIndex, _item)
            }
            _argIndex++
          }
          // id, createdAt and updatedAt are read with getLong and no null check, while the four
          // text columns are treated as nullable.
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "appName")
          val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
          val _columnIndexOfIconBase64: Int = getColumnIndexOrThrow(_stmt, "icon_base64")
          val _columnIndexOfIconPath: Int = getColumnIndexOrThrow(_stmt, "icon_path")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
          val _result: MutableList<AppIcons> = mutableListOf<AppIcons>()
          while (_stmt.step()) {
            val _item: AppIcons
            val _tmpId: Long
            _tmpId = _stmt.getLong(_columnIndexOfId)
            val _tmpAppName: String?
            if (_stmt.isNull(_columnIndexOfAppName)) {
              _tmpAppName = null
            } else {
              _tmpAppName = _stmt.getText(_columnIndexOfAppName)
            }
            val _tmpPackageName: String?
            if (_stmt.isNull(_columnIndexOfPackageName)) {
              _tmpPackageName = null
            } else {
              _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
            }
            val _tmpIconBase64: String?
            if (_stmt.isNull(_columnIndexOfIconBase64)) {
              _tmpIconBase64 = null
            } else {
              _tmpIconBase64 = _stmt.getText(_columnIndexOfIconBase64)
            }
            val _tmpIconPath: String?
            if (_stmt.isNull(_columnIndexOfIconPath)) {
              _tmpIconPath = null
            } else {
              _tmpIconPath = _stmt.getText(_columnIndexOfIconPath)
            }
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            // Here the arguments follow the column order, unlike the constructor call in case 3.
            _item = AppIcons(_tmpId,_tmpAppName,_tmpPackageName,_tmpIconBase64,_tmpIconPath,_tmpCreatedAt,_tmpUpdatedAt)
            _result.add(_item)
          }
          return _result
        } finally {
          _stmt.close()
        }
      }
      6 -> {
        val dao: TokenUsageRecordDao_Impl = first as TokenUsageRecordDao_Impl
        val record: TokenUsageRecord = second as TokenUsageRecord
        val connection: SQLiteConnection = p1 as SQLiteConnection
        // Same row-id pattern as case 1, here for TokenUsageRecord.
        return dao.__insertAdapterOfTokenUsageRecord.insertAndReturnId(connection, record)
      }
      7 -> {
        val properties: Map<String, JsonObject> = first as Map<String, JsonObject>
        val requiredParameterNames: List<String> = second as List<String>
        val builder: JsonObjectBuilder = p1 as JsonObjectBuilder
        // Fills an object-type schema: properties are wrapped as given, and additionalProperties
        // false rejects keys that are not listed there.
        builder.put("type", "object")
        builder.put("properties", JsonObject(properties))
        builder.put("additionalProperties", false)
        // required is written only when the list is non-empty; ["path", "mode"] becomes
        // "required":["path","mode"] in list order, and an empty list leaves the key out.
        if (!requiredParameterNames.isEmpty()) {
          val required = ArrayList<JsonElement>()
          for (name: String in requiredParameterNames) {
            required.add(JsonPrimitive(name))
          }
          builder.put("required", JsonArray(required))
        }
        return Unit
      }
      8 -> {
        // The set sits in a Ref, so code sharing that Ref can replace the whole set; this branch
        // reads result.element at each call, not at construction.
        val result: Ref.ObjectRef<Set<Int>> = first as Ref.ObjectRef<Set<Int>>
        val used: LinkedHashSet<Int> = second as LinkedHashSet<Int>
        val (field, selector) = p1 as Map.Entry<*, *>
        val fieldNumber: Int = (field as Number).toInt()
        // Key and value must both be Numbers; with result {3} and used {1}, the entry 2→3 passes,
        // 1→3 fails on used and 2→4 fails on result.
        val selectorNumber: Int = (selector as Number).toInt()
        // Selected entries whose key has not been taken yet.
        return result.element.contains(selectorNumber) && !used.contains(fieldNumber)
      }
      9 -> {
        val connection: NaCloudConnection = first as NaCloudConnection
        val handler: Function1<Response, Any?> = second as Function1<Response, Any?>
        val response: Response = p1 as Response
        // Delegates to the connection, which receives both the response and the handler to apply
        // to it.
        return connection.readAuthorized(response, handler)
      }
      10 -> {
        val path: String = first as String
        val runtime: NaCloudRuntime = second as NaCloudRuntime
        val response: Response = p1 as Response
        // Delegates to the runtime, passing the request path along with the response.
        return runtime.readResponse(path, response)
      }
      12 -> {
        val handler: ImageGenerationToolHandler = first as ImageGenerationToolHandler
        val body: JSONObject = second as JSONObject
        val credentials: PlatformGatewayCredentials = p1 as PlatformGatewayCredentials
        // The URL is built from the credentials on each call, so every invocation targets the
        // endpoint those credentials resolve to.
        val url: String = PlatformMediaProtocol.endpoint(credentials, "/v1/images/generations")
        // The bearer token comes from the same credentials, and no extra headers are added.
        return handler.buildRequest(url, credentials.bearerToken, emptyMap(), body, false)
      }
      13 -> {
        val process: Ref.ObjectRef<Process?> = first as Ref.ObjectRef<Process?>
        val handle: NoOpAgentToolExecutionHandle = second as NoOpAgentToolExecutionHandle
        val attachedProcess: Process = p1 as Process
        // Writing into the shared Ref makes the process visible to code holding the same Ref after
        // this returns; a later call replaces the earlier process.
        process.element = attachedProcess
        return Unit
      }
      15 -> {
        val platform: OmniPluginPlatform = first as OmniPluginPlatform
        val resolved: LinkedHashSet<String> = second as LinkedHashSet<String>
        val pluginId: String = p1 as String
        return platform.isDefaultPending(pluginId, resolved)
      }
      16 -> {
        val preferenceLeft: ArrayList<Int> = first as ArrayList<Int>
        val preferenceRight: ArrayList<Int> = second as ArrayList<Int>
        val index: Int = p1 as Int
        return cn.com.cyvera.bot.update.compareVersionPart(preferenceLeft, preferenceRight, index)
      }
      20 -> {
        val context: Context = first as Context
        val assetName: String = second as String
        val file: File = p1 as File
        // Copies the named asset into the file the caller supplies.
        cn.com.cyvera.bot.plugin.official.copyAssetToFile(context, assetName, file)
        return Unit
      }
      21 -> {
        val activity: com.rk.terminal.ui.activities.terminal.MainActivity = first as com.rk.terminal.ui.activities.terminal.MainActivity
        val navController: NavHostController = second as NavHostController
        val navGraphBuilder: NavGraphBuilder = p1 as NavGraphBuilder
        // Three destinations are registered in this order: MainScreen and Settings share one
        // content type, told apart by selector 0 or 1, and Customization uses another with
        // selector 0.
        navGraphBuilder.composable(MainActivityRoutes.MainScreen::class,
        content =
        ComposableLambdaImpl(MainActivityNavHostKtLambda2(activity,
                navController,
                0),
                true,
                1964925213))
        navGraphBuilder.composable(MainActivityRoutes.Settings::class,
        content =
        ComposableLambdaImpl(MainActivityNavHostKtLambda2(activity,
                navController,
                1),
                true,
                -1277356794))
        navGraphBuilder.composable(MainActivityRoutes.Customization::class,
        content =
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
        // Assigning a MutableState value makes composables that read it recompose; the stored
        // value is the action itself.
        extraKeyState.value = action
        return Unit
      }
      23 -> {
        val context: Context = first as Context
        val fontSizeState: MutableFloatState = second as MutableFloatState
        val newSize: Float = p1 as Float
        // The order is state, then the stored preference, then the live view if one exists; the
        // view size is newSize times display density, rounded, so 14.7 at density 2.75 gives
        // 40.425, which rounds to 40.
        fontSizeState.floatValue = newSize
        // toInt truncates the stored size, so 14.7 is saved as 14 and a reload can differ from the
        // shown size by less than one unit.
        Preference.setInt("terminal_font_size", newSize.toInt())
        (terminalView.get() as TerminalView?)?.setTextSize(Math.round(newSize * context.resources.displayMetrics.density))
        return Unit
      }
      24 -> {
        val items: List<String?> = first as List<String?>
        val activity: com.rk.terminal.ui.activities.terminal.MainActivity = second as com.rk.terminal.ui.activities.terminal.MainActivity
        val content: LazyListScope = p1 as LazyListScope
        // count is taken once from items.size; the item content receives the same list together
        // with the activity.
        val count: Int = items.size
        val contentType = { _: Int -> null }
        val itemContent = ComposableLambdaImpl(TerminalScreenItemsLambda4(items,
                activity),
                true,
                802480018)
        // A null key makes the lazy list identify items by position, and a contentType of null for
        // every index puts all items in one type.
        content.items(count, null, contentType, itemContent)
        return Unit
      }
      26 -> {
        val written: Ref.IntRef = first as Ref.IntRef
        val byteChannel: WritableByteChannel = second as WritableByteChannel
        val currentBuffer: ByteBuffer = p1 as ByteBuffer
        // The inner loop stops once the buffer drains or a write returns 0, and the outer loop
        // then retries; for 10 remaining bytes written as 4 then 6, both loops end with written at
        // 6.
        while (currentBuffer.hasRemaining()) {
          do {
            // written holds only the count from the latest write, not a running total.
            written.element = byteChannel.write(currentBuffer)
          } while (currentBuffer.hasRemaining() && written.element > 0)
        }
        return Unit
      }
      27 -> {
        val job: CompletableJob = first as CompletableJob
        val deferred: CompletableDeferred<*> = second as CompletableDeferred<*>
        val throwable: Throwable? = p1 as Throwable?
        if (throwable != null) {
          // A non-null throwable is forwarded to deferred; a null one leaves deferred untouched
          // for other code to complete.
          deferred.completeExceptionally(throwable)
        }
        // The job completes on both paths, after any exception has been forwarded; complete
        // returns false if the job is already finished, and that result is discarded.
        job.complete()
        return Unit
      }
    }
    // Cases 28 and the last one (Ktor's own engine start-up and its start-up log) are left out: Ktor runs them itself.
    return Unit
  }
}

/** The shrunk form of a keyed composable lambda: block is one already (the Compose compiler keys each composable lambda). */
private fun <T : Any> ComposableLambdaImpl(block: T, tracked: Boolean, key: Int): T = block
