/*
 * Exposes single calls into Ktor pipelines, manual trace recording, the agent runtime and an MCP
 * server as suspend methods on one class with no fields, so every collaborator arrives as a
 * parameter and calls need no particular order. The MCP methods only check that a requested prompt
 * or resource exists and signal a miss by throwing. The dispatcher turns a raw JSON-RPC request
 * into a typed request before passing it on.
 */
package io.ktor.server.auth

import cn.com.cyvera.assists.task.recording.ManualRecordingCommand
import cn.com.cyvera.assists.task.recording.ManualTraceRecorder
import cn.com.cyvera.bot.agent.runtime.AcpAgentProfile
import cn.com.cyvera.bot.agent.runtime.AgentRuntimeManager
import cn.com.cyvera.bot.agent.runtime.ManagedAgentUpdates
import cn.com.cyvera.bot.webchat.ConversationDomainService
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.server.application.PipelineCall
import io.ktor.util.pipeline.PipelineContext
import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra
import io.modelcontextprotocol.kotlin.sdk.types.GetPromptRequest
import io.modelcontextprotocol.kotlin.sdk.types.JSONRPCRequest
import io.modelcontextprotocol.kotlin.sdk.types.McpException
import io.modelcontextprotocol.kotlin.sdk.types.McpJson
import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceRequest
import io.modelcontextprotocol.kotlin.sdk.types.RequestResult
import io.modelcontextprotocol.kotlin.sdk.utils.PathSegmentTemplateMatcher
import io.modelcontextprotocol.kotlin.sdk.types.Request as McpRequest
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val logger = KotlinLogging.logger {}

/**
 * Suspend handlers for pipeline interceptors, drag handling, agent runtime calls, CIO request
 * handling and MCP server requests.
 */
class ReceiveBytesInstallLambda {
    suspend fun transformPipeline(
        context: PipelineContext<Any, PipelineCall>,
        subject: Any,
        handler: suspend (PipelineCall, Any) -> Any,
    ) {
        val result = handler(context.context, subject)
        // proceedWith makes the handler's result the new pipeline subject for the interceptors
        // that run after this one.
        context.proceedWith(result)
    }

    suspend fun recordObservation(
        sessionId: String,
        command: ManualRecordingCommand,
        recorder: ManualTraceRecorder,
    ): Any? {
        return recorder.captureObservation(sessionId, command)
    }

    suspend fun probeAgentVersions(
        ids: List<AcpAgentProfile>,
        distributionId: String,
        manager: AgentRuntimeManager,
    ): Map<String, String?> = ManagedAgentUpdates(manager.appContext).probeAgentVersions(ids, distributionId)

    suspend fun handleMethod(
        conversation: ConversationDomainService,
        method: String,
        params: Map<String, Any?>,
    ) {
        // The runtime manager is looked up from the conversation's context on each call rather
        // than held by this class.
        val manager = AgentRuntimeManager.getInstance(conversation.context)
        manager.handleMethod(method, params)
    }

    suspend fun getPrompt(server: Server, request: GetPromptRequest) {
        val name = request.params.name
        logger.debug { "Getting prompt: $name" }
        val registeredPrompt = server.prompts[name]
        // The miss is logged before require throws, so the log records it even if the caller
        // swallows the IllegalArgumentException; a found prompt is not returned.
        if (registeredPrompt == null) {
            logger.error { "Prompt not found: $name" }
        }
        require(value = registeredPrompt != null) { "Prompt not found: $name" }
    }

    suspend fun readResource(server: Server, request: ReadResourceRequest) {
        val uri = request.params.uri
        logger.debug { "Reading resource: $uri" }
        val registeredResource = server.resources[uri]
        // An exact URI key lookup runs first; only on a miss are templates tried.
        if (registeredResource == null) {
            // Try to find a matching resource template
            val match =
                server.resourceTemplates.firstOrNull { PathSegmentTemplateMatcher.factory.create(it).match(uri) != null }
            if (match != null) return

            logger.error { "Resource not found: $uri" }
            // The URI is echoed in the error data so the client can see which lookup failed.
            throw McpException(
                -32002,
                "Resource not found",
                buildJsonObject { put("uri", uri) },
            )
        }
    }

    suspend fun dispatchRpc(
        request: JSONRPCRequest,
        extra: RequestHandlerExtra,
        handler: suspend (McpRequest, RequestHandlerExtra) -> RequestResult,
    ): RequestResult {
        // The round trip re-reads the request through the polymorphic Request serializer, so the
        // handler gets a typed request.
        val parsed =
            try {
                // Re-serialize and deserialize to properly decode the Request polymorphic type
                val json = McpJson.encodeToJsonElement(JSONRPCRequest.serializer(), request)
                McpJson.decodeFromJsonElement(McpRequest.serializer(), json)
            } catch (e: SerializationException) {
                // A decode failure becomes an Invalid params error that keeps the original
                // exception as its cause.
                throw McpException(
                    -32602,
                    "Invalid params",
                    cause = e,
                )
            }
        return handler(parsed, extra)
    }
}
