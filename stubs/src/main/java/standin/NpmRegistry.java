/*
 * Stand-in for the npm registry (registry.npmjs.org), which the app reaches through its setting
 * "npm_registry_url": a JDK HTTP server on 127.0.0.1 serving the packages of a folder (each
 * sub-folder with a package.json, by default stubs/device/npm-packages) as npm reads them: the
 * package document (GET /<name>, the scope's slash as %2f), its tarball (GET /<name>/-/<file>.tgz,
 * made at start with its sha1 and sha512 integrity) and the dist-tags (GET /-/package/<name>/dist-tags,
 * "latest" being the folder's version). Every request is counted by path (requests()).
 * Run alone (for the start command): java -cp stubs/target/classes standin.NpmRegistry [port] [folder]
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
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NpmRegistry {
    private record Package(String name, String version, String manifest, byte[] tarball) {}

    private static final Pattern FIELD = Pattern.compile("\"(name|version)\"\\s*:\\s*\"([^\"]+)\"");

    private final HttpServer server;
    private final Map<String, Package> packages = new LinkedHashMap<>();
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();

    public NpmRegistry(int port, File folder) throws IOException, InterruptedException {
        File[] dirs = folder.listFiles(File::isDirectory);
        if (dirs == null) throw new IOException("no packages folder: " + folder.getAbsolutePath());
        for (File dir : dirs) {
            String manifest = Files.readString(dir.toPath().resolve("package.json"));
            Map<String, String> fields = new LinkedHashMap<>();
            Matcher m = FIELD.matcher(manifest);
            while (m.find()) fields.putIfAbsent(m.group(1), m.group(2));
            packages.put(fields.get("name"), new Package(fields.get("name"), fields.get("version"), manifest, pack(dir)));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public static NpmRegistry start(int port) throws IOException, InterruptedException {
        return new NpmRegistry(port, defaultFolder());
    }

    /** The stand-in packages: stubs/device/npm-packages, from the repository root or a module beside it. */
    public static File defaultFolder() {
        File here = new File("stubs/device/npm-packages");
        return here.isDirectory() ? here : new File("../stubs/device/npm-packages");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many times each path was asked for. */
    public Map<String, Integer> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        requests.merge(path, 1, Integer::sum);
        String decoded = URLDecoder.decode(path, StandardCharsets.UTF_8);
        if (decoded.startsWith("/-/package/") && decoded.endsWith("/dist-tags")) {
            Package p = packages.get(decoded.substring("/-/package/".length(), decoded.length() - "/dist-tags".length()));
            if (p == null) notFound(exchange);
            else respond(exchange, "application/json", ("{\"latest\":\"" + p.version + "\"}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        int tarballMark = decoded.indexOf("/-/");
        if (tarballMark > 0 && decoded.endsWith(".tgz")) {
            Package p = packages.get(decoded.substring(1, tarballMark));
            if (p == null) notFound(exchange);
            else respond(exchange, "application/octet-stream", p.tarball);
            return;
        }
        Package p = packages.get(decoded.substring(1));
        if (p == null) {
            notFound(exchange);
            return;
        }
        String file = p.name.substring(p.name.lastIndexOf('/') + 1) + "-" + p.version + ".tgz";
        String dist = "{\"tarball\":\"" + baseUrl() + "/" + p.name + "/-/" + file + "\",\"shasum\":\"" + digest("SHA-1", p.tarball, true)
                + "\",\"integrity\":\"sha512-" + digest("SHA-512", p.tarball, false) + "\"}";
        String version = p.manifest.trim();
        version = version.substring(0, version.lastIndexOf('}')) + ",\"_id\":\"" + p.name + "@" + p.version + "\",\"dist\":" + dist + "}";
        String document = "{\"name\":\"" + p.name + "\",\"dist-tags\":{\"latest\":\"" + p.version + "\"},\"versions\":{\""
                + p.version + "\":" + version + "}}";
        respond(exchange, "application/json", document.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        byte[] body = "{\"error\":\"Not found\"}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String digest(String algorithm, byte[] data, boolean hex) {
        try {
            byte[] sum = MessageDigest.getInstance(algorithm).digest(data);
            return hex ? HexFormat.of().formatHex(sum) : Base64.getEncoder().encodeToString(sum);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The folder as npm packs it: a .tgz of its files under "package/". */
    private static byte[] pack(File dir) throws IOException, InterruptedException {
        Path staging = Files.createTempDirectory("npm-pack");
        Process copy = new ProcessBuilder("cp", "-a", dir.getAbsolutePath(), staging.resolve("package").toString()).inheritIO().start();
        if (copy.waitFor() != 0) throw new IOException("copy of " + dir + " failed");
        Path archive = staging.resolve("package.tgz");
        Process tar = new ProcessBuilder("tar", "-czf", archive.toString(), "-C", staging.toString(), "package").inheritIO().start();
        if (tar.waitFor() != 0) throw new IOException("tar of " + dir + " failed");
        return Files.readAllBytes(archive);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8794;
        NpmRegistry registry = new NpmRegistry(port, args.length > 1 ? new File(args[1]) : defaultFolder());
        System.out.println("npm registry stand-in on " + registry.baseUrl() + " with " + registry.packages.keySet());
    }
}
