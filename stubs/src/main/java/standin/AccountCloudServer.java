/*
 * Stand-in for the maker's account and release cloud (a sign-in service that can't be had here): an
 * HTTP server on 127.0.0.1 on the JDK's com.sun.net.httpserver, with the routes that the app's account
 * client (AccountRemoteClient), its compute-pool and feedback client (CaiyaiApiClient) and
 * AppUpdateManager call. Accounts, e-mail codes, sessions, usage and feedback are kept in memory. An
 * e-mail code is "sent" by printing it on standard output. Usage is recorded by the platform AI
 * gateway route, which answers a chat request with its last user message; its images route draws the
 * prompt into a PNG or JPEG of the requested size (JDK imaging). Releases are the
 * <name>-<version>.apk files of a directory, and the cloud-service policy asks for a minimum version
 * when one is given.
 *
 * Run (JDK only): java stubs/src/main/java/standin/AccountCloudServer.java [port] [releases-dir] [minimum-version]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AccountCloudServer {
    private static final long ACCESS_SECONDS = 3600;
    private static final long REFRESH_SECONDS = 30L * 24 * 3600;
    private static final long CODE_SECONDS = 600;

    private record User(String id, String email, String createdAt, String[] password) {}

    private record Code(String email, String purpose, String code, Instant expiresAt, boolean[] used) {}

    private static final class Session {
        final String id = "s-" + UUID.randomUUID();
        final String email;
        final Instant createdAt = Instant.now();
        Instant lastUsedAt = createdAt;
        String accessToken;
        String refreshToken;
        Instant accessExpiresAt;
        Instant refreshExpiresAt;

        Session(String email) {
            this.email = email;
        }
    }

    private record Usage(String email, String model, long promptTokens, long completionTokens, Instant createdAt) {}

    private final HttpServer server;
    private final File releases;
    private final String minimumVersion;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<Usage> usage = new ArrayList<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private final Map<String, String> lastCodes = new HashMap<>();

    public static void main(String[] args) throws IOException {
        AccountCloudServer cloud = new AccountCloudServer(
                args.length > 0 ? Integer.parseInt(args[0]) : 8790,
                args.length > 1 ? new File(args[1]) : null,
                args.length > 2 ? args[2] : null);
        System.out.println("account cloud stand-in on " + cloud.baseUrl());
    }

    public AccountCloudServer(int port, File releases, String minimumVersion) throws IOException {
        this.releases = releases;
        this.minimumVersion = minimumVersion;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                synchronized (this) {
                    handle(exchange);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last code e-mailed to this address, as its owner reads it. */
    public synchronized String lastCode(String email) {
        return lastCodes.get(email);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = form(body);
        if (route.startsWith("GET /downloads/")) {
            download(exchange, exchange.getRequestURI().getPath().substring("/downloads/".length()));
            return;
        }
        switch (route) {
            case "POST /v1/auth/email-code" -> emailCode(exchange, form);
            case "POST /v1/auth/register" -> register(exchange, form);
            case "POST /v1/auth/login" -> login(exchange, form);
            case "POST /v1/auth/refresh" -> refresh(exchange, form);
            case "POST /v1/auth/password/reset" -> resetPassword(exchange, form);
            case "GET /v1/app/releases" -> send(exchange, 200, releaseList());
            case "GET /v1/app/cloud-service-policy" -> send(exchange, 200, Map.of(
                    "enabled", minimumVersion != null,
                    "minimumVersion", minimumVersion == null ? "" : minimumVersion,
                    "message", minimumVersion == null ? "" : "Cloud services need version " + minimumVersion + " or newer"));
            default -> {
                Session session = session(exchange);
                if (session == null) {
                    error(exchange, 401, "unauthorized", "Sign-in required or expired");
                    return;
                }
                signedIn(exchange, route, session, query, form, body);
            }
        }
    }

    private void signedIn(HttpExchange exchange, String route, Session session, Map<String, String> query,
                          Map<String, String> form, String body) throws IOException {
        User user = users.get(session.email);
        switch (route) {
            case "POST /v1/auth/logout" -> {
                sessions.remove(session.id);
                send(exchange, 200, Map.of());
            }
            case "POST /v1/account/password" -> {
                if (!user.password()[0].equals(form.get("currentPassword"))) {
                    error(exchange, 403, "wrong_password", "The current password is wrong");
                } else if (weak(exchange, form.get("newPassword"))) {
                    return;
                } else {
                    user.password()[0] = form.get("newPassword");
                    send(exchange, 200, Map.of());
                }
            }
            case "POST /v1/account/delete" -> {
                if (!user.password()[0].equals(form.get("currentPassword"))) {
                    error(exchange, 403, "wrong_password", "The current password is wrong");
                    return;
                }
                users.remove(user.email());
                sessions.values().removeIf(s -> s.email.equals(user.email()));
                usage.removeIf(u -> u.email().equals(user.email()));
                send(exchange, 200, Map.of());
            }
            case "GET /v1/account/sessions" -> {
                List<Object> list = new ArrayList<>();
                for (Session s : sessions.values()) {
                    if (s.email.equals(user.email())) {
                        list.add(Map.of("id", s.id, "expiresAt", s.refreshExpiresAt.toString(),
                                "createdAt", s.createdAt.toString(), "lastUsedAt", s.lastUsedAt.toString(),
                                "current", s == session));
                    }
                }
                send(exchange, 200, Map.of("sessions", list));
            }
            case "POST /v1/account/sessions/revoke" -> {
                Session target = sessions.get(form.get("sessionId"));
                if (target == null || !target.email.equals(user.email())) {
                    error(exchange, 404, "session_not_found", "No such session");
                    return;
                }
                sessions.remove(target.id);
                send(exchange, 200, Map.of());
            }
            case "POST /v1/account/sessions/revoke-others" -> {
                int before = sessions.size();
                sessions.values().removeIf(s -> s != session && s.email.equals(user.email()));
                send(exchange, 200, Map.of("revoked", before - sessions.size()));
            }
            case "GET /v1/account/usage" -> {
                int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
                List<Object> list = new ArrayList<>();
                for (int i = usage.size() - 1; i >= 0 && list.size() < limit; i--) {
                    Usage u = usage.get(i);
                    if (u.email().equals(user.email())) {
                        list.add(Map.of("model", u.model(), "promptTokens", u.promptTokens(),
                                "completionTokens", u.completionTokens(),
                                "totalTokens", u.promptTokens() + u.completionTokens(),
                                "quotaUsed", quota(u), "createdAt", u.createdAt().toString()));
                    }
                }
                send(exchange, 200, Map.of("usage", list));
            }
            case "GET /v1/account/ai-settings" ->
                    send(exchange, 200, Map.of("mode", "platform", "gatewayUrl", baseUrl() + "/v1/platform"));
            case "GET /compute-pool/usage/statistics" -> statistics(exchange, user, query.getOrDefault("period", "month"));
            case "POST /api/v1/feedback/create" -> {
                if (form.getOrDefault("content", "").isBlank()) {
                    error(exchange, 400, "invalid_content", "Feedback content is empty");
                    return;
                }
                Map<String, Object> item = Map.of("id", "f-" + (feedback.size() + 1), "createdAt", Instant.now().toString());
                feedback.add(item);
                System.out.println("feedback " + item.get("id") + " from " + user.email() + " (" + form.get("type") + "): "
                        + form.get("content") + " / contact " + form.get("contact"));
                send(exchange, 200, item);
            }
            case "POST /v1/platform/chat/completions" -> chat(exchange, user, body);
            case "POST /v1/platform/images/generations" -> image(exchange, body);
            default -> error(exchange, 404, "not_found", "No route " + route);
        }
    }

    private void emailCode(HttpExchange exchange, Map<String, String> form) throws IOException {
        String email = form.getOrDefault("email", "").trim().toLowerCase();
        String purpose = form.getOrDefault("purpose", "");
        if (!email.contains("@") || !(purpose.equals("register") || purpose.equals("reset_password"))) {
            error(exchange, 400, "invalid_request", "A valid e-mail and purpose are required");
            return;
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        String requestId = "r-" + UUID.randomUUID();
        codes.put(requestId, new Code(email, purpose, code, Instant.now().plusSeconds(CODE_SECONDS), new boolean[1]));
        lastCodes.put(email, code);
        System.out.println("e-mail to " + email + ": code " + code + " (request " + requestId + ", " + purpose + ")");
        send(exchange, 200, Map.of("requestId", requestId, "expiresInSeconds", CODE_SECONDS));
    }

    /** Redeems a code: true when it matches; otherwise the error has been sent. */
    private boolean redeem(HttpExchange exchange, Map<String, String> form, String email, String purpose) throws IOException {
        Code code = codes.get(form.get("verificationRequestId"));
        if (code == null || code.used()[0] || !code.email().equals(email) || !code.purpose().equals(purpose)
                || code.expiresAt().isBefore(Instant.now()) || !code.code().equals(form.get("verificationCode"))) {
            error(exchange, 400, "invalid_verification_code", "The verification code is wrong or expired");
            return false;
        }
        code.used()[0] = true;
        return true;
    }

    private boolean weak(HttpExchange exchange, String password) throws IOException {
        if (password != null && password.length() >= 8) return false;
        error(exchange, 400, "weak_password", "The password needs at least 8 characters");
        return true;
    }

    private void register(HttpExchange exchange, Map<String, String> form) throws IOException {
        String email = form.getOrDefault("email", "").trim().toLowerCase();
        if (users.containsKey(email)) {
            error(exchange, 409, "email_taken", "This e-mail is already registered");
        } else if (!weak(exchange, form.get("password")) && redeem(exchange, form, email, "register")) {
            User user = new User("u-" + UUID.randomUUID(), email, Instant.now().toString(), new String[]{form.get("password")});
            users.put(email, user);
            send(exchange, 200, Map.of("user", user(user)));
        }
    }

    private void resetPassword(HttpExchange exchange, Map<String, String> form) throws IOException {
        String email = form.getOrDefault("email", "").trim().toLowerCase();
        User user = users.get(email);
        if (user == null) {
            error(exchange, 404, "account_not_found", "No account has this e-mail");
        } else if (!weak(exchange, form.get("newPassword")) && redeem(exchange, form, email, "reset_password")) {
            user.password()[0] = form.get("newPassword");
            sessions.values().removeIf(s -> s.email.equals(email));
            send(exchange, 200, Map.of());
        }
    }

    private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        User user = users.get(form.getOrDefault("email", "").trim().toLowerCase());
        if (user == null || !user.password()[0].equals(form.get("password"))) {
            error(exchange, 401, "invalid_credentials", "Wrong e-mail or password");
            return;
        }
        Session session = new Session(user.email());
        sessions.put(session.id, session);
        sendTokens(exchange, session, user);
    }

    private void refresh(HttpExchange exchange, Map<String, String> form) throws IOException {
        for (Session session : sessions.values()) {
            if (session.refreshToken.equals(form.get("refreshToken")) && session.refreshExpiresAt.isAfter(Instant.now())) {
                sendTokens(exchange, session, users.get(session.email));
                return;
            }
        }
        error(exchange, 401, "invalid_refresh_token", "Sign-in required");
    }

    private void sendTokens(HttpExchange exchange, Session session, User user) throws IOException {
        session.accessToken = token();
        session.refreshToken = token();
        session.accessExpiresAt = Instant.now().plusSeconds(ACCESS_SECONDS);
        session.refreshExpiresAt = Instant.now().plusSeconds(REFRESH_SECONDS);
        session.lastUsedAt = Instant.now();
        send(exchange, 200, Map.of("user", user(user),
                "accessToken", session.accessToken, "accessExpiresAt", session.accessExpiresAt.toString(),
                "refreshToken", session.refreshToken, "refreshExpiresAt", session.refreshExpiresAt.toString()));
    }

    private Session session(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        for (Session session : sessions.values()) {
            if (header.substring(7).equals(session.accessToken) && session.accessExpiresAt.isAfter(Instant.now())) {
                session.lastUsedAt = Instant.now();
                return session;
            }
        }
        return null;
    }

    private void statistics(HttpExchange exchange, User user, String period) throws IOException {
        long days = switch (period) {
            case "day" -> 1;
            case "week" -> 7;
            case "month" -> 30;
            default -> -1;
        };
        if (days < 0) {
            error(exchange, 400, "invalid_period", "period is day, week or month");
            return;
        }
        Instant since = Instant.now().minusSeconds(days * 24 * 3600);
        long requests = 0, prompt = 0, completion = 0;
        double quota = 0;
        for (Usage u : usage) {
            if (u.email().equals(user.email()) && u.createdAt().isAfter(since)) {
                requests++;
                prompt += u.promptTokens();
                completion += u.completionTokens();
                quota += quota(u);
            }
        }
        send(exchange, 200, Map.of("period", period, "since", since.toString(), "requests", requests,
                "promptTokens", prompt, "completionTokens", completion, "totalTokens", prompt + completion,
                "quotaUsed", quota));
    }

    /** An OpenAI-style chat completion that answers with the last user message and records its usage. */
    private void chat(HttpExchange exchange, User user, String body) throws IOException {
        Matcher model = Pattern.compile("\"model\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        Matcher content = Pattern.compile("\"role\"\\s*:\\s*\"user\"\\s*,\\s*\"content\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        String last = "";
        while (content.find()) last = content.group(1);
        String answer = "You said: " + last;
        Usage u = new Usage(user.email(), model.find() ? model.group(1) : "platform-default",
                words(body), words(answer), Instant.now());
        usage.add(u);
        send(exchange, 200, Map.of("id", "chatcmpl-" + usage.size(), "object", "chat.completion", "model", u.model(),
                "choices", List.of(Map.of("index", 0, "finish_reason", "stop",
                        "message", Map.of("role", "assistant", "content", answer))),
                "usage", Map.of("prompt_tokens", u.promptTokens(), "completion_tokens", u.completionTokens(),
                        "total_tokens", u.promptTokens() + u.completionTokens())));
    }

    /**
     * An OpenAI-style images answer: a picture of the requested size and format drawn from the prompt (a
     * background colour from its hash, its words written on it), as base64. webp has no JDK writer.
     */
    private void image(HttpExchange exchange, String body) throws IOException {
        String prompt = field(body, "prompt", ""), format = field(body, "output_format", "png");
        String[] size = field(body, "size", "auto").replace("auto", "1024x1024").split("x");
        if (prompt.isBlank() || !(format.equals("png") || format.equals("jpeg"))) {
            error(exchange, 400, "invalid_request", "A prompt and the png or jpeg format are required");
            return;
        }
        boolean clear = format.equals("png") && field(body, "background", "auto").equals("transparent");
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                clear ? java.awt.image.BufferedImage.TYPE_INT_ARGB : java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        if (!clear) {
            g.setColor(new java.awt.Color(prompt.hashCode() & 0xffffff));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
        }
        g.setColor(java.awt.Color.WHITE);
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, image.getWidth() / 16));
        String[] words = prompt.split("\\s+");
        for (int i = 0; i < words.length; i++) g.drawString(words[i], image.getWidth() / 16, (i + 2) * image.getWidth() / 14);
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, format, out);
        send(exchange, 200, Map.of("created", Instant.now().getEpochSecond(), "output_format", format,
                "size", size[0] + "x" + size[1], "data", List.of(Map.of("b64_json", java.util.Base64.getEncoder().encodeToString(out.toByteArray())))));
    }

    /** A string member of a JSON body, unescaped of quotes and backslashes. */
    private static String field(String body, String name, String fallback) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : fallback;
    }

    private List<Object> releaseList() {
        List<Object> list = new ArrayList<>();
        File[] files = releases == null ? null : releases.listFiles((dir, name) -> name.matches(".+-\\d[\\w.\\-]*\\.apk"));
        if (files == null) return list;
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File file : files) {
            String version = file.getName().replaceFirst("^.+?-(\\d[\\w.\\-]*)\\.apk$", "$1");
            String url = baseUrl() + "/downloads/" + file.getName();
            list.add(Map.of("version", version, "publishedAt", Instant.ofEpochMilli(file.lastModified()).toString(),
                    "url", url, "notes", "Release " + version + " (" + file.length() + " bytes)",
                    "assets", List.of(Map.of("name", file.getName(), "downloadUrl", url))));
        }
        return list;
    }

    private void download(HttpExchange exchange, String name) throws IOException {
        File file = releases == null ? null : new File(releases, name);
        if (file == null || name.contains("/") || !file.isFile()) {
            error(exchange, 404, "not_found", "No release file " + name);
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static double quota(Usage u) {
        return (u.promptTokens() + u.completionTokens()) / 1000.0;
    }

    private static long words(String text) {
        return text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return java.util.HexFormat.of().formatHex(bytes);
    }

    private static Map<String, Object> user(User user) {
        return Map.of("id", user.id(), "email", user.email(), "createdAt", user.createdAt());
    }

    static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        send(exchange, status, Map.of("error", code, "message", message));
    }

    private static void send(HttpExchange exchange, int status, Object value) throws IOException {
        byte[] bytes = json(value).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String json(Object value) {
        if (value == null) return "null";
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        if (value instanceof Map<?, ?> map) {
            List<String> parts = new ArrayList<>();
            map.forEach((k, v) -> parts.add(json(String.valueOf(k)) + ":" + json(v)));
            return "{" + String.join(",", parts) + "}";
        }
        if (value instanceof Collection<?> list) {
            List<String> parts = new ArrayList<>();
            list.forEach(v -> parts.add(json(v)));
            return "[" + String.join(",", parts) + "]";
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
