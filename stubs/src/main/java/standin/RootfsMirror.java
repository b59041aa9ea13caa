/*
 * Stand-in for the distributions' download mirrors (the official rootfs archives the app downloads), which
 * the app reaches through its setting "terminal_rootfs_url": a JDK HTTP server on 127.0.0.1 that serves one
 * small root filesystem made on this machine from Debian's busybox-static (/bin/busybox with a link for each
 * applet, /root, /tmp and /etc/passwd) as a .tar.gz at any path ending in ".tar.gz". A path under /moved/
 * answers 302 with a relative Location to the rest of the path. With node, the filesystem also has this
 * machine's Node.js (node with the shared libraries it links, npm, and /usr/bin/env), as a distribution
 * does once Node.js is installed in it: the agents the app installs with npm run on it.
 * Run alone (for the start command): java -cp stubs/target/classes standin.RootfsMirror [port] [--node]
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public final class RootfsMirror {
    private RootfsMirror() {
    }

    /** Starts the server on the port (0 picks a free one). */
    public static HttpServer start(int port) throws IOException, InterruptedException {
        return start(port, false);
    }

    /** Starts the server on the port, its filesystem with Node.js when node is true. */
    public static HttpServer start(int port, boolean node) throws IOException, InterruptedException {
        File archive = buildArchive(node);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/moved/")) {
                exchange.getResponseHeaders().add("Location", path.substring("/moved".length()));
                exchange.sendResponseHeaders(302, -1);
            } else if (path.endsWith(".tar.gz")) {
                exchange.sendResponseHeaders(200, archive.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(archive.toPath(), out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    private static File buildArchive(boolean node) throws IOException, InterruptedException {
        Path root = Files.createTempDirectory("rootfs");
        Path bin = Files.createDirectories(root.resolve("bin"));
        Files.copy(Paths.get("/bin/busybox"), bin.resolve("busybox"), StandardCopyOption.COPY_ATTRIBUTES);
        for (String applet : run("/bin/busybox", "--list").split("\n")) {
            if (!applet.isBlank() && !applet.equals("busybox")) {
                Files.createSymbolicLink(bin.resolve(applet.trim()), Paths.get("busybox"));
            }
        }
        Files.createDirectories(root.resolve("root"));
        Files.createDirectories(root.resolve("tmp"));
        Files.createDirectories(root.resolve("etc"));
        Files.writeString(root.resolve("etc/passwd"), "root:x:0:0:root:/root:/bin/sh\n");
        if (node) addNode(root);
        File archive = new File(root + ".tar.gz");
        run("sh", "-c", "tar -cf - -C '" + root + "' . | gzip -1 > '" + archive + "'");
        return archive;
    }

    /** This machine's node (with the libraries ldd lists for it) and npm, at the paths they have here. */
    private static void addNode(Path root) throws IOException, InterruptedException {
        String node = run("sh", "-c", "readlink -f \"$(command -v node)\"").trim();
        if (node.isEmpty()) throw new IOException("node is not installed on this machine");
        copy(root, node, "/usr/bin/node");
        for (String line : run("ldd", node).split("\n")) {
            int slash = line.indexOf('/');
            if (slash < 0) continue;
            String library = line.substring(slash).split("\\s")[0];
            copy(root, run("readlink", "-f", library).trim(), library);
        }
        String cli = run("sh", "-c", "readlink -f \"$(command -v npm)\"").trim();
        Path npm = Paths.get(cli).getParent().getParent();
        Path lib = Files.createDirectories(root.resolve("usr/lib/node_modules"));
        run("cp", "-a", npm.toString(), lib.resolve("npm").toString());
        Files.createSymbolicLink(root.resolve("usr/bin/npm"), Paths.get("../lib/node_modules/npm/bin/npm-cli.js"));
        Files.createSymbolicLink(root.resolve("usr/bin/env"), Paths.get("/bin/busybox"));
    }

    private static void copy(Path root, String from, String to) throws IOException {
        Path target = root.resolve(to.substring(1));
        Files.createDirectories(target.getParent());
        if (!Files.exists(target)) Files.copy(Paths.get(from), target, StandardCopyOption.COPY_ATTRIBUTES);
    }

    private static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + " failed: " + output);
        return output;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : 18765;
        start(port, java.util.Arrays.asList(args).contains("--node"));
        System.out.println("serving http://127.0.0.1:" + port + "/{id}.tar.gz");
    }
}
