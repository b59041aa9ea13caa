/*
 * Turns an Application into the MCP server plus web chat site by installing call logging, JSON
 * content negotiation and a bearer provider, then adding interceptors and routes. Each request
 * first passes a host check and a bearer check for /mcp paths, then
 * McpServerManager.handleMcpRoute. Only then does it reach the SDK's streamable endpoint or the
 * web chat routes. The class is itself a suspend function of Application, so it can be passed
 * wherever a module block is expected.
 */
package cn.com.cyvera.bot.mcp

import android.content.Context

import cn.com.cyvera.bot.agent.SkillLoader
import cn.com.cyvera.bot.webchat.AgentRunService
import cn.com.cyvera.bot.webchat.BrowserMirrorService
import cn.com.cyvera.bot.webchat.ConversationDomainService
import cn.com.cyvera.bot.webchat.WebChatAvatarService

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.UserIdPrincipal
import io.ktor.server.auth.bearer
import io.ktor.server.plugins.calllogging.CallLogging
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.host
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.routing.routing
import io.modelcontextprotocol.kotlin.sdk.server.mcpStreamableHttp

import java.security.MessageDigest
import java.util.ArrayList

/**
 * Holds the token and allow-lists read on every request; the same token backs the bearer provider
 * and the manual header check below.
 */
class McpServerManagerBuildServerLambda(

    private val allowedMcpHosts: List<String>,

    private val allowedMcpOrigins: ArrayList<String>,

    private val token: String,

    private val appContext: Context,

    private val context: Context,

    private val conversationService: ConversationDomainService,

    private val workspaceFileService: SkillLoader,

    private val browserMirrorService: BrowserMirrorService,

    private val agentRunService: AgentRunService,

    private val webChatAvatarService: WebChatAvatarService,

) : suspend (Application) -> Unit {

    override suspend fun invoke(application: Application) {

        application.install(CallLogging)

        application.install(ContentNegotiation) {

            json()

        }

        application.install(Authentication) {

            bearer {

                // Exact string equality yields the principal named mcp, while a mismatch returns
                // null, which the plugin treats as failed authentication.
                authenticate { credential ->

                    if (credential.token == token) UserIdPrincipal("mcp") else null

                }

            }

        }

        // Interceptors in the Plugins phase run in registration order, so host filtering happens
        // before the bearer check and before handleMcpRoute.
        application.intercept(ApplicationCallPipeline.Plugins) {

            // Only serve requests addressed to one of the allowed hosts
            if (call.request.host() !in allowedMcpHosts) {

                call.respond(HttpStatusCode.Forbidden)

                // finish stops the pipeline so later interceptors and routes do not also answer
                // this call.
                finish()

                return@intercept

            }

            // The MCP endpoint requires the bearer token
            if (call.request.httpMethod != HttpMethod.Options &&
                isMcpPath(call.request.path()) &&
                !hasValidBearer(call.request.headers[HttpHeaders.Authorization])
            ) {

                // OPTIONS is exempt so preflight requests without an Authorization header get
                // through; for example, GET /mcp/tools sent with "Bearer wrong" ends here with
                // 401.
                call.respond(HttpStatusCode.Unauthorized)

                finish()

            }

        }

        // Requests of the modern MCP protocol (its version header or Mcp-Method) are answered before the SDK's endpoint.
        application.intercept(ApplicationCallPipeline.Plugins) {
            // Runs only for calls that passed both checks above, because it is registered after
            // them in the same phase.
            McpServerManager.handleMcpRoute(this, allowedMcpHosts, token, appContext)
        }

        // Streamable HTTP MCP endpoint; the SDK also sets up its content negotiation, SSE and transports
        application.mcpStreamableHttp(

            path = "/mcp",

            allowedHosts = allowedMcpHosts,

            allowedOrigins = allowedMcpOrigins,

        ) {

            createMcpServer(appContext)

        }

        application.routing {

            webChatRoutes(context, conversationService, workspaceFileService, browserMirrorService, agentRunService, webChatAvatarService, appContext)

        }

    }

    /**
     * Matches /mcp and /mcp/anything but not /mcpx.
     */
    private fun isMcpPath(path: String): Boolean =
        path == "/mcp" || path.startsWith("/mcp/")

    private fun hasValidBearer(header: String?): Boolean {
        if (header == null) return false
        // Splits on the first whitespace run only, so "bearer   abc" gives ["bearer", "abc"], and
        // the scheme is matched case-insensitively.
        val parts = header.trim().split(Regex("\\s+"), limit = 2)
        if (parts.size != 2 || !parts[0].equals("Bearer", ignoreCase = true)) return false
        // isEqual compares every byte instead of stopping at the first difference; the token part
        // is trimmed first.
        return MessageDigest.isEqual(parts[1].trim().toByteArray(), token.toByteArray())
    }

}
