/*
 * Stand-in for the LLM provider APIs the app calls (an outside service that can't be had here): an
 * HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) speaking OpenAI-compatible
 * chat/completions (JSON and SSE, tool calls when tools are offered), OpenAI Responses (JSON and
 * SSE), Anthropic Messages (JSON and SSE), embeddings and the model list. Each answer is computed from
 * the request (an embedding counts the text's words, and CJK characters, into 64 hashed slots): the
 * tool the last user text names ("call <name> {json arguments}", or an offered tool's name in the
 * text) is called with the JSON object that follows its name (else an offered tool gets the user's
 * text as its first argument; a value "$key" in it is key's latest value in a JSON object of the
 * conversation's earlier answers, as a model reads back an id), a tool result is reported back, and
 * otherwise the model echoes the
 * last user text with its word count; a chat completion that asks for audio reads the user's text aloud
 * (tones computed from its words, streamed as pcm16 chunks, after one pause when paced). A missing API key (Bearer or x-api-key) gets 401. A stream may be paced, each piece of
 * the answer sent after a pause, as a slow model streams. Run it on its own:
 *     java stubs/src/main/java/standin/LlmServer.java [port] [pause between pieces, ms]
 * and give the app the base URL it prints.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LlmServer {
    public static final String[] MODELS = {"echo-1", "echo-vision-1"};
    private final HttpServer server;
    private final long pieceDelayMillis;

    private LlmServer(HttpServer server, long pieceDelayMillis) {
        this.server = server;
        this.pieceDelayMillis = pieceDelayMillis;
    }

    public static LlmServer start(int port) throws IOException {
        return start(port, 0);
    }

    public static LlmServer start(int port, long pieceDelayMillis) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        LlmServer llm = new LlmServer(server, pieceDelayMillis);
        server.createContext("/", llm::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return llm;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LlmServer llm = start(args.length > 0 ? Integer.parseInt(args[0]) : 8791, args.length > 1 ? Long.parseLong(args[1]) : 0);
        System.out.println("LLM stand-in at " + llm.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/v1", "");
            boolean anthropic = exchange.getRequestHeaders().getFirst("x-api-key") != null
                    || path.equals("/messages");
            String key = anthropic ? exchange.getRequestHeaders().getFirst("x-api-key")
                    : bearer(exchange.getRequestHeaders().getFirst("Authorization"));
            if (key == null || key.trim().isEmpty()) {
                send(exchange, 401, error(anthropic ? "authentication_error" : "invalid_request_error", "Missing API key"));
                return;
            }
            if (path.equals("/models") && exchange.getRequestMethod().equals("GET")) {
                send(exchange, 200, models(anthropic));
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                send(exchange, 404, error("not_found", "No route " + path));
                return;
            }
            Map<String, Object> request = asMap(Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            switch (path) {
                case "/chat/completions": chat(exchange, request); break;
                case "/responses": responses(exchange, request); break;
                case "/messages": messages(exchange, request); break;
                case "/embeddings": embeddings(exchange, request); break;
                default: send(exchange, 404, error("not_found", "No route " + path));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error("invalid_request_error", "Bad request: " + e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    // ---- what the model answers ----

    /** The turn: the last user text, the tool result it answers (if any) and the offered tool it names. */
    private static final class Turn {
        String userText = "";
        String toolResult;
        String toolName;
        String toolArgument = "input";
        final List<String> earlier = new ArrayList<>();
        int promptChars;

        String answer(String model) {
            if (toolResult != null) {
                return "The tool returned: " + toolResult;
            }
            int words = userText.trim().isEmpty() ? 0 : userText.trim().split("\\s+").length;
            return model + " heard \"" + userText + "\" (" + words + " words)";
        }

        /** The name after "call" in the user text, offered or not. */
        String calledName() {
            java.util.regex.Matcher call = java.util.regex.Pattern.compile("\\bcall\\s+([A-Za-z][\\w.\\-]*)").matcher(userText);
            return call.find() ? call.group(1) : null;
        }

        /** The tool to call: the offered one the text names, else the one it calls. */
        String tool() {
            return toolName != null ? toolName : calledName();
        }

        boolean callsTool() {
            return tool() != null && toolResult == null;
        }

        String arguments() {
            String given = jsonAfter(userText, userText.indexOf(tool()));
            if (given != null) {
                return java.util.regex.Pattern.compile("\"\\$(\\w+)\"").matcher(given).replaceAll(key -> {
                    for (int i = earlier.size() - 1; i >= 0; i--) {
                        String json = jsonAfter(earlier.get(i), 0);
                        Object value = json == null ? null : asMap(Json.parse(json)).get(key.group(1));
                        if (value != null) {
                            return java.util.regex.Matcher.quoteReplacement(Json.write(value));
                        }
                    }
                    return java.util.regex.Matcher.quoteReplacement(key.group());
                });
            }
            Map<String, Object> args = new LinkedHashMap<>();
            if (toolName != null) {
                args.put(toolArgument, userText);
            }
            return Json.write(args);
        }
    }

    /** The JSON object written in the text after position from (balanced braces, strings skipped), or null. */
    private static String jsonAfter(String text, int from) {
        int start = from < 0 ? -1 : text.indexOf('{', from);
        if (start < 0) {
            return null;
        }
        int depth = 0;
        boolean quoted = false;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                String json = text.substring(start, i + 1);
                try {
                    Json.parse(json);
                    return json;
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static void offeredTool(Turn turn, Map<String, Object> function) {
        if (turn.toolName != null || function == null) {
            return;
        }
        String name = String.valueOf(function.get("name"));
        String called = turn.calledName();
        boolean named = called != null ? called.equals(name)
                : java.util.regex.Pattern.compile("(^|[^\\w.\\-])" + java.util.regex.Pattern.quote(name) + "($|[^\\w.\\-])").matcher(turn.userText).find();
        if (!named) {
            return;
        }
        turn.toolName = name;
        Map<String, Object> schema = asMap(function.containsKey("parameters") ? function.get("parameters") : function.get("input_schema"));
        List<Object> required = asList(schema.get("required"));
        Map<String, Object> properties = asMap(schema.get("properties"));
        if (!required.isEmpty()) {
            turn.toolArgument = String.valueOf(required.get(0));
        } else if (!properties.isEmpty()) {
            turn.toolArgument = properties.keySet().iterator().next();
        }
    }

    private static String text(Object content) {
        if (content instanceof String) {
            return (String) content;
        }
        StringBuilder text = new StringBuilder();
        for (Object part : asList(content)) {
            Map<String, Object> map = asMap(part);
            Object value = map.containsKey("text") ? map.get("text") : map.get("content");
            if (value instanceof String) {
                text.append(value);
            }
        }
        return text.toString();
    }

    // ---- OpenAI chat completions ----

    private void chat(HttpExchange exchange, Map<String, Object> request) throws IOException {
        Turn turn = new Turn();
        for (Object item : asList(request.get("messages"))) {
            Map<String, Object> message = asMap(item);
            String content = text(message.get("content"));
            turn.promptChars += content.length();
            if ("user".equals(message.get("role"))) {
                turn.userText = content;
                turn.toolResult = null;
            } else if ("tool".equals(message.get("role"))) {
                turn.toolResult = content;
            }
            if (!"user".equals(message.get("role"))) {
                turn.earlier.add(content);
            }
        }
        for (Object tool : asList(request.get("tools"))) {
            offeredTool(turn, asMap(asMap(tool).get("function")));
        }
        String model = String.valueOf(request.get("model"));
        if (request.get("audio") != null) {
            speech(exchange, model, turn.userText, asMap(request.get("audio")), Boolean.TRUE.equals(request.get("stream")));
            return;
        }
        String answer = turn.answer(model);
        Map<String, Object> usage = usage("prompt_tokens", "completion_tokens", turn.promptChars, answer.length());
        if (Boolean.TRUE.equals(request.get("stream"))) {
            startEvents(exchange);
            if (turn.callsTool()) {
                chunk(exchange, model, Json.obj("tool_calls", List.of(Json.obj("index", 0, "id", "call_1", "type", "function",
                        "function", Json.obj("name", turn.tool(), "arguments", "")))), null, null);
                chunk(exchange, model, Json.obj("tool_calls", List.of(Json.obj("index", 0,
                        "function", Json.obj("arguments", turn.arguments())))), null, null);
                chunk(exchange, model, Json.obj(), "tool_calls", usage);
            } else {
                chunk(exchange, model, Json.obj("role", "assistant", "content", ""), null, null);
                for (String piece : pieces(answer)) {
                    pause();
                    chunk(exchange, model, Json.obj("content", piece), null, null);
                }
                chunk(exchange, model, Json.obj(), "stop", usage);
            }
            event(exchange, null, "[DONE]");
            return;
        }
        Map<String, Object> message = turn.callsTool()
                ? Json.obj("role", "assistant", "content", null, "tool_calls", List.of(Json.obj("id", "call_1", "type", "function",
                        "function", Json.obj("name", turn.tool(), "arguments", turn.arguments()))))
                : Json.obj("role", "assistant", "content", answer);
        send(exchange, 200, Json.obj("id", "chatcmpl-1", "object", "chat.completion", "model", model,
                "choices", List.of(Json.obj("index", 0, "message", message, "finish_reason", turn.callsTool() ? "tool_calls" : "stop")),
                "usage", usage));
    }

    // ---- chat-completions audio (text to speech) ----

    /**
     * Reads the user's text aloud: pcm16 (24 kHz, mono, 16-bit little endian) computed from the text,
     * each word a tone whose pitch follows its letters, 120 ms long and 30 ms of silence after. A
     * stream sends one chunk per word (delta.audio.data and its transcript); a whole answer carries the
     * audio as WAV (format "wav") or raw PCM in message.audio.data.
     */
    private void speech(HttpExchange exchange, String model, String text, Map<String, Object> audio, boolean stream) throws IOException {
        String[] words = text.trim().isEmpty() ? new String[0] : text.trim().split("\\s+");
        if (stream) {
            startEvents(exchange);
            pause();
            for (String word : words) {
                Map<String, Object> part = Json.obj("id", "audio_1", "data", java.util.Base64.getEncoder().encodeToString(tone(word)), "transcript", word + " ");
                chunk(exchange, model, Json.obj("audio", part), null, null);
            }
            chunk(exchange, model, Json.obj(), "stop", usage("prompt_tokens", "completion_tokens", text.length(), words.length));
            event(exchange, null, "[DONE]");
            return;
        }
        java.io.ByteArrayOutputStream pcm = new java.io.ByteArrayOutputStream();
        for (String word : words) {
            pcm.writeBytes(tone(word));
        }
        byte[] data = "wav".equals(audio.get("format")) ? wav(pcm.toByteArray()) : pcm.toByteArray();
        Map<String, Object> message = Json.obj("role", "assistant", "content", null,
                "audio", Json.obj("id", "audio_1", "data", java.util.Base64.getEncoder().encodeToString(data), "transcript", text));
        send(exchange, 200, Json.obj("id", "chatcmpl-1", "object", "chat.completion", "model", model,
                "choices", List.of(Json.obj("index", 0, "message", message, "finish_reason", "stop")),
                "usage", usage("prompt_tokens", "completion_tokens", text.length(), words.length)));
    }

    private static final int SAMPLE_RATE = 24000;

    private static byte[] tone(String word) {
        double frequency = 220 + Math.floorMod(word.toLowerCase().hashCode(), 440);
        int sound = SAMPLE_RATE * 120 / 1000;
        int total = sound + SAMPLE_RATE * 30 / 1000;
        byte[] out = new byte[total * 2];
        for (int i = 0; i < sound; i++) {
            short sample = (short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 8000);
            out[2 * i] = (byte) sample;
            out[2 * i + 1] = (byte) (sample >> 8);
        }
        return out;
    }

    private static byte[] wav(byte[] pcm) {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        byte[] out = new byte[44 + pcm.length];
        System.arraycopy(header.array(), 0, out, 0, 44);
        System.arraycopy(pcm, 0, out, 44, pcm.length);
        return out;
    }

    private static void chunk(HttpExchange exchange, String model, Map<String, Object> delta, String finish, Map<String, Object> usage) throws IOException {
        Map<String, Object> choice = Json.obj("index", 0, "delta", delta, "finish_reason", finish);
        Map<String, Object> chunk = Json.obj("id", "chatcmpl-1", "object", "chat.completion.chunk", "model", model, "choices", List.of(choice));
        if (usage != null) {
            chunk.put("usage", usage);
        }
        event(exchange, null, Json.write(chunk));
    }

    // ---- OpenAI Responses ----

    private void responses(HttpExchange exchange, Map<String, Object> request) throws IOException {
        Turn turn = new Turn();
        Object input = request.get("input");
        if (input instanceof String) {
            turn.userText = (String) input;
            turn.promptChars = turn.userText.length();
        }
        for (Object item : asList(input)) {
            Map<String, Object> map = asMap(item);
            if ("function_call_output".equals(map.get("type"))) {
                turn.toolResult = String.valueOf(map.get("output"));
            } else if ("user".equals(map.get("role"))) {
                turn.userText = text(map.get("content"));
                turn.promptChars += turn.userText.length();
                turn.toolResult = null;
            }
        }
        for (Object tool : asList(request.get("tools"))) {
            offeredTool(turn, asMap(tool));
        }
        String model = String.valueOf(request.get("model"));
        String answer = turn.answer(model);
        Map<String, Object> item = turn.callsTool()
                ? Json.obj("type", "function_call", "id", "fc_1", "call_id", "call_1", "name", turn.tool(), "arguments", turn.arguments(), "status", "completed")
                : Json.obj("type", "message", "id", "msg_1", "role", "assistant", "status", "completed",
                        "content", List.of(Json.obj("type", "output_text", "text", answer, "annotations", List.of())));
        Map<String, Object> response = Json.obj("id", "resp_1", "object", "response", "status", "completed", "model", model,
                "output", List.of(item), "usage", usage("input_tokens", "output_tokens", turn.promptChars, answer.length()));
        if (!Boolean.TRUE.equals(request.get("stream"))) {
            send(exchange, 200, response);
            return;
        }
        startEvents(exchange);
        Map<String, Object> started = new LinkedHashMap<>(response);
        started.put("status", "in_progress");
        started.put("output", List.of());
        event(exchange, "response.created", Json.write(Json.obj("type", "response.created", "response", started)));
        Map<String, Object> added = new LinkedHashMap<>(item);
        if (turn.callsTool()) {
            added.put("arguments", "");
        } else {
            added.put("content", List.of());
        }
        event(exchange, "response.output_item.added", Json.write(Json.obj("type", "response.output_item.added", "output_index", 0, "item", added)));
        if (turn.callsTool()) {
            event(exchange, "response.function_call_arguments.delta", Json.write(Json.obj(
                    "type", "response.function_call_arguments.delta", "output_index", 0, "item_id", "fc_1", "delta", turn.arguments())));
        } else {
            for (String piece : pieces(answer)) {
                pause();
                event(exchange, "response.output_text.delta", Json.write(Json.obj(
                        "type", "response.output_text.delta", "output_index", 0, "content_index", 0, "item_id", "msg_1", "delta", piece)));
            }
        }
        event(exchange, "response.output_item.done", Json.write(Json.obj("type", "response.output_item.done", "output_index", 0, "item", item)));
        event(exchange, "response.completed", Json.write(Json.obj("type", "response.completed", "response", response)));
    }

    // ---- Anthropic Messages ----

    private void messages(HttpExchange exchange, Map<String, Object> request) throws IOException {
        Turn turn = new Turn();
        for (Object item : asList(request.get("messages"))) {
            Map<String, Object> message = asMap(item);
            Object content = message.get("content");
            if (!"user".equals(message.get("role"))) {
                continue;
            }
            String toolResult = null;
            for (Object block : asList(content)) {
                if ("tool_result".equals(asMap(block).get("type"))) {
                    toolResult = text(asMap(block).get("content"));
                }
            }
            if (toolResult != null) {
                turn.toolResult = toolResult;
            } else {
                turn.userText = text(content);
                turn.promptChars += turn.userText.length();
                turn.toolResult = null;
            }
        }
        for (Object tool : asList(request.get("tools"))) {
            offeredTool(turn, asMap(tool));
        }
        String model = String.valueOf(request.get("model"));
        String answer = turn.answer(model);
        Map<String, Object> usage = usage("input_tokens", "output_tokens", turn.promptChars, answer.length());
        Map<String, Object> block = turn.callsTool()
                ? Json.obj("type", "tool_use", "id", "toolu_1", "name", turn.tool(), "input", Json.parse(turn.arguments()))
                : Json.obj("type", "text", "text", answer);
        String stop = turn.callsTool() ? "tool_use" : "end_turn";
        if (!Boolean.TRUE.equals(request.get("stream"))) {
            send(exchange, 200, Json.obj("id", "msg_1", "type", "message", "role", "assistant", "model", model,
                    "content", List.of(block), "stop_reason", stop, "usage", usage));
            return;
        }
        startEvents(exchange);
        event(exchange, "message_start", Json.write(Json.obj("type", "message_start", "message", Json.obj("id", "msg_1", "type", "message",
                "role", "assistant", "model", model, "content", List.of(), "usage", Json.obj("input_tokens", usage.get("input_tokens"), "output_tokens", 0)))));
        Map<String, Object> start = turn.callsTool()
                ? Json.obj("type", "tool_use", "id", "toolu_1", "name", turn.tool(), "input", Json.obj())
                : Json.obj("type", "text", "text", "");
        event(exchange, "content_block_start", Json.write(Json.obj("type", "content_block_start", "index", 0, "content_block", start)));
        if (turn.callsTool()) {
            event(exchange, "content_block_delta", Json.write(Json.obj("type", "content_block_delta", "index", 0,
                    "delta", Json.obj("type", "input_json_delta", "partial_json", turn.arguments()))));
        } else {
            for (String piece : pieces(answer)) {
                pause();
                event(exchange, "content_block_delta", Json.write(Json.obj("type", "content_block_delta", "index", 0,
                        "delta", Json.obj("type", "text_delta", "text", piece))));
            }
        }
        event(exchange, "content_block_stop", Json.write(Json.obj("type", "content_block_stop", "index", 0)));
        event(exchange, "message_delta", Json.write(Json.obj("type", "message_delta", "delta", Json.obj("stop_reason", stop),
                "usage", Json.obj("output_tokens", usage.get("output_tokens")))));
        event(exchange, "message_stop", Json.write(Json.obj("type", "message_stop")));
    }

    // ---- OpenAI embeddings ----

    private void embeddings(HttpExchange exchange, Map<String, Object> request) throws IOException {
        Object input = request.get("input");
        List<Object> texts = input instanceof String ? List.of(input) : asList(input);
        List<Object> data = new ArrayList<>();
        int chars = 0;
        for (Object text : texts) {
            String value = String.valueOf(text).toLowerCase();
            chars += value.length();
            double[] vector = new double[64];
            java.util.regex.Matcher words = java.util.regex.Pattern.compile("\\p{IsHan}|[\\p{L}\\p{N}]+").matcher(value);
            while (words.find()) {
                vector[Math.floorMod(words.group().hashCode(), vector.length)] += 1;
            }
            double norm = 0;
            for (double v : vector) {
                norm += v * v;
            }
            List<Object> embedding = new ArrayList<>();
            for (double v : vector) {
                embedding.add(norm == 0 ? 0.0 : v / Math.sqrt(norm));
            }
            data.add(Json.obj("object", "embedding", "index", data.size(), "embedding", embedding));
        }
        send(exchange, 200, Json.obj("object", "list", "model", String.valueOf(request.get("model")), "data", data,
                "usage", Json.obj("prompt_tokens", chars, "total_tokens", chars)));
    }

    // ---- plumbing ----

    private static Map<String, Object> models(boolean anthropic) {
        List<Object> data = new ArrayList<>();
        for (String id : MODELS) {
            List<String> input = id.contains("vision") ? List.of("text", "image") : List.of("text");
            data.add(anthropic
                    ? Json.obj("type", "model", "id", id, "display_name", id.toUpperCase())
                    : Json.obj("id", id, "object", "model", "owned_by", "stand-in", "input_modalities", input, "context_length", 32768));
        }
        return Json.obj("object", "list", "data", data);
    }

    private static Map<String, Object> usage(String in, String out, int promptChars, int answerChars) {
        int prompt = Math.max(1, promptChars / 4);
        int completion = Math.max(1, answerChars / 4);
        Map<String, Object> usage = Json.obj(in, prompt, out, completion);
        if (in.equals("prompt_tokens")) {
            usage.put("total_tokens", prompt + completion);
        }
        return usage;
    }

    private void pause() {
        try {
            Thread.sleep(pieceDelayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The answer in word-sized pieces, as a stream sends it. */
    private static List<String> pieces(String answer) {
        List<String> pieces = new ArrayList<>();
        for (String piece : answer.split("(?<= )")) {
            pieces.add(piece);
        }
        return pieces;
    }

    private static Map<String, Object> error(String type, String message) {
        return Json.obj("type", "error", "error", Json.obj("type", type, "message", message));
    }

    private static String bearer(String header) {
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private static void send(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void startEvents(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
    }

    private static void event(HttpExchange exchange, String type, String data) throws IOException {
        OutputStream out = exchange.getResponseBody();
        out.write(((type != null ? "event: " + type + "\n" : "") + "data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    /** A small JSON reader and writer: objects as LinkedHashMap, arrays as List, numbers as Long or Double. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length()) {
                throw new IllegalArgumentException("trailing text at " + json.at);
            }
            return value;
        }

        static Map<String, Object> obj(Object... pairs) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < pairs.length; i += 2) {
                map.put((String) pairs[i], pairs[i + 1]);
            }
            return map;
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private Object value() {
            space();
            if (at >= text.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            char c = text.charAt(at);
            if (c == '{') {
                at++;
                Map<String, Object> map = new LinkedHashMap<>();
                space();
                if (text.charAt(at) == '}') {
                    at++;
                    return map;
                }
                while (true) {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                    if (text.charAt(at) == ',') {
                        at++;
                    } else {
                        expect('}');
                        return map;
                    }
                }
            }
            if (c == '[') {
                at++;
                List<Object> list = new ArrayList<>();
                space();
                if (text.charAt(at) == ']') {
                    at++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    space();
                    if (text.charAt(at) == ',') {
                        at++;
                    } else {
                        expect(']');
                        return list;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            String number = text.substring(start, at);
            if (number.isEmpty()) {
                throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            }
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private void expect(char c) {
            if (at >= text.length() || text.charAt(at) != c) {
                throw new IllegalArgumentException("expected '" + c + "' at " + at);
            }
            at++;
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = text.charAt(at++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = text.charAt(at++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                    default: out.append(e);
                }
            }
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value == null || value instanceof Boolean || value instanceof Number) {
                out.append(value);
            } else if (value instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (!first) {
                        out.append(',');
                    }
                    first = false;
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                for (int i = 0; i < ((List<?>) value).size(); i++) {
                    if (i > 0) {
                        out.append(',');
                    }
                    write(((List<?>) value).get(i), out);
                }
                out.append(']');
            } else {
                out.append('"');
                for (char c : value.toString().toCharArray()) {
                    if (c == '"' || c == '\\') {
                        out.append('\\').append(c);
                    } else if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
                out.append('"');
            }
        }
    }
}
