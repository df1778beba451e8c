// Build step (run by exec-maven-plugin): unpacks the AARs that Maven copied into target/aars
// (and the test-only ones in target/test-aars) and runs Debian's aapt for the R classes and the
// resource apk that Robolectric loads.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Aars {
    public static void main(String[] args) throws Exception {
        // args[0] is the build output directory; every path this step reads or writes is resolved
        // under it.
        Path target = Paths.get(args[0]);
        // A sorted set, so a package declared by two AARs appears once and --extra-packages comes
        // out in a stable order.
        Set<String> packages = new TreeSet<>();
        // In this aapt command, -f overwrites old output, -m writes R.java into package
        // directories under -J, and --auto-add-overlay lets the library -S directories appended
        // later add resources the app lacks. The app's own res comes first, and aapt gives the
        // leftmost -S the higher priority.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", target.resolve("generated-sources/r").toString(), "-F", target.resolve("resources.ap_").toString(),
                "-A", "src/main/assets", "-S", "src/main/res"));
        // Records each main AAR's file name so that the test-AAR loop can skip one already
        // unpacked into classes.
        Set<String> main = new HashSet<>();
        for (File aar : list(target.resolve("aars"))) {
            main.add(aar.getName());
            // Each AAR gets its own directory, so two libraries with the same resource path do not
            // overwrite each other.
            Path res = target.resolve("aar-res").resolve(aar.getName());
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    // && binds tighter than ||, so this matches classes.jar, or any jar under
                    // libs/.
                    if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                        unjar(zip.getInputStream(entry), target.resolve("classes"));
                    } else if (name.startsWith("res/") && !entry.isDirectory()) {
                        byte[] data = zip.getInputStream(entry).readAllBytes();
                        Path out = res.resolve(name);
                        Files.createDirectories(out.getParent());
                        // In values files, <id name="x"/> becomes <item type="id" name="x"/>;
                        // every other resource file is copied byte for byte.
                        Files.write(out, name.startsWith("res/values") ? new String(data, "UTF-8")
                                .replace("<id name=", "<item type=\"id\" name=").getBytes("UTF-8") : data);
                    } else if (name.equals("AndroidManifest.xml")) {
                        // Takes the first package="..." attribute in the manifest text; a manifest
                        // without one adds no package.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(entry).readAllBytes(), "UTF-8"));
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
            // Only an AAR that had res/ entries adds an -S; its entries were written under res/
            // inside its own directory.
            if (Files.isDirectory(res.resolve("res"))) command.addAll(List.of("-S", res.resolve("res").toString()));
        }
        for (File aar : list(target.resolve("test-aars"))) {
            // Only classes.jar is taken from a test AAR, into test-classes; its resources and
            // libs/ jars are not used.
            if (main.contains(aar.getName())) continue;
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classes = zip.getEntry("classes.jar");
                if (classes != null) unjar(zip.getInputStream(classes), target.resolve("test-classes"));
            }
        }
        // Package names are joined with colons, so a.b and c.d give "a.b:c.d". aapt then writes an
        // R class for each of them as well.
        command.addAll(List.of("--extra-packages", String.join(":", packages)));
        Files.createDirectories(target.resolve("generated-sources/r"));
        // inheritIO shows aapt's output, and aapt's exit code becomes this program's, so a failing
        // aapt fails the build step.
        System.exit(new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private static File[] list(Path dir) {
        // listFiles returns null when the directory is missing, and keeps only names ending in
        // .aar.
        File[] files = dir.toFile().listFiles((d, name) -> name.endsWith(".aar"));
        if (files == null) return new File[0];
        // Sorted by file name, so unpacking and -S order are the same on every run.
        Arrays.sort(files);
        return files;
    }

    private static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            // Only .class entries are copied. With REPLACE_EXISTING, a class that appears in two
            // jars keeps the copy from the jar unpacked last.
            if (entry.isDirectory() || !entry.getName().endsWith(".class")) continue;
            Path out = dir.resolve(entry.getName());
            Files.createDirectories(out.getParent());
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
