/*
 * Stand-in for the Na cloud agent service (an outside HTTPS service), which the app reaches as a
 * development service through its setting (preferences "na_cloud_connection": base_url and
 * development_token): a JDK HTTP server on 127.0.0.1 with the routes the app calls, all kept in memory.
 *   GET  /api/status, GET /api/connection/status (held up to 10 s, as a long poll)
 *   GET  /api/conversations, POST /api/conversations {title}, GET /api/conversations/{id} (with its runs)
 *   POST /api/conversations/{id}/messages {text, clientMessageId, clientOriginId, attachmentIds,
 *        clientUserMessageId} -> {runId}; the run thinks, then answers (the text echoed with its word
 *        count), its items growing piece by piece; a repeated clientMessageId gets the same run; a
 *        second message to a conversation within a second is refused with 429 and Retry-After: 1
 *   GET  /api/runs/{id} -> {run, eventCursor}
 *   GET  /api/events?after=N: server-sent events "na" {id, type, runId, data: {item, run}} from the cursor
 *   GET  /api/notifications/feed?after=&limit=&waitMs=: the notifications after the cursor (a run's end
 *        notifies its conversation), waiting up to waitMs for one
 * Every request needs "Authorization: Bearer <token>" (401 otherwise). Each answered status is counted
 * (statusCounts()).
 * Run alone (for the start command): java -cp stubs/target/classes standin.NaCloudServer [port] [token]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class NaCloudServer {
    private final HttpServer server;
    private final String token;
    private final long pieceMillis;
    private final Map<String, Map<String, Object>> conversations = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> runs = new LinkedHashMap<>();
    private final Map<String, String> runByMessage = new HashMap<>();
    private final Map<String, Long> lastMessageAt = new HashMap<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final List<Map<String, Object>> notifications = new ArrayList<>();
    private final Map<Integer, Integer> statusCounts = new ConcurrentHashMap<>();
    private volatile boolean stopped;

    public NaCloudServer(int port, String token, long pieceMillis) throws IOException {
        this.token = token;
        this.pieceMillis = pieceMillis;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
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

    /** How many answers of each HTTP status were sent. */
    public Map<Integer, Integer> statusCounts() {
        return statusCounts;
    }

    public void stop() {
        stopped = true;
        synchronized (this) {
            notifyAll();
        }
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, LlmServer.Json.obj("code", "authentication_required"));
            return;
        }
        String[] parts = path.split("/");
        if (method.equals("GET") && path.equals("/api/status")) {
            send(exchange, 200, LlmServer.Json.obj("ok", true, "capabilities", LlmServer.Json.obj("idempotentAdmission", true)));
        } else if (method.equals("GET") && path.equals("/api/connection/status")) {
            synchronized (this) {
                wait(10_000);
            }
            send(exchange, 200, LlmServer.Json.obj("connected", !stopped));
        } else if (path.equals("/api/conversations")) {
            if (method.equals("POST")) send(exchange, 200, createConversation(body(exchange)));
            else send(exchange, 200, listConversations());
        } else if (parts.length == 4 && path.startsWith("/api/conversations/") && method.equals("GET")) {
            Map<String, Object> detail = conversationDetail(parts[3]);
            if (detail == null) send(exchange, 404, LlmServer.Json.obj("code", "not_found"));
            else send(exchange, 200, detail);
        } else if (parts.length == 5 && path.endsWith("/messages") && method.equals("POST")) {
            admit(exchange, parts[3], body(exchange));
        } else if (parts.length == 4 && path.startsWith("/api/runs/")) {
            Map<String, Object> answer = runAnswer(parts[3]);
            if (answer == null) send(exchange, 404, LlmServer.Json.obj("code", "not_found"));
            else send(exchange, 200, answer);
        } else if (path.equals("/api/events")) {
            streamEvents(exchange, Long.parseLong(query.getOrDefault("after", "0")));
        } else if (path.equals("/api/notifications/feed")) {
            send(exchange, 200, feed(Long.parseLong(query.getOrDefault("after", "0")), Long.parseLong(query.getOrDefault("waitMs", "0"))));
        } else {
            send(exchange, 404, LlmServer.Json.obj("code", "not_found"));
        }
    }

    private synchronized Map<String, Object> createConversation(Map<String, Object> body) {
        String id = "c" + (conversations.size() + 1);
        Object title = body.get("title");
        Map<String, Object> conversation = LlmServer.Json.obj("id", id, "title", title == null ? "New conversation" : title,
                "updatedAt", Instant.now().toString());
        conversations.put(id, conversation);
        event("conversation.updated", null, LlmServer.Json.obj("conversation", conversation));
        return LlmServer.Json.obj("conversation", conversation);
    }

    private synchronized Map<String, Object> listConversations() {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> conversation : conversations.values()) {
            List<Map<String, Object>> its = runsOf((String) conversation.get("id"));
            Map<String, Object> entry = new LinkedHashMap<>(conversation);
            entry.put("messageCount", (long) its.size() * 2);
            if (!its.isEmpty()) entry.put("lastMessage", answerText(its.get(its.size() - 1)));
            list.add(entry);
        }
        return LlmServer.Json.obj("conversations", list, "eventCursor", (long) events.size());
    }

    private synchronized Map<String, Object> conversationDetail(String id) {
        Map<String, Object> conversation = conversations.get(id);
        if (conversation == null) return null;
        return LlmServer.Json.obj("conversation", conversation, "runs", new ArrayList<Object>(runsOf(id)),
                "hasMoreRuns", false, "runDetailsMayBeTruncated", false, "nextRunCursor", null);
    }

    private List<Map<String, Object>> runsOf(String conversationId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> run : runs.values()) if (conversationId.equals(run.get("conversationId"))) list.add(run);
        return list;
    }

    private void admit(HttpExchange exchange, String conversationId, Map<String, Object> body) throws IOException {
        Map<String, Object> run;
        synchronized (this) {
            if (!conversations.containsKey(conversationId)) {
                send(exchange, 404, LlmServer.Json.obj("code", "not_found"));
                return;
            }
            String clientMessageId = String.valueOf(body.get("clientMessageId"));
            String known = runByMessage.get(clientMessageId);
            if (known != null) {
                send(exchange, 200, LlmServer.Json.obj("runId", known));
                return;
            }
            long now = System.currentTimeMillis();
            Long last = lastMessageAt.get(conversationId);
            if (last != null && now - last < 1000) {
                exchange.getResponseHeaders().add("Retry-After", "1");
                send(exchange, 429, LlmServer.Json.obj("code", "rate_limited"));
                return;
            }
            lastMessageAt.put(conversationId, now);
            String text = String.valueOf(body.get("text")).trim();
            String runId = "r" + (runs.size() + 1);
            run = LlmServer.Json.obj("id", runId, "conversationId", conversationId, "clientMessageId", clientMessageId,
                    "clientOriginId", body.get("clientOriginId"), "clientUserMessageId", body.get("clientUserMessageId"),
                    "input", text, "userText", text, "attachments", new ArrayList<Object>(), "status", "running",
                    "items", new ArrayList<Object>(), "error", null);
            runs.put(runId, run);
            runByMessage.put(clientMessageId, runId);
            event("message.created", runId, LlmServer.Json.obj("run", copy(run)));
        }
        send(exchange, 200, LlmServer.Json.obj("runId", run.get("id")));
        Thread worker = new Thread(() -> work(run));
        worker.setDaemon(true);
        worker.start();
    }

    /** The run's work: a reasoning item, then the answer growing a word at a time, then its end. */
    @SuppressWarnings("unchecked")
    private void work(Map<String, Object> run) {
        String text = (String) run.get("input");
        int words = text.isEmpty() ? 0 : text.split("\\s+").length;
        String answer = "Na heard \"" + text + "\" (" + words + " word" + (words == 1 ? "" : "s") + ").";
        String runId = (String) run.get("id");
        Map<String, Object> reasoning = LlmServer.Json.obj("id", runId + "-reasoning", "type", "reasoning", "text", "Counting the words.");
        Map<String, Object> message = LlmServer.Json.obj("id", runId + "-message", "type", "agent_message", "text", "");
        synchronized (this) {
            ((List<Object>) run.get("items")).add(reasoning);
            ((List<Object>) run.get("items")).add(message);
            event("item.updated", runId, LlmServer.Json.obj("item", copy(reasoning)));
        }
        StringBuilder shown = new StringBuilder();
        for (String piece : answer.split("(?<= )")) {
            pause();
            synchronized (this) {
                shown.append(piece);
                message.put("text", shown.toString());
                event("item.updated", runId, LlmServer.Json.obj("item", copy(message)));
            }
        }
        synchronized (this) {
            run.put("status", "completed");
            Map<String, Object> conversation = conversations.get(run.get("conversationId"));
            conversation.put("updatedAt", Instant.now().toString());
            event("run.completed", runId, LlmServer.Json.obj("run", copy(run)));
            notifications.add(LlmServer.Json.obj("id", "n" + (notifications.size() + 1), "title", conversation.get("title"),
                    "body", answer, "conversationId", conversation.get("id")));
            notifyAll();
        }
    }

    private void pause() {
        try {
            Thread.sleep(pieceMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private String answerText(Map<String, Object> run) {
        StringBuilder text = new StringBuilder();
        for (Object item : (List<Object>) run.get("items")) {
            Map<String, Object> map = (Map<String, Object>) item;
            if ("agent_message".equals(map.get("type"))) text.append(map.get("text"));
        }
        return text.toString();
    }

    private synchronized Map<String, Object> runAnswer(String runId) {
        Map<String, Object> run = runs.get(runId);
        return run == null ? null : LlmServer.Json.obj("run", copy(run), "eventCursor", (long) events.size());
    }

    /** Adds an event (its id is its place in the list, from 1) and wakes the waiting streams. */
    private void event(String type, String runId, Map<String, Object> data) {
        events.add(LlmServer.Json.obj("id", (long) events.size() + 1, "type", type, "runId", runId, "data", data));
        notifyAll();
    }

    private void streamEvents(HttpExchange exchange, long after) throws IOException, InterruptedException {
        exchange.getResponseHeaders().add("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        statusCounts.merge(200, 1, Integer::sum);
        OutputStream out = exchange.getResponseBody();
        long sent = after;
        long idleSince = System.currentTimeMillis();
        while (!stopped && System.currentTimeMillis() - idleSince < 60_000) {
            List<Map<String, Object>> next = new ArrayList<>();
            synchronized (this) {
                for (long i = sent; i < events.size(); i++) next.add(events.get((int) i));
                if (next.isEmpty()) wait(1_000);
            }
            try {
                if (next.isEmpty()) {
                    out.write(":\n\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    for (Map<String, Object> event : next) {
                        out.write(("event: na\ndata: " + LlmServer.Json.write(event) + "\n\n").getBytes(StandardCharsets.UTF_8));
                    }
                    sent += next.size();
                    idleSince = System.currentTimeMillis();
                }
                out.flush();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private synchronized Map<String, Object> feed(long after, long waitMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + Math.min(waitMs, 25_000);
        while (notifications.size() <= after && !stopped && System.currentTimeMillis() < deadline) {
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        List<Object> fresh = new ArrayList<>(notifications.subList((int) Math.min(after, notifications.size()), notifications.size()));
        return LlmServer.Json.obj("notifications", fresh, "readIds", new ArrayList<Object>(), "clearAll", false,
                "nextCursor", (long) notifications.size());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Map<String, Object> map) {
        return (Map<String, Object>) LlmServer.Json.parse(LlmServer.Json.write(map));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new LinkedHashMap<>() : (Map<String, Object>) LlmServer.Json.parse(text);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private void send(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        statusCounts.merge(status, 1, Integer::sum);
        byte[] bytes = LlmServer.Json.write(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        NaCloudServer server = new NaCloudServer(
                args.length > 0 ? Integer.parseInt(args[0]) : 8795,
                args.length > 1 ? args[1] : "na-dev-token",
                200);
        System.out.println("Na cloud stand-in on " + server.baseUrl() + " (development token " + server.token + ")");
    }
}
