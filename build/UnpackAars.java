import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Build helper: Maven resolves AARs but puts none on a class path. This unzips each AAR's
 * classes.jar and libs/*.jar into the output folder and writes the AAR's R class (the fields of
 * its R.txt, each a distinct non-final id) into the package its manifest names.
 * Usage: java build/UnpackAars.java <target/classes> <aar>...
 */
public class UnpackAars {
    public static void main(String[] args) throws Exception {
        Path out = Paths.get(args[0]);
        Path sources = Files.createTempDirectory("aar-r");
        List<File> rFiles = new ArrayList<>();
        int next = 0x20000000;
        for (int i = 1; i < args.length; i++) {
            try (ZipFile aar = new ZipFile(args[i])) {
                String pkg = null;
                StringBuilder body = new StringBuilder();
                for (ZipEntry entry : Collections.list(aar.entries())) {
                    String name = entry.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unzip(aar.getInputStream(entry), out);
                    } else if (name.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(aar, entry));
                        if (m.find()) pkg = m.group(1);
                    }
                }
                ZipEntry txt = aar.getEntry("R.txt");
                if (pkg == null || txt == null) continue;
                Map<String, StringBuilder> types = new TreeMap<>();
                for (String line : read(aar, txt).split("\n")) {
                    String[] p = line.trim().split(" ", 4);
                    if (p.length < 4) continue;
                    StringBuilder type = types.computeIfAbsent(p[1], k -> new StringBuilder());
                    if (p[0].equals("int[]")) {
                        int count = p[3].replaceAll("[{} ]", "").isEmpty() ? 0 : p[3].split(",").length;
                        StringBuilder values = new StringBuilder();
                        for (int v = 0; v < count; v++) values.append(v == 0 ? "" : ",").append(next++);
                        type.append("    public static int[] ").append(p[2]).append(" = {").append(values).append("};\n");
                    } else {
                        String value = p[1].equals("styleable") ? p[3] : String.valueOf(next++);
                        type.append("    public static int ").append(p[2]).append(" = ").append(value).append(";\n");
                    }
                }
                body.append("package ").append(pkg).append(";\npublic final class R {\n");
                types.forEach((type, fields) -> body.append("  public static final class ").append(type)
                        .append(" {\n").append(fields).append("  }\n"));
                body.append("}\n");
                Path file = sources.resolve(pkg.replace('.', '/')).resolve("R.java");
                Files.createDirectories(file.getParent());
                Files.writeString(file, body);
                rFiles.add(file.toFile());
            }
        }
        if (rFiles.isEmpty()) return;
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, null)) {
            boolean ok = javac.getTask(null, files, null, List.of("-d", out.toString(), "--release", "17"),
                    null, files.getJavaFileObjectsFromFiles(rFiles)).call();
            if (!ok) throw new IllegalStateException("R classes did not compile");
        }
    }

    private static String read(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static void unzip(InputStream jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                Path target = out.resolve(entry.getName()).normalize();
                if (!target.startsWith(out)) continue;
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
