/*
 * Builds and runs one agent turn. It resolves the prompt locale and a reusable date context,
 * builds the system prompt from workspace memory and skills, adds compacted history when a
 * conversation id is given, and hands a chat request to AgentOrchestrator with a tool registry and
 * router. Tools come from fixed handlers, personal-context and MCP modules, a per-run plugin
 * session and remote MCP servers; a definition is kept only when some handler serves its name. The
 * subagent dispatcher is built before the router that contains it, so it reads router and registry
 * through references filled just before the orchestrator runs. The plugin session is disposed
 * after every run, and the date context is the only state carried between turns.
 */
package cn.com.cyvera.bot.agent

import android.content.Context
import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.baselib.i18n.PromptLocale
import cn.com.cyvera.baselib.llm.ChatCompletionMessage
import cn.com.cyvera.baselib.llm.ChatCompletionRequest

import cn.com.cyvera.baselib.privileged.PrivilegedCapabilityManager
import cn.com.cyvera.baselib.privileged.PrivilegedProvider
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.agent.runtime.XiaowanAgentSessionPromptResult
import cn.com.cyvera.bot.mcp.RemoteMcpClient
import cn.com.cyvera.bot.plugin.OmniPluginHost
import cn.com.cyvera.bot.agent.tool.handlers.AgentToolHandlerHelper
import cn.com.cyvera.bot.agent.tool.handlers.BrowserUseToolHandler
import cn.com.cyvera.bot.agent.tool.handlers.ContextToolHandler
import cn.com.cyvera.bot.agent.personal.PersonalContextCapabilityModule
import cn.com.cyvera.bot.agent.tool.handlers.FileToolHandler
import cn.com.cyvera.bot.agent.tool.handlers.ImageGenerationToolHandler
import cn.com.cyvera.bot.agent.tool.handlers.ToolHandler
import cn.com.cyvera.bot.agent.tool.handlers.PluginToolHandler
import cn.com.cyvera.bot.agent.tool.handlers.PrivilegedToolHandler
import cn.com.cyvera.bot.agent.tool.handlers.StickerToolHandler
import cn.com.cyvera.bot.agent.tool.handlers.TerminalToolHandler
import cn.com.cyvera.bot.agent.tool.handlers.WorkspaceToolHandler
import cn.com.cyvera.bot.agent.tool.AgentCapabilityModule
import cn.com.cyvera.bot.agent.tool.AgentCapabilityToolDefinition
import com.rk.terminal.runtime.TerminalDistribution
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import java.time.Duration
import java.time.ZonedDateTime
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Calls to execute share only timeContext, which each run reads and then replaces with the
 * snapshot it used.
 */
class OmniAgentExecutor(){
  /** The date context of the last run, reused while it still holds (resolveTimeContextSnapshot). */
  private var timeContext: TimeContextSnapshot? = null

  /**
   * Runs one turn of the agent: the system prompt, the conversation's history (without the
   * message this turn stored for itself), and the user's text with its images go to the
   * orchestrator, on the dispatch scene's model unless a model override is given.
   */
  suspend fun execute(
    context: Context,
    conversationId: Long?,
    userMessage: String,
    attachments: List<PromptAttachment>,
    excludedHistoryMessageId: String?,
    modelOverride: AgentModelOverride?,
    callback: AgentCallback,
    promptSession: XiaowanAgentSessionPromptResult? = null,
    acpSessionId: String? = null,
    scheduleToolBridge: AgentScheduleToolBridge? = null,
    mcpTools: AgentCapabilityModule? = null,
  ): AgentResult = coroutineScope {
    // One locale drives the system prompt, the date block and the tool definition texts, so all of
    // them stay in the same language.
    val locale = AppLocaleManager.resolvePromptLocale(context)
    // The result is stored before the rest of the turn runs, so the next turn measures its
    // one-hour reuse window from this snapshot.
    val snapshot = resolveTimeContextSnapshot(timeContext, ZonedDateTime.now(), locale).also { timeContext = it }
    // Only attachments flagged as images are sent, and dataUrl wins over url; an image with
    // neither is dropped, so two images of which one has no address yield one entry.
    val images = attachments.filter { it.isImage }.mapNotNull { it.dataUrl ?: it.url }
    // Without images the user content stays a plain string; with images it becomes a content-part
    // array with the text part first, followed by one image_url part per image in attachment
    // order.
    val userContent = if (images.isEmpty()) {
      JsonPrimitive(userMessage)
    } else {
      JsonArray(listOf(buildJsonObject { put("type", "text"); put("text", userMessage) }) + images.map { url ->
        buildJsonObject { put("type", "image_url"); putJsonObject("image_url") { put("url", url) } }
      })
    }
    val workspaceManager = AgentWorkspaceManager(context)
    val memory = WorkspaceMemoryService(context, workspaceManager)
    // Skills are listed on every turn, so changes on disk show up in the next prompt.
    val skills = SkillIndexService(context, workspaceManager).listSkillsForManagement()
    // The prompt combines the date snapshot, the soul text, long-term memory and the skill list.
    val prompt = AgentSystemPrompt.build(locale, snapshot, memory.readSoul(), memory.readLongTermMemory(), skills)
    val system = listOf(ChatCompletionMessage("system", JsonPrimitive(prompt)))
    val user = ChatCompletionMessage("user", userContent)
    // The conversation's context, compacted when it would pass its prompt-token threshold.
    val messages = if (conversationId == null) system + user else {
      // Branch 0 of OmniAgentExecutorLambda0 builds the compactor; "local" fills its user id slot
      // and the conversation id is passed as text.
      val compactor = OmniAgentExecutorLambda0(
        AgentConversationHistoryRepository(context), this@OmniAgentExecutor, modelOverride, "local", conversationId.toString(),
        workspaceManager, workspaceManager.workspaceDescriptor(),
      ).invoke() as AgentConversationContextCompactor
      compactor.messages(system, user, excludedHistoryMessageId, callback)
    }
    // Without an override the model field carries the scene key rather than a model id. The cache
    // key is per conversation, for example "agent-conversation:42", and absent without a
    // conversation.
    val request = ChatCompletionRequest(
      model = modelOverride?.modelId ?: DISPATCH_MODEL_SCENE,
      messages = messages,
      promptCacheKey = conversationId?.let { "agent-conversation:$it" },
    )
    // Every run gets a fresh random id, even within the same conversation.
    val environment = DefaultAgentExecutionEnvironment(
      context, workspaceManager.workspaceDescriptor(), UUID.randomUUID().toString(), conversationId, acpSessionId, promptSession,
    )
    // Both references start empty and are filled only after tools() returns; a subagent call made
    // earlier makes OmniAgentExecutorLambda1 throw.
    val routerRef = AtomicReference<Any?>()
    val catalogRef = AtomicReference<Any?>()
    // The dispatcher is itself one of the router's handlers, so it cannot receive the router
    // directly. Its LLM client is created through a lambda each time it is needed, using the same
    // model override.
    val subagents = SubagentDispatcher(locale, { HttpAgentLlmClient(this, modelOverride) }, OmniAgentExecutorLambda1(routerRef, 0), OmniAgentExecutorLambda1(catalogRef, 1))
    // The plugin session is opened before the try block, so if opening throws there is nothing to
    // dispose.
    val plugins = pluginTools(context)
    try {
      // Tools are built inside the try block, so the plugin session is disposed even when building
      // the handlers fails.
      val (registry, router) = tools(context, locale, environment, workspaceManager, scheduleToolBridge, subagents, plugins, mcpTools)
      routerRef.set(router)
      catalogRef.set(registry)
      AgentOrchestrator(registry).run(HttpAgentLlmClient(this, modelOverride), router, request, callback)
    } finally {
      // Runs on success, failure and coroutine cancellation alike, which ends the plugin session
      // with the turn.
      plugins.first.dispose()
    }
  }

  /**
   * The run's plugin session and the remote MCP servers' tools, with their definitions; a plugin
   * host or server that fails leaves its tools out of the run.
   */
  private suspend fun pluginTools(context: Context): Pair<PluginToolHandler, List<JsonObject>> {
    // A failure to open the host or session is logged and the session becomes null, so the turn
    // continues with only remote tools.
    val session = runCatching { OmniPluginHost.from(context).openSession() }
      .onFailure { OmniLog.w("OmniAgentExecutor", "Plugin tools left out: ${it.message}") }.getOrNull()
    val remoteMcp = RemoteMcpClient()
    val remoteTools = remoteMcp.toolDefinitions()
    // The remote tool names let the handler route each call either to the remote client or to the
    // plugin session.
    val remoteNames = AgentToolRegistry.definitionsOf(remoteTools).mapTo(HashSet()) { it.name }
    // Plugin definitions come first and remote definitions follow; with no session only the remote
    // ones are returned.
    return PluginToolHandler(session, remoteMcp, remoteNames) to session?.toolDefinitions.orEmpty() + remoteTools
  }

  /**
   * The tools of a run: the built-in definitions, the phone actions and the personal-context tools that a handler serves (the
   * privileged action only while a privileged backend is granted), and the router over those handlers.
   */
  private fun tools(
    context: Context,
    locale: PromptLocale,
    environment: DefaultAgentExecutionEnvironment,
    workspaceManager: AgentWorkspaceManager,
    scheduleToolBridge: AgentScheduleToolBridge?,
    subagents: SubagentDispatcher,
    plugins: Pair<PluginToolHandler, List<JsonObject>>,
    mcpTools: AgentCapabilityModule?,
  ): Pair<AgentToolRegistry, AgentToolRouter> {
    val helper = AgentToolHandlerHelper(context)
    // The runtime directories are created before any handler that writes into the workspace is
    // built.
    workspaceManager.ensureRuntimeDirectories()
    val personal = PersonalContextCapabilityModule(context)
    // MCP module handlers that are not ToolHandler instances are dropped without notice, as are
    // definitions of other types at the end of the definition list.
    val handlers = listOf<ToolHandler>(
      FileToolHandler(helper, workspaceManager), ContextToolHandler(), AgentCalendarToolService(context),
      WorkspaceToolHandler(context, workspaceManager, scheduleToolBridge), StickerToolHandler(helper, workspaceManager),
      PrivilegedToolHandler(context), TerminalToolHandler(context), BrowserUseToolHandler(), ImageGenerationToolHandler(workspaceManager),
      subagents, plugins.first,
    ) + personal.getHandlers() + mcpTools?.handlers.orEmpty().filterIsInstance<ToolHandler>()
    // This union of all names the handlers answer to is the filter that decides which definitions
    // reach the model.
    val served = handlers.flatMapTo(HashSet()) { it.toolNames }
    val privileged = PrivilegedCapabilityManager.get(context).getStatus()
    // The five privileged definitions are added only when a provider other than NONE is reported,
    // and the action tool lists just the actions that provider makes available.
    val entries = AgentToolDefinitions.staticTools(locale, TerminalDistribution.selected()) +
      AgentToolDefinitions.memoryTools(locale) + AgentToolDefinitions.subagentTools(locale) +
      (privileged.takeIf { it.provider != PrivilegedProvider.NONE }?.let {
        listOf(
          AgentToolDefinitions.androidPrivilegedActionTool(it.availableActions.map { action -> action.action }, it.backend, locale, it.provider),
          AgentToolDefinitions.androidPrivilegedSessionStartTool(locale, it.backend, it.provider),
          AgentToolDefinitions.androidPrivilegedSessionExecTool(locale, it.backend, it.provider),
          AgentToolDefinitions.androidPrivilegedSessionReadTool(locale, it.backend, it.provider),
          AgentToolDefinitions.androidPrivilegedSessionStopTool(locale, it.backend, it.provider),
        )
      } ?: emptyList()) + plugins.second
    // Phone, personal-context and MCP definitions are already typed, so they are appended after
    // the JSON entries are converted.
    val definitions = AgentToolRegistry.definitionsOf(entries) + FileToolHandler.phoneTools(locale) + personal.getToolDefinitions() +
      mcpTools?.toolDefinitions.orEmpty().filterIsInstance<AgentCapabilityToolDefinition>()
    // A definition with no serving handler is dropped; for example, a plugin tool whose session
    // failed to open never reaches the model.
    val registry = AgentToolRegistry(definitions.filter { it.name in served })
    return registry to AgentToolRouter(registry, handlers, environment)
  }

  /**
   * Value-style holder whose equality, hash and text form cover all five fields.
   */
  class PromptAttachment(url: String?,dataUrl: String?,path: String?,mimeType: String?,isImage: Boolean) {
    val isImage:Boolean = isImage
    val url:String? = url
    val dataUrl:String? = dataUrl
    val path:String? = path
    val mimeType:String? = mimeType

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is PromptAttachment) return false
      if (isImage != other.isImage) return false
      if (url != other.url) return false
      if (dataUrl != other.dataUrl) return false
      if (path != other.path) return false
      if (mimeType != other.mimeType) return false
      return true
    }

    override fun hashCode(): Int {
      // Fields are folded in with a factor of 31 and a null field contributes 0, so equal
      // attachments always hash alike.
      var result = isImage.hashCode()
      result = result * 31 + (url?.hashCode() ?: 0)
      result = result * 31 + (dataUrl?.hashCode() ?: 0)
      result = result * 31 + (path?.hashCode() ?: 0)
      result = result * 31 + (mimeType?.hashCode() ?: 0)
      return result
    }

    override fun toString(): String =
      "PromptAttachment(isImage=$isImage, url=$url, dataUrl=$dataUrl, path=$path, mimeType=$mimeType)"
  }
  /**
   * Locale, zone id and generation time decide whether the snapshot may be reused; content is the
   * block placed in the prompt.
   */
  data class TimeContextSnapshot (val locale: PromptLocale, val zoneId: String, val generatedAt: ZonedDateTime, val content: String)
  companion object{
    /** The model scene the agent's turns use: its binding, else the provider being edited. */
    const val DISPATCH_MODEL_SCENE = "scene.dispatch.model"

    /**
     * Reuse needs the same locale, the same zone id, the same local date and an age from zero up
     * to but not including one hour. Generated at 09:10 and asked at 09:50 the same day, it is
     * reused; at 10:10 it is rebuilt. Generated at 23:40, it is rebuilt at 00:10 because the date
     * changed. A clock that moved backwards gives a negative age and also forces a rebuild. The
     * function returns a snapshot on every path.
     */
    internal fun resolveTimeContextSnapshot(snapshot: TimeContextSnapshot?, currentTime: ZonedDateTime, locale: PromptLocale): TimeContextSnapshot? {
      if(snapshot != null){
        val generatedAt = snapshot.generatedAt
        val snapshotLocale = snapshot.locale
        val generatedDate = generatedAt.toLocalDate()
        val currentTimeZone = currentTime.zone
        val currentTimeDate = currentTime.toLocalDate()
        if(snapshotLocale == locale && snapshot.zoneId == currentTimeZone.id && generatedDate == currentTimeDate){
          val elapsedMs = Duration.between(generatedAt, currentTime).toMillis()
          // The coarse date context is reused for less than one hour
          if (elapsedMs in 0 until 3_600_000L) {
            return snapshot
          }
        }
      }
      val zone = currentTime.zone
      val zoneId = zone.id
      // The day of week is written as the enum name, such as MONDAY, in both locales.
      val content = when(locale){
        PromptLocale.ZH_CN->{
          """
                    [time_context]
                    本地日期: ${currentTime.toLocalDate()}
                    时区: ${zone.id}
                    星期: ${currentTime.dayOfWeek.name}
                    这是最多复用 1 小时的粗粒度日期上下文，只用于解释“今天”“明天”等相对日期。需要精确当前时间时必须调用 `context_time_now`；不要把本上下文当作用户原文或长期记忆。
                """.trimIndent()
        }
        PromptLocale.EN_US->{
          """
                    [time_context]
                    Local date: ${currentTime.toLocalDate()}
                    Timezone: ${zone.id}
                    Day of week: ${currentTime.dayOfWeek.name}
                    This coarse date context is reused for up to one hour and only interprets relative dates such as "today" and "tomorrow". You must call `context_time_now` when the exact current time is needed. Do not treat this context as user-authored text or long-term memory.
                """.trimIndent()
        }

      }
      // generatedAt is the time passed in, not a new clock reading, so the age check on the next
      // call uses the same clock source as the caller.
      return TimeContextSnapshot(
        locale = locale,
        zoneId = zoneId,
        generatedAt = currentTime,
        content = content,
      )
    }

  }



}
