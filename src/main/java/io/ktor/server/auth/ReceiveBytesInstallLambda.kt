package io.ktor.server.auth

import androidx.compose.foundation.gestures.AnchoredDragScope
import androidx.compose.foundation.gestures.AnchoredDraggableNode
import androidx.compose.foundation.gestures.DefaultDraggableAnchors
import cn.com.cyvera.assists.task.recording.ManualRecordingCommand
import cn.com.cyvera.assists.task.recording.ManualTraceRecorder
import cn.com.cyvera.bot.agent.runtime.AcpAgentProfile
import cn.com.cyvera.bot.agent.runtime.AgentRuntimeManager
import cn.com.cyvera.bot.agent.runtime.ManagedAgentUpdates
import cn.com.cyvera.bot.webchat.ConversationDomainService
import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.Parameters
import io.ktor.http.charset
import io.ktor.http.cio.CIOMultipartDataBase
import io.ktor.http.cio.Request
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.parseQueryString
import io.ktor.server.application.PipelineCall
import io.ktor.server.application.receiveType
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.cio.backend.ServerRequestScope
import io.ktor.server.engine.LOGGER
import io.ktor.server.engine.multiPartData
import io.ktor.server.engine.readText
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentType
import io.ktor.server.request.uri
import io.ktor.util.pipeline.PipelineContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import io.ktor.utils.io.toByteArray
import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerSession
import io.modelcontextprotocol.kotlin.sdk.server.extractHostname
import io.modelcontextprotocol.kotlin.sdk.server.extractOriginHost
import io.modelcontextprotocol.kotlin.sdk.server.logger
import io.modelcontextprotocol.kotlin.sdk.server.rejectDnsValidation
import io.modelcontextprotocol.kotlin.sdk.shared.RequestHandlerExtra
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.GetPromptRequest
import io.modelcontextprotocol.kotlin.sdk.types.JSONRPCRequest
import io.modelcontextprotocol.kotlin.sdk.types.McpException
import io.modelcontextprotocol.kotlin.sdk.types.McpJson
import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceRequest
import io.modelcontextprotocol.kotlin.sdk.types.RequestResult
import io.modelcontextprotocol.kotlin.sdk.types.Request as McpRequest
import java.io.InputStream
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Suspend handlers for pipeline interceptors, drag handling, agent runtime calls, CIO request
 * handling and MCP server requests.
 */
class ReceiveBytesInstallLambda {
    /**
     * Runs handler on the call and the current subject, then gives its result to the remaining
     * interceptors in place of the subject.
     */
    suspend fun transformPipeline(
        context: PipelineContext<Any, PipelineCall>,
        subject: Any,
        handler: suspend (PipelineCall, Any) -> Any,
    ) {
        val result = handler(context.context, subject)
        context.proceedWith(result)
    }

    suspend fun dragAnchors(
        scope: AnchoredDragScope,
        anchors: DefaultDraggableAnchors<*>,
        node: AnchoredDraggableNode<*>,
        forEachDelta: suspend ((Float) -> Unit) -> Unit,
    ) {
        forEachDelta { delta -> scope.dragTo(delta) }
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
        val manager = AgentRuntimeManager.getInstance(conversation.context)
        manager.handleMethod(method, params)
    }

    suspend fun handleRequest(
        engine: CIOApplicationEngine,
        scope: ServerRequestScope,
        request: Request,
    ) {
        // The call itself is handled on the engine's user dispatcher.
        withContext(engine.userDispatcher) {
            engine.handleRequest(scope, request)
        }
    }

    suspend fun transformBody(
        context: PipelineContext<Any, PipelineCall>,
        subject: Any,
    ) {
        // Only raw byte channels are transformed. Any other subject passes through untouched.
        val channel = subject as? ByteReadChannel ?: return
        val call = context.context
        val result: Any? = when (call.receiveType.type) {
            // A channel was asked for, so it is left as is. The null takes the no-transformation
            // path below.
            ByteReadChannel::class -> null
            ByteArray::class -> channel.toByteArray()
            Parameters::class -> {
                // A malformed Content-Type becomes a 400 response rather than a server error.
                val contentType = try {
                    call.request.contentType()
                } catch (e: BadContentTypeFormatException) {
                    throw BadRequestException(
                        "Illegal Content-Type header format: ${call.request.headers[HttpHeaders.ContentType]}",
                        e,
                    )
                }
                when {
                    contentType.match(ContentType.Application.FormUrlEncoded) -> {
                        // Form bodies without a charset parameter are decoded as UTF-8.
                        val charset = call.request.contentType().charset() ?: Charsets.UTF_8
                        parseQueryString(channel.readText(charset))
                    }
                    // Only named form fields are collected. File parts, other parts and items
                    // without a name are skipped.
                    contentType.match(ContentType.MultiPart.FormData) -> Parameters.build {
                        context.multiPartData(channel).forEachPart { part ->
                            (part as? PartData.FormItem)?.let { item ->
                                item.name?.let { append(it, item.value) }
                            }
                        }
                    }
                    else -> null
                }
            }
            else -> when (call.receiveType.type) {
                InputStream::class -> channel.toInputStream()
                CIOMultipartDataBase::class -> context.multiPartData(channel)
                else -> null
            }
        }
        // There is no proceedWith on this path, so the next interceptor still receives the
        // original channel.
        if (result == null) {
            LOGGER.trace(
                "No Default Transformations found for ${subject::class} and expected type " +
                    "${call.receiveType} for call ${call.request.uri}"
            )
            return
        }
        LOGGER.trace("Transformed ${subject::class} to ${result::class} for ${call.request.uri}")
        context.proceedWith(result)
    }

    suspend fun checkHost(
        call: PipelineCall,
        allowedHosts: Set<String>,
        allowedOrigins: Set<String>?,
    ) {
        // Validate the Host header. Exact hostname match against `allowedHosts`. An absent /
        // malformed Host header is treated as a failed validation — we do not
        // fall back to an empty-host string.
        val rawHost = call.request.headers[HttpHeaders.Host]
        // Hosts are compared lowercased, so entries in allowedHosts need to be lowercase to match.
        val host = rawHost?.extractHostname()?.lowercase()
        if (host == null) {
            reject(call, "Invalid Host header: (malformed or missing)")
            // Each rejection returns at once, so a call is rejected at most once.
            return
        }
        if (host !in allowedHosts) {
            reject(call, "Invalid Host: $host")
            return
        }

        // Validate the Origin header if one was sent.
        if (allowedOrigins != null) {
            val rawOrigin = call.request.headers[HttpHeaders.Origin]
            // A request without Origin passes. Only a header that is present must parse and match,
            // and allowedOrigins entries need to be lowercase.
            if (rawOrigin != null) {
                val originHost = rawOrigin.extractOriginHost()?.lowercase()
                if (originHost == null) {
                    reject(call, "Invalid Origin header: (unparseable)")
                    return
                }
                if (originHost !in allowedOrigins) {
                    reject(call, "Invalid Origin host: $originHost")
                    return
                }
            }
        }
    }

    private suspend fun reject(call: PipelineCall, reason: String) {
        rejectDnsValidation(call, reason)
    }

    suspend fun callTool(
        server: Server,
        session: ServerSession,
        request: CallToolRequest,
    ): RequestResult? = server.handleCallTool(session, request)

    suspend fun getPrompt(server: Server, request: GetPromptRequest) {
        val name = request.params.name
        logger.debug { "Getting prompt: $name" }
        val registeredPrompt = server.promptRegistry[name]
        if (registeredPrompt == null) {
            logger.error { "Prompt not found: $name" }
        }
        // After the error is logged, require throws IllegalArgumentException.
        require(value = registeredPrompt != null) { "Prompt not found: $name" }
    }

    suspend fun readResource(server: Server, request: ReadResourceRequest) {
        val uri = request.params.uri
        logger.debug { "Reading resource: $uri" }
        val registeredResource = server.resourceRegistry[uri]
        if (registeredResource == null) {
            // Try to find a matching resource template
            val match =
                server.resourceTemplateRegistry.registry.values.firstOrNull()
            if (match != null) return

            logger.error { "Resource not found: $uri" }
            // The error data carries the requested uri, so the client can tell which resource was
            // missing.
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
        val parsed =
            try {
                // Re-serialize and deserialize to properly decode the Request polymorphic type
                val json = McpJson.encodeToJsonElement(JSONRPCRequest.serializer(), request)
                McpJson.decodeFromJsonElement(McpRequest.serializer(), json)
            } catch (e: SerializationException) {
                // -32602 is the JSON-RPC "Invalid params" code. Any decoding failure is reported
                // as a client error instead of escaping as a serialization exception.
                throw McpException(
                    -32602,
                    "Invalid params",
                    cause = e,
                )
            }
        // The handler receives the concrete request subtype decoded above, not the JSON-RPC
        // envelope.
        return handler(parsed, extra)
    }
}
