/*
 * Talks to the ChatGPT OAuth sign-in server: it checks the discovery document, trades
 * authorization codes and refresh tokens for tokens, verifies RS256 identity tokens against the
 * published key set, and revokes refresh tokens. Every JSON call goes through requestJson. That
 * runs on the IO dispatcher over one lazily built client that follows no redirects, caps body
 * size, and turns HTTP errors and network faults into ChatGptOAuthException codes. The key-set and
 * revocation URLs come from discovery and must pass trustedEndpoint, while the token endpoint is
 * built from the issuer. identity and revoke fetch discovery again on every call, and the client
 * is the only state kept between calls.
 */
package cn.com.cyvera.baselib.llm.chatgpt

import cn.com.cyvera.baselib.http.OkHttpManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

internal class OpenAiChatGptOAuthRemote {
  /**
   * Built on first use, then shared by every request this instance makes.
   */
  private val client: OkHttpClient by lazy { createHttpClient() }

  suspend fun discovery(): JsonObject {
    val response =
      requestJson(
        Request.Builder()
          .url("$ISSUER/.well-known/openid-configuration")
          .get()
          .build(),
      )
    // A discovery document naming any other issuer is refused, so the endpoints read from it are
    // never trusted.
    if (ChatGptJson.string(response, "issuer") != ISSUER) {
      throw ChatGptOAuthException("invalid_response", INVALID_RESPONSE_MESSAGE)
    }
    return response
  }

  suspend fun exchange(
    clientId: String,
    authorizationCode: String,
    verifier: String,
    redirectUri: String,
  ): ChatGptTokens {
    val body =
      FormBody.Builder()
        .add("grant_type", "authorization_code")
        .add("client_id", clientId)
        .add("code", authorizationCode)
        .add("code_verifier", verifier)
        .add("redirect_uri", redirectUri)
        .add("resource", API_RESOURCE)
        .build()
    // An authorization-code grant may come back without a refresh token, while refresh demands
    // one.
    return tokenRequest(body, requireRefreshToken = false)
  }

  suspend fun refresh(registration: ChatGptRegistration): ChatGptTokens {
    val body =
      FormBody.Builder()
        .add("grant_type", "refresh_token")
        .add("client_id", registration.clientId)
        .add("refresh_token", registration.refreshToken.orEmpty())
        .add("resource", API_RESOURCE)
        .build()
    return tokenRequest(body, requireRefreshToken = true)
  }

  suspend fun identity(
    token: String,
    clientId: String,
    expectedNonce: String?,
    expectedSubject: String?,
    requireNonce: Boolean,
  ): ChatGptIdentity {
    // Discovery and the key-set fetch sit outside the try below, so their network or response
    // errors keep their own codes instead of becoming invalid_identity.
    val discovery = discovery()
    val jwksUri = trustedEndpoint(ChatGptJson.string(discovery, "jwks_uri"))
    val jwks =
      requestJson(
        Request.Builder().url(jwksUri).get().build(),
      )
    // Time in whole seconds, matching exp, nbf and iat.
    val now = System.currentTimeMillis() / 1_000
    return try {
      // Caps the token at 65,536 characters before any decoding work.
      require(token.length <= MAX_IDENTITY_TOKEN_LENGTH)
      val parts = token.split('.')
      require(parts.size == 3)
      val header = JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[0]), Charsets.UTF_8)).asJsonObject
      require(ChatGptJson.string(header, "alg") == "RS256")
      require(!header.has("crit"))
      // Throwing a bare IllegalArgumentException here and below just routes into the catch, which
      // maps it to invalid_identity.
      val kid = ChatGptJson.string(header, "kid") ?: throw IllegalArgumentException()
      val keys = jwks.getAsJsonArray("keys").mapNotNull { it as? JsonObject }
      // single throws if no key or several keys share the kid, and either way the token is
      // rejected.
      val key = keys.single { ChatGptJson.string(it, "kid") == kid }
      require(ChatGptJson.string(key, "kty") == "RSA")
      ChatGptJson.string(key, "use")?.let { require(it == "sig") }
      ChatGptJson.string(key, "alg")?.let { require(it == "RS256") }
      if (key.has("key_ops")) {
        require(key.getAsJsonArray("key_ops").any { it.asString == "verify" })
      }

      val modulus = BigInteger(1, Base64.getUrlDecoder().decode(ChatGptJson.string(key, "n") ?: throw IllegalArgumentException()))
      // Keys with moduli under 2,048 bits are refused.
      require(modulus.bitLength() >= 2_048)
      val exponent = BigInteger(1, Base64.getUrlDecoder().decode(ChatGptJson.string(key, "e") ?: throw IllegalArgumentException()))
      val publicKey = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(modulus, exponent))
      val verifier =
        Signature.getInstance("SHA256withRSA").apply {
          initVerify(publicKey)
          // The signature covers the ASCII bytes of the encoded header and payload joined by a
          // dot, exactly as they appeared in the token.
          update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
        }
      require(verifier.verify(Base64.getUrlDecoder().decode(parts[2])))

      val payload = JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)).asJsonObject
      require(ChatGptJson.string(payload, "iss") == ISSUER)
      val audiences =
        when (val value = payload.get("aud")) {
          is JsonArray -> value.map { it.asString }
          is JsonPrimitive -> listOf(value.asString)
          else -> emptyList()
        }
      require(clientId in audiences)
      val authorizedParty = ChatGptJson.string(payload, "azp")
      authorizedParty?.let { require(it == clientId) }
      // With several audiences, azp must be present and equal clientId. With one audience it may
      // be absent.
      if (audiences.size > 1) {
        require(authorizedParty == clientId)
      }
      // exp and iat are mandatory and nbf is optional. Since require yields Unit, the throw only
      // fires when the claim is missing. With now = 1,000, iat = 1,050 passes but iat = 1,061
      // fails the 60-second skew, and exp = 1,000 fails.
      payload.get("exp")?.let { require(it.asLong > now) } ?: throw IllegalArgumentException()
      payload.get("nbf")?.let { require(it.asLong <= now + CLOCK_SKEW_SECONDS) }
      payload.get("iat")?.let { require(it.asLong <= now + CLOCK_SKEW_SECONDS) } ?: throw IllegalArgumentException()
      val nonce = ChatGptJson.string(payload, "nonce")
      // A nonce is checked whenever the caller requires one or the token carries one, and an
      // unexpected nonce with no expected value fails.
      if (requireNonce || nonce != null) {
        require(expectedNonce != null && ChatGptOAuthProtocol.stateMatches(expectedNonce, nonce))
      }
      val subject = ChatGptJson.string(payload, "sub") ?: throw IllegalArgumentException()
      require(subject.isNotBlank())
      expectedSubject?.let { require(subject == it) }

      ChatGptIdentity(subject = subject, email = ChatGptJson.string(payload, "email"))
    } catch (_: Exception) {
      throw ChatGptOAuthException(
        "invalid_identity",
        "ChatGPT identity could not be verified. Please sign in again.",
      )
    }
  }

  suspend fun revoke(registration: ChatGptRegistration): Boolean {
    // With no usable refresh token there is nothing to revoke, so this reports success without a
    // network call.
    val refreshToken = registration.refreshToken?.takeIf { it.isNotBlank() } ?: return true
    // At most two attempts. 200 returns true, any other status below 500 returns false at once,
    // and a 5xx or exception retries once after 300 ms, then gives false.
    repeat(2) { attempt ->
      try {
        val discovery = discovery()
        val endpoint = trustedEndpoint(ChatGptJson.string(discovery, "revocation_endpoint"))
        val body =
          FormBody.Builder()
            .add("token", refreshToken)
            .add("token_type_hint", "refresh_token")
            .add("client_id", registration.clientId)
            .build()
        val statusCode =
          withContext(Dispatchers.IO) {
            client.newCall(Request.Builder().url(endpoint).post(body).build())
              .execute()
              .use { it.code }
          }
        if (statusCode == 200) {
          return true
        }
        if (statusCode < 500) {
          return false
        }
      } catch (error: CancellationException) {
        throw error
      } catch (_: Exception) {
        // A failed attempt falls through to the retry.
      }
      if (attempt == 0) {
        delay(REVOCATION_RETRY_DELAY_MS)
      }
    }
    return false
  }

  suspend fun tokenRequest(
    body: FormBody,
    requireRefreshToken: Boolean,
  ): ChatGptTokens {
    val response =
      requestJson(
        Request.Builder()
          .url(TOKEN_ENDPOINT)
          .post(body)
          .build(),
      )
    // Stamped after the response arrives, so expiry is measured from receipt rather than from
    // sending.
    val now = System.currentTimeMillis() / 1_000
    return try {
      // A missing token_type compares as unequal and is rejected, and the case of "bearer" does
      // not matter.
      require("Bearer".equals(ChatGptJson.string(response, "token_type"), ignoreCase = true))
      val accessToken = ChatGptJson.token(response, "access_token") ?: throw IllegalArgumentException()
      val refreshToken = ChatGptJson.token(response, "refresh_token")
      if (requireRefreshToken) {
        requireNotNull(refreshToken)
      }
      val expiresIn = response.get("expires_in")?.asLong ?: throw IllegalArgumentException()
      // Lifetimes from one second up to 604,800 seconds, seven days, are accepted.
      require(expiresIn in 1..604_800)
      val earliestRefresh =
        response.get("earliest_refresh_at")?.asString?.toLongOrNull() ?: 0L
      // Splits on runs of whitespace, so "openid  profile" becomes {openid, profile}. An absent
      // scope stays null rather than an empty set.
      val scopes =
        ChatGptJson.string(response, "scope")
          ?.split(Regex("\\s+"))
          ?.filter { it.isNotEmpty() }
          ?.toSet()
      ChatGptTokens(
        accessToken = accessToken,
        refreshToken = refreshToken,
        idToken = ChatGptJson.token(response, "id_token"),
        expiresInSeconds = expiresIn,
        earliestRefreshAtSeconds = earliestRefresh,
        scopes = scopes,
        receivedAtSeconds = now,
      )
    } catch (_: Exception) {
      throw ChatGptOAuthException(
        "invalid_response",
        "ChatGPT returned an invalid authorization response.",
      )
    }
  }

  private suspend fun requestJson(request: Request): JsonObject =
    try {
      withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
          val source = response.body.source()
          // Reject bodies larger than the allowed size.
          if (source.request(MAX_RESPONSE_SIZE + 1)) {
            throw ChatGptOAuthException("invalid_response", INVALID_RESPONSE_MESSAGE)
          }
          val body = source.readUtf8()
          val parsed =
            runCatching { JsonParser.parseString(body).asJsonObject }
              .getOrElse {
                // Unparseable bodies fail only on success. An error response continues with null
                // and ends up as oauth_request_failed.
                if (response.isSuccessful) {
                  throw ChatGptOAuthException("invalid_response", INVALID_RESPONSE_MESSAGE)
                }
                null
              }
          if (!response.isSuccessful) {
            // The error field may be a plain string or an object carrying a code, and both give
            // the code passed to endpointError.
            val errorValue = parsed?.get("error")
            val code =
              when (errorValue) {
                is JsonPrimitive -> errorValue.asString
                is JsonObject -> ChatGptJson.string(errorValue, "code")
                else -> null
              }
            throw endpointError(code)
          }
          parsed ?: throw ChatGptOAuthException("invalid_response", INVALID_RESPONSE_MESSAGE)
        }
      }
    } catch (error: CancellationException) {
      // ChatGptOAuthException thrown inside withContext is passed through, so only other
      // exceptions, such as I/O failures, become network_error.
      throw error
    } catch (error: ChatGptOAuthException) {
      throw error
    } catch (_: Exception) {
      throw ChatGptOAuthException(
        "network_error",
        "Could not connect to ChatGPT. Check your connection and try again.",
      )
    }

  companion object {
    /**
     * A getter, so ISSUER and TOKEN_ENDPOINT are read from ChatGptOAuthProtocol on every use.
     */
    private val ISSUER get() = ChatGptOAuthProtocol.issuer
    private val TOKEN_ENDPOINT get() = "$ISSUER/api/accounts/oauth/token"
    private const val API_RESOURCE = "https://api.openai.com/v1"
    private const val CLOCK_SKEW_SECONDS = 60L
    private const val REVOCATION_RETRY_DELAY_MS = 300L
    private const val MAX_IDENTITY_TOKEN_LENGTH = 64 * 1_024
    private const val MAX_RESPONSE_SIZE = 256L * 1_024
    private const val INVALID_RESPONSE_MESSAGE =
      "ChatGPT returned an invalid authorization response."
    /**
     * Error codes meaning the refresh token can no longer be used. endpointError keeps the
     * server's own code for these.
     */
    val UNUSABLE_REFRESH_ERRORS =
      setOf(
        "invalid_grant",
        "invalid_refresh_token",
        "token_expired",
        "refresh_token_expired",
        "refresh_token_invalidated",
        "refresh_token_reused",
      )

    /**
     * Maps a server error code to a user-facing exception, and a null or unknown code falls to
     * oauth_request_failed.
     */
    fun endpointError(code: String?) =
      when (code) {
        in UNUSABLE_REFRESH_ERRORS ->
          ChatGptOAuthException(
            code!!,
            "ChatGPT authorization has expired or was revoked. Please sign in again.",
          )
        "invalid_client" ->
          ChatGptOAuthException(
            "invalid_client",
            "ChatGPT did not accept this app registration. Please sign in again.",
          )
        else ->
          ChatGptOAuthException(
            "oauth_request_failed",
            "ChatGPT could not complete authorization. Please try again.",
          )
      }

    fun trustedEndpoint(value: String?): String {
      val url = try {
        requireNotNull(value).toHttpUrl()
      } catch (_: Exception) {
        throw ChatGptOAuthException("invalid_response", INVALID_RESPONSE_MESSAGE)
      }
      // Only the issuer's scheme, host and port (https on auth.openai.com at 443) are accepted, with
      // no credentials or fragment. An explicit :443 also passes because 443 is the https default.
      val issuer = ISSUER.toHttpUrl()
      if (
        url.scheme != issuer.scheme ||
        url.host != issuer.host ||
        url.port != issuer.port ||
        url.username.isNotEmpty() ||
        url.password.isNotEmpty() ||
        url.fragment != null
      ) {
        throw ChatGptOAuthException("invalid_response", INVALID_RESPONSE_MESSAGE)
      }
      // Returns the parsed URL's own string form, not the raw input.
      return url.toString()
    }
  }
}

/** The client of the sign-in server: it follows no redirects, so every endpoint answers for itself. */
internal fun createHttpClient(): OkHttpClient =
  OkHttpManager.client.newBuilder().followRedirects(false).followSslRedirects(false).build()
