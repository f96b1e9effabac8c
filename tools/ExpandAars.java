/*
 * Unpacks the jars inside each AAR into the main or test classes directory and, for artifacts in
 * RES_OF, copies its res tree out. Main AARs go first and their file names are recorded, so a test
 * AAR with the same file name is not expanded again into the test classes. Entries are written
 * with replace, so among AARs taken in sorted order, the last to contain a path wins.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: puts the classes of the AARs that dependency:copy-dependencies left in
 * {aarDir}/main and {aarDir}/test onto target/classes and target/test-classes, and
 * extracts the res folders that aapt compiles with the app's own into {aarDir}/res.
 *
 * Usage: java ExpandAars.java AAR_DIR CLASSES_DIR TEST_CLASSES_DIR
 */
public class ExpandAars {
    /** Libraries whose R classes their own code loads, so their res goes into the resource apk. */
    static final List<String> RES_OF = List.of("media3-ui", "core", "customview-poolingcontainer");

    public static void main(String[] args) throws IOException {
        Path aars = Path.of(args[0]);
        Set<String> main = new HashSet<>();
        for (Path aar : list(aars.resolve("main"))) {
            main.add(aar.getFileName().toString());
            expand(aar, Path.of(args[1]));
            String artifact = artifactOf(aar);
            if (RES_OF.contains(artifact)) extractRes(aar, aars.resolve("res").resolve(artifact));
        }
        for (Path aar : list(aars.resolve("test"))) {
            if (!main.contains(aar.getFileName().toString())) expand(aar, Path.of(args[2]));
        }
    }

    /**
     * A missing directory gives an empty list, so an absent main or test folder is skipped; only
     * .aar files are taken, sorted so the copy order is the same on every run.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (var s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    /** "media3-ui-1.4.1.aar" gives "media3-ui". */
    static String artifactOf(Path aar) {
        String name = aar.getFileName().toString();
        // Cuts a dash-and-digit version plus at most one more dash part: "-1.4.1.aar" in the
        // example, "-2-rc.aar" from "x-2-rc.aar"; a name the pattern misses keeps its .aar and so
        // matches no RES_OF entry.
        return name.replaceFirst("-\\d[^-]*(-[^-]*)?\\.aar$", "");
    }

    static void expand(Path aar, Path into) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : zip.stream().toList()) {
                String n = e.getName();
                // Only classes.jar and jars under libs/ are expanded; other AAR entries are
                // ignored here.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) {
                        expandJar(in, into);
                    }
                }
            }
        }
    }

    static void expandJar(InputStream jar, Path into) throws IOException {
        // zin is not closed, as the stream it wraps is closed by expand's try block; Files.copy
        // below reads it only to the end of the current entry.
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Jar manifests, module-info and multi-release version folders are skipped, so only
            // each jar's base classes and resources reach the output.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
                    || n.startsWith("META-INF/versions/")) continue;
            Path out = into.resolve(n);
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void extractRes(Path aar, Path into) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : zip.stream().toList()) {
                String n = e.getName();
                if (!n.startsWith("res/") || e.isDirectory()) continue;
                // The res/ prefix is cut: res/values/values.xml lands at into/values/values.xml.
                Path out = into.resolve(n.substring(4));
                Files.createDirectories(out.getParent());
                byte[] bytes;
                try (InputStream in = zip.getInputStream(e)) {
                    bytes = in.readAllBytes();
                }
                if (n.endsWith(".xml")) {
                    // android:lStar (API 31) is unknown to Debian's framework-res; a local attr
                    // keeps the R field name ColorStateListItem_android_lStar.
                    String text = new String(bytes, StandardCharsets.UTF_8);
                    // Only this exact self-closing spelling is rewritten; any other form of the
                    // attribute passes through unchanged.
                    bytes = text.replace("name=\"android:lStar\"/>", "name=\"android_lStar\" format=\"float\"/>").getBytes(StandardCharsets.UTF_8);
                }
                Files.write(out, bytes);
            }
        }
    }
}
