// Android build steps that Maven has no plugin for, run as a JDK single-file program by exec-maven-plugin:
// 1. takes classes.jar (and libs/*.jar) out of each AAR listed in target/aars.txt into target/classes
//    (test-scope AARs into target/test-classes);
// 2. compiles each AAR's res and the app's src/main/res with Debian's aapt2 and links them against the
//    framework-res.apk given as the second argument into target/resources.ap_, with the library R classes
//    in target/generated-sources/r;
// 3. fails when a linked id of the app drifts from src/main/java/.../R.java, which stays the app's R.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AndroidBuild {
    /**
     * Package of the app's own R class; its dots become directory separators to find both the
     * checked-in R.java under src/main/java and the linked one under generated-sources/r.
     */
    static final String APP_PACKAGE = "tech.teldavo.emily.dp.pd";
    /**
     * extractRes drops res folders whose -vN qualifier is above this, so values-v31 is left out
     * while values-v29 stays.
     */
    static final int FRAMEWORK_API = 29;

    /**
     * With --public first, it only writes public.xml for the project directory in args[1];
     * otherwise args[0] is the target directory and args[1] the framework-res.apk, and unpack,
     * compile, link, id check and R patch run in that order, any failure ending the build with an
     * exception.
     */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("--public")) { writePublic(Paths.get(args[1])); return; }
        Path target = Paths.get(args[0]);
        String frameworkRes = args[1];
        // Every src/main path is taken from the parent of the target directory.
        Path base = target.getParent();
        List<String> lines = Files.readAllLines(target.resolve("aars.txt"));
        Path resRoot = target.resolve("aar-res");
        Path flat = target.resolve("aapt2");
        String stamp = String.join("\n", lines);
        Path stampFile = target.resolve("aars.stamp");
        // Unpacking is skipped only when the stamp matches the whole aars.txt text and
        // classes/androidx exists, so a cleaned target/classes forces a fresh unpack even with an
        // unchanged list.
        boolean unpacked = Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)
                && Files.isDirectory(target.resolve("classes/androidx"));
        List<String> packages = new ArrayList<>();
        List<Path> libFlats = new ArrayList<>();
        // Matches lines such as a.b:c:aar:1.0:compile:/m2/c-1.0.aar, with an optional classifier
        // before the version; group 4 is the scope and group 5 the absolute path, which must hold
        // no space, and lines in other forms, jar dependencies among them, are skipped.
        Pattern entry = Pattern.compile("\\s*([^:\\s]+):([^:]+):aar:(?:[^:]+:)?([^:]+):(\\w+):(/[^ ]+\\.aar).*");
        for (String line : lines) {
            Matcher m = entry.matcher(line);
            if (!m.matches()) continue;
            String name = m.group(1) + "." + m.group(2);
            Path aar = Paths.get(m.group(5));
            // Only the scope test counts as test; every other scope goes to target/classes.
            boolean test = m.group(4).equals("test");
            Path classes = target.resolve(test ? "test-classes" : "classes");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                if (!unpacked) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        // Only classes.jar and jars under libs/ are unpacked; other AAR entries
                        // are ignored here.
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unjar(zip.getInputStream(e), classes);
                        }
                    }
                }
                // Test AARs stop here: their classes are unpacked, but their res and package never
                // reach the link.
                if (test) continue;
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                // The first package="..." in the raw manifest text is taken; an AAR without a
                // manifest adds no package.
                String pkg = manifest == null ? null : attr(new String(zip.getInputStream(manifest).readAllBytes()), "package");
                // Duplicates are dropped so each package appears once in --extra-packages, where
                // it gets its own generated R class.
                if (pkg != null && !packages.contains(pkg)) packages.add(pkg);
                Path res = resRoot.resolve(name);
                Path out = flat.resolve(name + ".zip");
                // Res is recompiled on a fresh unpack or when its flat zip is missing; otherwise
                // the zip from an earlier run is reused.
                if (!unpacked || !Files.exists(out)) {
                    // The old extraction is removed first so files left out of a newer AAR do not
                    // linger.
                    deleteTree(res);
                    // An AAR with nothing to extract has no res folder, so it gets no flat zip and
                    // stays out of the link.
                    if (!extractRes(zip, res)) continue;
                    Files.createDirectories(flat);
                    run("aapt2", "compile", "--dir", res.toString(), "-o", out.toString());
                }
                if (Files.exists(out)) libFlats.add(out);
            }
        }
        // Written only after every AAR is done, so a run that throws midway does not record the
        // new list and the next run unpacks again.
        Files.writeString(stampFile, stamp);

        Path appFlat = flat.resolve("app.zip");
        // The app's res is recompiled on every run, into a freshly written archive.
        Files.deleteIfExists(appFlat);
        Files.createDirectories(flat);
        run("aapt2", "compile", "--dir", base.resolve("src/main/res").toString(), "-o", appFlat.toString());

        Path gen = target.resolve("generated-sources/r");
        // Cleared on every run, so R classes of AARs dropped from the list disappear.
        deleteTree(gen);
        Files.createDirectories(gen);
        // --auto-add-overlay lets the -R archives add new resources instead of only overriding
        // existing ones.
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-I", frameworkRes,
                "--manifest", base.resolve("src/main/AndroidManifest.xml").toString(),
                "--auto-add-overlay", "--no-version-vectors", "--java", gen.toString(),
                "-o", target.resolve("resources.ap_").toString()));
        // Later -R archives override earlier ones, so the app's res, added last, wins over every
        // library's.
        for (Path p : libFlats) { link.add("-R"); link.add(p.toString()); }
        link.add("-R"); link.add(appFlat.toString());
        // Packages are joined with colons, e.g. a.b and c.d give a.b:c.d.
        link.add("--extra-packages"); link.add(String.join(":", packages));
        run(link.toArray(new String[0]));

        Path appR = gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        // The check runs before the delete, so a drift fails the build with the generated app R
        // still in place.
        checkIds(Files.readString(appR), Files.readString(base.resolve("src/main/java")
                .resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java")));
        // Removing the generated app R leaves the checked-in R.java as the only definition of the
        // app's R class.
        Files.delete(appR);
        // core's ColorStateListItem_android_lStar names an API 31 attribute that the API 29 framework lacks:
        // the local lStar attribute stands in for it.
        try (var walk = Files.walk(gen)) {
            for (Path r : walk.filter(p -> p.toString().endsWith("R.java")).toList()) {
                String s = Files.readString(r);
                // Group 1 is the index of the local attribute, copied as is so both names address
                // the same slot of the styleable array.
                Matcher m = Pattern.compile("public static final int ColorStateListItem_lStar=(\\d+);").matcher(s);
                // The contains check keeps a file that already has the android-named field from
                // getting a second one.
                if (m.find() && !s.contains("ColorStateListItem_android_lStar")) {
                    Files.writeString(r, s.replace(m.group(), m.group() + "\n    public static final int ColorStateListItem_android_lStar=" + m.group(1) + ";"));
                }
            }
        }
    }

    /** Fails when an id that the app ships differs between the linked table and the given R.java. */
    static void checkIds(String linked, String given) {
        Map<String, String> ids = fields(linked);
        List<String> drift = new ArrayList<>();
        fields(given).forEach((k, v) -> {
            String l = ids.get(k);
            // Keys absent from the linked table and styleable keys are skipped; Long.decode
            // compares the hex values as numbers, so 0x7F010000 equals 0x7f010000.
            if (l != null && !k.startsWith("styleable.") && !Long.decode(l).equals(Long.decode(v))) drift.add(k + " R.java " + v + " linked " + l);
        });
        // Every drifting id is reported in one message, as key, R.java value and linked value.
        if (!drift.isEmpty()) throw new IllegalStateException("resource ids drift from R.java (pin them: java build/AndroidBuild.java --public .): " + drift);
    }

    /** Writes res/values/public.xml: each resource that src/main/res ships, at its id in the given R.java. */
    static void writePublic(Path base) throws IOException {
        Path res = base.resolve("src/main/res");
        Set<String> shipped = new TreeSet<>();
        // string-array and integer-array keep only the part after the hyphen, so both count as
        // array.
        Pattern value = Pattern.compile("<(string|color|dimen|style|array|string-array|integer-array|bool|integer|item type=\"id\")\\s+name=\"([^\"]+)\"");
        Pattern id = Pattern.compile("@\\+id/(\\w+)");
        try (var walk = Files.walk(res)) {
            for (Path f : walk.filter(Files::isRegularFile).toList()) {
                // The folder name before its qualifiers gives the type, e.g. drawable-hdpi gives
                // drawable and values-v21 gives values.
                String dir = f.getParent().getFileName().toString().split("-")[0];
                // The extension is stripped together with any .9 before it, so bg.9.png gives bg.
                String name = f.getFileName().toString().replaceAll("(\\.9)?\\.\\w+$", "");
                // Non-XML files still add their own file resource but cannot declare ids.
                String text = f.toString().endsWith(".xml") ? Files.readString(f) : "";
                if (dir.equals("values")) {
                    // Skipping public.xml keeps an earlier output from feeding back into the set.
                    if (name.equals("public")) continue;
                    Matcher m = value.matcher(text);
                    while (m.find()) {
                        String type = m.group(1).startsWith("item") ? "id" : m.group(1).replaceAll(".*-", "");
                        // Dots become underscores as in R.java field names, e.g. a style Theme.App
                        // gives style.Theme_App.
                        shipped.add((type.equals("array") ? "array" : type) + "." + m.group(2).replace('.', '_'));
                    }
                } else {
                    shipped.add(dir + "." + name);
                }
                // @+id/ declarations in any XML file, layouts and values alike, add id entries.
                Matcher m = id.matcher(text);
                while (m.find()) shipped.add("id." + m.group(1));
            }
        }
        Path rJava = base.resolve("src/main/java").resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        Map<String, String> given = fields(Files.readString(rJava));
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- Pins each resource that the app ships to its id in R.java; written by build/AndroidBuild.java in its public mode -->\n<resources>\n");
        for (String key : new TreeSet<>(given.keySet())) {
            // R.java keys that the app's res does not ship are skipped, except ids, which are all
            // pinned.
            if (!shipped.contains(key) && !key.startsWith("id.")) continue;
            String type = key.substring(0, key.indexOf('.'));
            String name = key.substring(key.indexOf('.') + 1);
            // Style names go back to dots, so style.Theme_App is written as Theme.App.
            if (type.equals("style")) name = name.replace('_', '.');
            out.append("    <public type=\"").append(type).append("\" name=\"").append(name)
               .append("\" id=\"").append(given.get(key)).append("\" />\n");
        }
        Files.writeString(res.resolve("values/public.xml"), out.append("</resources>\n").toString());
    }

    /**
     * Maps class.field to its hex literal for each int field of a Java R source, read line by
     * line, where the last static final class line seen names the class of the fields below it;
     * decimal ints and int[] arrays do not match and are left out.
     */
    static Map<String, String> fields(String java) {
        Map<String, String> out = new HashMap<>();
        String cls = "";
        for (String line : java.split("\n")) {
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            if (c.find()) cls = c.group(1);
            Matcher f = Pattern.compile("public static (?:final )?int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)").matcher(line);
            if (f.find()) out.put(cls + "." + f.group(1), f.group(2));
        }
        return out;
    }

    /** Copies the AAR's res, leaving out folders above the framework's API and rewriting what it can't read. */
    static boolean extractRes(ZipFile zip, Path res) throws IOException {
        // Macros from every XML file of the AAR share one map, so a reference can resolve to a
        // macro defined in another file.
        Map<String, String> macros = new HashMap<>();
        // XML text is held back until every macro is known; entry order is kept for writing.
        Map<Path, String> xml = new LinkedHashMap<>();
        for (ZipEntry e : Collections.list(zip.entries())) {
            String n = e.getName();
            if (!n.startsWith("res/") || e.isDirectory()) continue;
            String[] parts = n.split("/");
            // A file lying directly in res/, with no folder, is skipped.
            if (parts.length < 3) continue;
            Matcher v = Pattern.compile("-v(\\d+)$").matcher(parts[1]);
            // The $ anchor relies on the version qualifier coming last in the folder name, e.g.
            // values-v31 is dropped with API 29.
            if (v.find() && Integer.parseInt(v.group(1)) > FRAMEWORK_API) continue;
            Path out = res.resolve(n.substring(4));
            Files.createDirectories(out.getParent());
            if (n.endsWith(".xml")) {
                String s = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                // Each macro definition, with its leading whitespace, is cut out and its text
                // kept.
                Matcher m = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(s);
                StringBuilder kept = new StringBuilder();
                while (m.find()) { macros.put(m.group(1), m.group(2)); m.appendReplacement(kept, ""); }
                m.appendTail(kept);
                // Removing android:lStar from styleables leaves no reference to an attribute that
                // API 29 lacks; main adds the android-named index back afterwards.
                xml.put(out, kept.toString().replace("<attr name=\"android:lStar\"/>", ""));
            } else {
                Files.copy(zip.getInputStream(e), out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        for (Map.Entry<Path, String> e : xml.entrySet()) {
            String s = e.getValue();
            // Up to four passes resolve macros whose values name other macros, stopping once no
            // reference is left; unknown names stay as written.
            for (int i = 0; i < 4 && s.contains("@macro/"); i++) {
                Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(s);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                s = sb.toString();
            }
            Files.writeString(e.getKey(), s);
        }
        // A folder holding only non-XML files also counts as extracted.
        return !xml.isEmpty() || Files.isDirectory(res);
    }

    /**
     * Copies each jar entry under dir at its own path, skipping META-INF; existing files are
     * overwritten, so a later AAR's class replaces an earlier one of the same name.
     */
    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = dir.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Returns the first name="..." value found after a word boundary, or null; e.g. package in
     * <manifest package="a.b"> gives a.b.
     */
    static String attr(String xml, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]+)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Reverse path order deletes children before their parents; a missing path is left as is.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var walk = Files.walk(p)) {
            for (Path q : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(q);
        }
    }

    /**
     * The tool shares this process's stdout and stderr, and a non-zero exit throws with the full
     * command line.
     */
    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }
}
