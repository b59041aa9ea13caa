import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build tool of the android-libs module: turns the AARs that Maven copied into an ordinary class folder.
 * Usage: java AarToJar.java <aar folder> <classes folder> <R source folder> <res folder>
 * Unzips each AAR's classes.jar and libs/*.jar (keeping META-INF/*.kotlin_module and merging META-INF/services)
 * and its res/ into <res folder>/<package>/res (for the app's aapt), and writes one R.java per AAR package from
 * its R.txt: one 0x7f id per (type, name), shared by every R class that names it, with styleable arrays remapped
 * to those ids.
 */
public class AarToJar {
    private static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");
    private static final Map<String, Integer> ids = new LinkedHashMap<>();
    private static final Map<String, Integer> typeIndex = new LinkedHashMap<>();
    private static final Map<String, Integer> typeCount = new HashMap<>();
    private static final Map<String, StringBuilder> services = new TreeMap<>();
    private static final Set<String> written = new HashSet<>();

    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]);
        Path classes = Paths.get(args[1]);
        Path rDir = Paths.get(args[2]);
        Path resDir = Paths.get(args[3]);
        Files.createDirectories(classes);
        Files.createDirectories(rDir);
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(aars, "*.aar")) {
            ds.forEach(files::add);
        }
        Collections.sort(files);
        Map<String, List<String>> rTexts = new TreeMap<>();
        for (Path aar : files) {
            String pkg = null;
            List<String> rTxt = null;
            List<ZipEntry> res = new ArrayList<>();
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String name = e.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            unjar(in, classes, aar.getFileName().toString());
                        }
                    } else if (name.equals("AndroidManifest.xml")) {
                        Matcher m = PACKAGE.matcher(read(zip, e));
                        if (m.find()) pkg = m.group(1);
                    } else if (name.equals("R.txt")) {
                        rTxt = Arrays.asList(read(zip, e).split("\\r?\\n"));
                    } else if (name.startsWith("res/") && !e.isDirectory()) {
                        res.add(e);
                    }
                }
                for (ZipEntry e : res) {
                    Path out = resDir.resolve(pkg).resolve(e.getName());
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            if (pkg != null && rTxt != null) {
                rTexts.computeIfAbsent(pkg, k -> new ArrayList<>()).addAll(rTxt);
            }
        }
        for (Map.Entry<String, StringBuilder> s : services.entrySet()) {
            Path out = classes.resolve(s.getKey());
            Files.createDirectories(out.getParent());
            Files.write(out, s.getValue().toString().getBytes(StandardCharsets.UTF_8));
        }
        // First pass: give every (type, name) one id.
        for (List<String> lines : rTexts.values()) {
            for (String line : lines) {
                String[] p = line.trim().split("\\s+", 4);
                if (p.length >= 4 && p[0].equals("int") && !p[1].equals("styleable")) idOf(p[1], p[2]);
            }
        }
        for (Map.Entry<String, List<String>> e : rTexts.entrySet()) {
            writeR(e.getKey(), e.getValue(), rDir);
        }
    }

    private static int idOf(String type, String name) {
        String key = type + "/" + name;
        Integer id = ids.get(key);
        if (id == null) {
            Integer t = typeIndex.computeIfAbsent(type, k -> typeIndex.size() + 1);
            int n = typeCount.merge(type, 1, Integer::sum) - 1;
            id = 0x7f000000 | (t << 16) | n;
            ids.put(key, id);
        }
        return id;
    }

    private static void writeR(String pkg, List<String> lines, Path rDir) throws IOException {
        Map<Integer, String> old = new HashMap<>();
        Map<String, Map<String, String>> types = new TreeMap<>();
        for (String line : lines) {
            String[] p = line.trim().split("\\s+", 4);
            if (p.length >= 4 && p[0].equals("int") && !p[1].equals("styleable")) {
                old.put(Integer.decode(p[3].trim()), p[1] + "/" + p[2]);
            }
        }
        for (String line : lines) {
            String[] p = line.trim().split("\\s+", 4);
            if (p.length < 4) continue;
            Map<String, String> fields = types.computeIfAbsent(p[1], k -> new TreeMap<>());
            if (p[0].equals("int[]")) {
                String body = p[3].replaceAll("[{}]", " ").trim();
                StringBuilder arr = new StringBuilder();
                for (String v : body.isEmpty() ? new String[0] : body.split("\\s*,\\s*")) {
                    int id = Integer.decode(v.trim());
                    String key = old.get(id);
                    if (key != null) {
                        String[] tn = key.split("/", 2);
                        id = idOf(tn[0], tn[1]);
                    }
                    if (arr.length() > 0) arr.append(", ");
                    arr.append(String.format("0x%08x", id));
                }
                fields.put(p[2], "public static int[] " + p[2] + " = { " + arr + " };");
            } else if (p[1].equals("styleable")) {
                fields.put(p[2], "public static int " + p[2] + " = " + p[3].trim() + ";");
            } else {
                fields.put(p[2], String.format("public static int %s = 0x%08x;", p[2], idOf(p[1], p[2])));
            }
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Map<String, String>> t : types.entrySet()) {
            sb.append("  public static final class ").append(t.getKey()).append(" {\n");
            for (String f : t.getValue().values()) sb.append("    ").append(f).append('\n');
            sb.append("  }\n");
        }
        sb.append("}\n");
        Path out = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.write(out, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void unjar(InputStream in, Path classes, String origin) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String name = e.getName();
            if (e.isDirectory() || name.contains("..")) continue;
            if (name.startsWith("META-INF/")) {
                if (name.startsWith("META-INF/services/")) {
                    String text = new String(zin.readAllBytes(), StandardCharsets.UTF_8);
                    services.computeIfAbsent(name, k -> new StringBuilder()).append(text).append('\n');
                    continue;
                }
                if (!name.endsWith(".kotlin_module")) continue;
                if (!written.add(name)) {
                    name = name.replace(".kotlin_module", "_" + origin.replaceAll("[^A-Za-z0-9]", "_") + ".kotlin_module");
                }
            }
            Path out = classes.resolve(name);
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
