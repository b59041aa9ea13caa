/*
 * Stand-in for the ChatGPT sign-in service (the OpenID Connect server at auth.openai.com, a sign-in
 * service that can't be had here), which the app reaches through its issuer setting
 * (cn.com.cyvera.bot.chatgpt_issuer): a JDK HTTP server on 127.0.0.1 with the discovery document,
 * the authorize page (it signs the browser in as the login hint, else as the e-mail it was started
 * with, registers the app's agent host as a client on first use, and redirects to the app's loopback
 * callback with a code), the token endpoint (authorization code with PKCE S256, rotating refresh
 * tokens; ID tokens signed RS256 with a key pair made at start), the key set and token revocation.
 * Everything is kept in memory; sign-ins and revocations are printed.
 * Run alone (for the start command): java -cp stubs/target/classes standin.ChatGptAuthServer [port] [email]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ChatGptAuthServer {
    private static final long ACCESS_SECONDS = 3600;
    private static final long CODE_SECONDS = 600;

    private record Grant(String clientId, String redirectUri, String challenge, String nonce, String scope, String email, long expiresAt) {}

    private record Refresh(String clientId, String email, String scope) {}

    private final HttpServer server;
    private final String email;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair keys;
    private final String kid = "key-" + UUID.randomUUID();
    private final Map<String, String> clientsByHost = new HashMap<>();
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Refresh> refreshTokens = new HashMap<>();

    private ChatGptAuthServer(int port, String email) throws Exception {
        this.email = email;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        keys = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the port (0 picks a free one), signing browsers in as email. */
    public static ChatGptAuthServer start(int port, String email) throws Exception {
        return new ChatGptAuthServer(port, email);
    }

    public static void main(String[] args) throws Exception {
        ChatGptAuthServer auth = start(args.length > 0 ? Integer.parseInt(args[0]) : 8792,
                args.length > 1 ? args[1] : "user@example.com");
        System.out.println("ChatGPT sign-in stand-in at " + auth.issuer());
    }

    public String issuer() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The refresh tokens issued and neither used nor revoked. */
    public synchronized int activeRefreshTokens() {
        return refreshTokens.size();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = exchange.getRequestMethod().equals("POST");
            Map<String, String> params = AccountCloudServer.form(post
                    ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    : exchange.getRequestURI().getRawQuery());
            switch (path) {
                case "/.well-known/openid-configuration" -> send(exchange, 200, LlmServer.Json.obj(
                        "issuer", issuer(),
                        "authorization_endpoint", issuer() + "/api/accounts/authorize",
                        "token_endpoint", issuer() + "/api/accounts/oauth/token",
                        "jwks_uri", issuer() + "/.well-known/jwks.json",
                        "revocation_endpoint", issuer() + "/api/accounts/oauth/revoke",
                        "response_types_supported", List.of("code"),
                        "id_token_signing_alg_values_supported", List.of("RS256"),
                        "code_challenge_methods_supported", List.of("S256")));
                case "/.well-known/jwks.json" -> send(exchange, 200, LlmServer.Json.obj("keys", List.of(jwk())));
                case "/api/accounts/authorize" -> authorize(exchange, params);
                case "/api/accounts/oauth/token" -> {
                    if (post) token(exchange, params);
                    else error(exchange, 405, "invalid_request");
                }
                case "/api/accounts/oauth/revoke" -> {
                    Refresh revoked = refreshTokens.get(params.getOrDefault("token", ""));
                    if (revoked != null && revoked.clientId().equals(params.get("client_id"))) {
                        refreshTokens.remove(params.get("token"));
                        System.out.println("revoked the refresh token of " + revoked.email());
                    }
                    send(exchange, 200, LlmServer.Json.obj());
                }
                default -> error(exchange, 404, "not_found");
            }
        } catch (Exception e) {
            error(exchange, 500, "server_error");
        } finally {
            exchange.close();
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String redirectUri = params.getOrDefault("redirect_uri", "");
        URI redirect = URI.create(redirectUri);
        if (!"code".equals(params.get("response_type")) || !"S256".equals(params.get("code_challenge_method"))
                || params.getOrDefault("code_challenge", "").isEmpty() || params.getOrDefault("state", "").isEmpty()
                || !"http".equals(redirect.getScheme()) || !"127.0.0.1".equals(redirect.getHost())
                || !"/auth/callback".equals(redirect.getPath()) || redirect.getRawQuery() != null
                || !Arrays.asList(params.getOrDefault("scope", "").split(" ")).contains("openid")) {
            error(exchange, 400, "invalid_request");
            return;
        }
        // A new agent host registers on its first sign-in; the client id goes back with the code.
        String clientId = params.get("client_id");
        if ("dynamic_agent_client".equals(clientId)) {
            String host = params.getOrDefault("ext_agent_host_id", "");
            if (host.isEmpty()) {
                error(exchange, 400, "invalid_request");
                return;
            }
            clientId = clientsByHost.computeIfAbsent(host, h -> "app_" + secret().substring(0, 16));
        } else if (!clientsByHost.containsValue(clientId)) {
            error(exchange, 400, "invalid_client");
            return;
        }
        String user = params.getOrDefault("login_hint", email);
        String code = secret();
        codes.put(code, new Grant(clientId, redirectUri, params.get("code_challenge"), params.get("nonce"),
                params.get("scope"), user, now() + CODE_SECONDS));
        System.out.println("signed in " + user + " for client " + clientId);
        exchange.getResponseHeaders().set("Location", redirectUri + "?code=" + encode(code)
                + "&state=" + encode(params.get("state")) + "&client_id=" + encode(clientId));
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws Exception {
        String clientId = params.getOrDefault("client_id", "");
        switch (params.getOrDefault("grant_type", "")) {
            case "authorization_code" -> {
                Grant grant = codes.remove(params.getOrDefault("code", ""));
                if (grant == null || grant.expiresAt() < now() || !grant.redirectUri().equals(params.get("redirect_uri"))
                        || !grant.challenge().equals(challenge(params.getOrDefault("code_verifier", "")))) {
                    error(exchange, 400, "invalid_grant");
                } else if (!grant.clientId().equals(clientId)) {
                    error(exchange, 401, "invalid_client");
                } else {
                    send(exchange, 200, issue(clientId, grant.email(), grant.scope(), grant.nonce()));
                }
            }
            case "refresh_token" -> {
                // Refresh tokens rotate: each is good for one exchange.
                Refresh refresh = refreshTokens.get(params.getOrDefault("refresh_token", ""));
                if (refresh == null || !refresh.clientId().equals(clientId)) {
                    error(exchange, 400, "invalid_grant");
                } else {
                    refreshTokens.remove(params.get("refresh_token"));
                    send(exchange, 200, issue(clientId, refresh.email(), refresh.scope(), null));
                }
            }
            default -> error(exchange, 400, "unsupported_grant_type");
        }
    }

    private Map<String, Object> issue(String clientId, String user, String scope, String nonce) throws Exception {
        String refreshToken = secret();
        refreshTokens.put(refreshToken, new Refresh(clientId, user, scope));
        long now = now();
        Map<String, Object> claims = LlmServer.Json.obj("iss", issuer(), "sub", subject(user), "aud", clientId,
                "email", user, "iat", now, "exp", now + ACCESS_SECONDS);
        if (nonce != null) claims.put("nonce", nonce);
        String signingInput = base64(LlmServer.Json.write(LlmServer.Json.obj("alg", "RS256", "kid", kid, "typ", "JWT")))
                + "." + base64(LlmServer.Json.write(claims));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        return LlmServer.Json.obj("token_type", "Bearer", "access_token", secret(), "refresh_token", refreshToken,
                "id_token", signingInput + "." + base64(signature.sign()), "expires_in", ACCESS_SECONDS, "scope", scope);
    }

    private Map<String, Object> jwk() {
        RSAPublicKey key = (RSAPublicKey) keys.getPublic();
        return LlmServer.Json.obj("kty", "RSA", "kid", kid, "use", "sig", "alg", "RS256",
                "n", base64(unsigned(key.getModulus())), "e", base64(unsigned(key.getPublicExponent())));
    }

    private static String subject(String user) {
        return "user-" + UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8));
    }

    private static String challenge(String verifier) throws Exception {
        return base64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    private String secret() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return base64(bytes);
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static String base64(String text) {
        return base64(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static void error(HttpExchange exchange, int status, String code) throws IOException {
        send(exchange, status, LlmServer.Json.obj("error", code));
    }

    private static void send(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        byte[] bytes = LlmServer.Json.write(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
