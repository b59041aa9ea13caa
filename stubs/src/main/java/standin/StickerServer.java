/*
 * Stand-in for the public meme (sticker) search service the agent's sticker_search tool calls (an
 * outside service that can't be had here): a JDK HTTP server on 127.0.0.1. GET /v1/meme.php?msg=<keyword>
 * answers {"code": 200, "keyword", "data": [{"url", "format"}…]} listing a PNG and a GIF made for that
 * keyword (a solid square whose size and colour come from the keyword's hash), served under /img/.
 * An empty keyword gets {"code": 400}. Point the app at it with the Settings preference
 * "sticker_search_url" = http://127.0.0.1:<port>/v1/meme.php. Run it on its own:
 *     java stubs/src/main/java/standin/StickerServer.java [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

public final class StickerServer {
    private final HttpServer server;

    private StickerServer(HttpServer server) {
        this.server = server;
    }

    public static StickerServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StickerServer stickers = new StickerServer(server);
        server.createContext("/", stickers::handle);
        server.start();
        return stickers;
    }

    /** The search endpoint the app's setting names. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/meme.php";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StickerServer stickers = start(args.length > 0 ? Integer.parseInt(args[0]) : 8794);
        System.out.println("Sticker stand-in at " + stickers.endpoint());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (path.equals("/v1/meme.php")) {
                String keyword = "";
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    if (pair.startsWith("msg=")) keyword = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8).trim();
                }
                String body;
                if (keyword.isEmpty()) {
                    body = "{\"code\":400,\"msg\":\"missing keyword\"}";
                } else {
                    String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/" + URLEncoder.encode(keyword, StandardCharsets.UTF_8);
                    body = "{\"code\":200,\"keyword\":\"" + keyword.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"data\":["
                            + "{\"url\":\"" + base + ".png\",\"format\":\"png\"},{\"url\":\"" + base + ".gif\",\"format\":\"gif\"}]}";
                }
                send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/") && (path.endsWith(".png") || path.endsWith(".gif"))) {
                String format = path.substring(path.length() - 3);
                String keyword = URLDecoder.decode(path.substring(5, path.length() - 4), StandardCharsets.UTF_8);
                send(exchange, 200, "image/" + format, image(keyword, format));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** A solid square for the keyword: 48 to 175 px, its colour the keyword's hash. */
    private static byte[] image(String keyword, String format) throws IOException {
        int hash = keyword.hashCode();
        int size = 48 + Math.floorMod(hash, 128);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(hash & 0xffffff);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) image.setRGB(x, y, color.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
