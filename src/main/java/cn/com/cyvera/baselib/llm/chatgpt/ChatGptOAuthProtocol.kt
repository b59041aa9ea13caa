/*
 * Builds the browser authorization URL with a PKCE S256 challenge, derives the client id from
 * returned credentials, and parses and checks the loopback callback target. authorizationUrl reads
 * the mutable issuer at call time. parseCallback and stateMatches are used together by the
 * manager's listener. randomSecret supplies unpadded base64url values suitable for state, nonce or
 * verifier.
 */
package cn.com.cyvera.baselib.llm.chatgpt

import java.security.MessageDigest
import java.security.SecureRandom
import okhttp3.HttpUrl.Companion.toHttpUrl
import okio.ByteString.Companion.toByteString

/** Owns ChatGPT's browser sign-in URLs and callback validation. */
internal object ChatGptOAuthProtocol {
    private val random = SecureRandom()

    /** The sign-in server's origin; App points it elsewhere (e.g. a stand-in) through a setting. */
    @Volatile var issuer = "https://auth.openai.com"

    fun authorizationUrl(
        registration: ChatGptRegistration?, agentHostId: String, redirectUri: String,
        state: String, nonce: String, codeVerifier: String
    ): String {
        // The challenge is base64url(SHA-256(verifier)): the 32-byte digest encodes to 44
        // characters ending in one '=', and trimming leaves 43.
        val challenge = codeVerifier.toByteArray(Charsets.US_ASCII).toByteString().sha256().base64Url()
            .trimEnd('=')
        return "$issuer/api/accounts/authorize".toHttpUrl().newBuilder().apply {
            // Without a registration, a placeholder client id is sent along with agent_name_hint.
            addQueryParameter("client_id", registration?.clientId ?: "dynamic_agent_client")
            addQueryParameter("ext_agent_host_id", agentHostId)
            addQueryParameter("response_type", "code")
            addQueryParameter("redirect_uri", redirectUri)
            addQueryParameter(
                "scope", "openid profile email offline_access resource.invoke " +
                    "chatgpt.tokens.use.direct"
            )
            addQueryParameter("resource", "https://api.openai.com/v1")
            addQueryParameter("state", state)
            addQueryParameter("nonce", nonce)
            addQueryParameter("code_challenge_method", "S256")
            addQueryParameter("code_challenge", challenge)
            if (registration == null) addQueryParameter("agent_name_hint", "OmniBot")
            registration?.email?.takeIf(String::isNotBlank)?.let { addQueryParameter("login_hint", it) }
            // prompt=consent is added only when the registration already has tokens but
            // planEnabled is false.
            if (registration?.hasTokens == true && !registration.planEnabled) {
                addQueryParameter("prompt", "consent")
            }
        }.build().toString()
    }

    fun issuedClientId(existing: String?, credentials: Map<String, String?>): String {
        val returned = credentials["client_id"]
        // For example, existing "a" with returned "b" gives account_mismatch; existing null with
        // returned "b" gives "b".
        if (existing != null && returned != null && returned != existing) {
            throw ChatGptOAuthException(
                "account_mismatch",
                "ChatGPT returned a different account registration. Please try again."
            )
        }
        // A blank value, the placeholder id, a value over 512 characters, or no id at all gives
        // registration_incomplete.
        return (existing ?: returned)?.takeIf {
            it.isNotBlank() && it != "dynamic_agent_client" && it.length <= 512
        } ?: throw ChatGptOAuthException(
            "registration_incomplete",
            "ChatGPT registration was incomplete. Please sign in again."
        )
    }

    fun parseCallback(rawTarget: String, redirectUri: String): Map<String, String> {
        require(rawTarget.startsWith("/auth/callback?")) { "Invalid callback path" }
        val local = redirectUri.toHttpUrl()
        // Prefixes the redirect URI's scheme, host and port so OkHttp can parse the raw target.
        // The path is then checked again after parsing and must still be exactly /auth/callback,
        // with no fragment.
        val requestUrl = "${local.scheme}://${local.host}:${local.port}$rawTarget".toHttpUrl()
        require(requestUrl.encodedPath == "/auth/callback" && requestUrl.fragment == null) {
            "Invalid callback path"
        }
        val names = listOf("state", "code", "client_id", "error")
        // Each of these names may appear at most once, so a duplicated state or code is rejected
        // rather than resolved. Names that are absent are simply left out of the returned map.
        names.forEach { name ->
            require(requestUrl.queryParameterValues(name).size <= 1) { "Ambiguous callback" }
        }
        return names.mapNotNull { name ->
            requestUrl.queryParameter(name)?.let { name to it }
        }.toMap()
    }

    /**
     * MessageDigest.isEqual compares the whole byte arrays rather than stopping at the first
     * difference; a null returned value never matches.
     */
    fun stateMatches(expected: String, returned: String?): Boolean = returned != null &&
        MessageDigest.isEqual(expected.toByteArray(Charsets.UTF_8), returned.toByteArray(Charsets.UTF_8))

    /**
     * 32 random bytes encode to 44 base64url characters, which become 43 once the padding is
     * trimmed.
     */
    fun randomSecret(): String = ByteArray(32).also(random::nextBytes).toByteString().base64Url().trimEnd('=')
}
