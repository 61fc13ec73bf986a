/*
 * Build step (run by exec-maven-plugin at generate-sources): puts the AndroidX AARs on the class
 * paths and links the Android resources, as Android's build would.
 *
 * - expands each AAR's classes.jar and libs/*.jar into target/classes;
 * - merges the AARs' manifest components into the app manifest;
 * - pins the app's resource ids from the checked-in R.java (res/values/public.xml in a copy);
 * - links app and AAR resources with aapt, writing the libraries' R classes and resources.ap_;
 * - fails when aapt gives an app resource another id than R.java, or one R.java lacks;
 * - writes com/android/tools/test_config.properties for Robolectric.
 *
 * Usage: java LinkResources.java <basedir> <file listing the AAR paths>
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Each run unpacks the AARs and the app manifest into target/, pins the app ids in public.xml,
 * then runs aapt once and checks its output against R.java before writing the Robolectric config,
 * so every later step reads files that an earlier step wrote.
 */
public class LinkResources {
    /**
     * Used in several places: it replaces ${applicationId}, it is dropped from --extra-packages,
     * aapt's app R class is looked for under it, and it is written as android_custom_package.
     */
    static final String APP_PACKAGE = "ir.sybevex.mukabbir";
    /**
     * Passed to aapt with -I so that references to android: resources and attributes resolve
     * against the framework.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        List<Path> aars = new ArrayList<>();
        // The list file holds one line of paths joined by File.pathSeparator; trim drops its
        // trailing newline, and entries that are not .aar files are ignored.
        for (String p : Files.readString(Paths.get(args[1])).trim().split(File.pathSeparator)) {
            if (p.endsWith(".aar")) aars.add(Paths.get(p));
        }
        // Sorting fixes the order of the unzips, the -S folders and the manifest merge for each
        // run; because unzip overwrites, a class present in two AARs comes from the one whose path
        // sorts last.
        aars.sort(Comparator.comparing(Path::toString));
        Path work = target.resolve("aar");
        Path classes = target.resolve("classes");
        Files.createDirectories(classes);

        List<Path> resDirs = new ArrayList<>();
        Set<String> extraPackages = new TreeSet<>();
        List<Document> libraryManifests = new ArrayList<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = work.resolve(name);
            // An existing folder is reused as is, so an AAR is unpacked only the first time its
            // file name is seen.
            if (!Files.isDirectory(dir)) unzip(aar, dir);
            Path stamp = dir.resolve(".classes-expanded");
            if (!Files.exists(stamp)) {
                for (Path jar : jarsOf(dir)) unzip(jar, classes);
                // The stamp is written only after every jar is expanded, so an interrupted run
                // expands them again next time.
                Files.writeString(stamp, "");
            }
            Path manifest = dir.resolve("AndroidManifest.xml");
            String pkg = "";
            if (Files.exists(manifest)) {
                Document m = parse(manifest);
                pkg = m.getDocumentElement().getAttribute("package");
                libraryManifests.add(m);
            }
            Path rtxt = dir.resolve("R.txt");
            // A library gets an R class only when it has a manifest package and a non-empty R.txt;
            // the TreeSet sorts and deduplicates the packages.
            if (!pkg.isEmpty() && Files.exists(rtxt) && Files.size(rtxt) > 0) extraPackages.add(pkg);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                Path fixed = work.resolve("res-" + name);
                // The rewritten copy is made once per AAR and reused on later runs.
                if (!Files.isDirectory(fixed)) copyFixed(res, fixed);
                resDirs.add(fixed);
            }
        }

        // The merged manifest: the app's, with the AARs' application components added.
        String merged = mergeManifests(parse(base.resolve("src/main/AndroidManifest.xml")), libraryManifests)
                .replace("${applicationId}", APP_PACKAGE);
        Path gen = target.resolve("generated-res");
        Files.createDirectories(gen);
        // aapt reads this same file with -M, and it is also the path written to the test config.
        Path mergedManifest = gen.resolve("AndroidManifest.xml");
        Files.writeString(mergedManifest, merged);

        // The app's resources with their ids pinned from R.java.
        Map<String, String> rIds = readRJava(base.resolve("src/main/java/ir/sybevex/mukabbir/R.java"));
        Path appRes = gen.resolve("res");
        // Rebuilt from scratch on each run, so resources deleted from src/main/res and the last
        // public.xml do not linger.
        deleteTree(appRes);
        copyTree(base.resolve("src/main/res"), appRes);
        Set<String> present = resourcesIn(appRes);
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // present is sorted, so the public.xml entries come out in key order; R.java fields with
        // no matching resource are simply not emitted.
        for (String key : present) {
            String id = rIds.get(key);
            // A new resource stops the build until a field for it is added to R.java.
            if (id == null) throw new IllegalStateException("Resource " + key + " is missing from R.java");
            // "string/app_name" splits into the type "string" and the name "app_name".
            String[] tn = key.split("/");
            pub.append("    <public type=\"").append(tn[0]).append("\" name=\"").append(tn[1])
                    .append("\" id=\"").append(id).append("\"/>\n");
        }
        Files.createDirectories(appRes.resolve("values"));
        // Written after resourcesIn has run, so its own entries are never counted as resources.
        Files.writeString(appRes.resolve("values/public.xml"), pub.append("</resources>\n"));

        Path rOut = target.resolve("generated-sources/r");
        // Cleared so that R classes for packages no longer linked disappear.
        deleteTree(rOut);
        Files.createDirectories(rOut);
        Path apk = target.resolve("resources.ap_");
        // -m puts each R.java under its package folders in -J. With several -S folders, aapt gives
        // the leftmost match precedence, so app resources override library ones of the same name.
        // --auto-add-overlay accepts resources that appear only in later folders.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", mergedManifest.toString(), "-I", FRAMEWORK, "-S", appRes.toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // The manifest package already gets its R from aapt; if the set is empty after this, the
        // flag is left out.
        extraPackages.remove(APP_PACKAGE);
        // For example, "androidx.activity:androidx.core".
        if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // -0 stores files with these extensions uncompressed in resources.ap_.
        cmd.addAll(List.of("-0", "ttf", "-0", "wav", "-J", rOut.toString(), "-F", apk.toString()));
        // inheritIO sends aapt's messages to the build log; a non-zero exit stops the build before
        // any check runs.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // aapt's own R for the app package must agree with R.java, then it goes.
        Path appR = rOut.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        Map<String, String> linked = readRJava(appR);
        for (String key : present) {
            // An id that aapt did not write comes back null and also fails. For example, R.java
            // 0x7f0b0001 against aapt 0x7f0b0002 for string/app_name throws.
            if (!rIds.get(key).equalsIgnoreCase(linked.get(key)))
                throw new IllegalStateException("aapt gave " + key + " id " + linked.get(key) + ", R.java has " + rIds.get(key));
        }
        // Only the checked-in R.java is compiled for the app package, so aapt's copy must not stay
        // in the generated sources.
        Files.delete(appR);

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + mergedManifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";

    static Document parse(Path file) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(file.toFile());
    }

    /**
     * The app manifest with the components of the libraries' <application> added; a component
     * declared twice (same tag and android:name) is merged, its meta-data joined.
     */
    static String mergeManifests(Document app, List<Document> libraries) throws Exception {
        // Only the first application element is merged into; the map starts with the app's own
        // components, so a library component with the same key merges into the app's.
        Element application = (Element) app.getElementsByTagName("application").item(0);
        Map<String, Element> byKey = new HashMap<>();
        for (Element e : children(application)) byKey.put(key(e), e);
        for (Document lib : libraries) {
            NodeList apps = lib.getElementsByTagName("application");
            if (apps.getLength() == 0) continue;
            for (Element e : children((Element) apps.item(0))) {
                // A deep copy owned by the app document, because DOM does not allow a node from
                // another document to be appended.
                Element copy = (Element) app.importNode(e, true);
                // tools: attributes are dropped at every depth, since this merge does not act on
                // them.
                stripTools(copy);
                Element existing = byKey.get(key(copy));
                if (existing == null) {
                    application.appendChild(copy);
                    // Registered so that the same component from a later library merges into this
                    // copy.
                    byKey.put(key(copy), copy);
                    continue;
                }
                Set<String> names = new HashSet<>();
                for (Element c : children(existing)) names.add(key(c));
                // appendChild moves c out of copy; this works because children returned a list.
                // The existing element keeps its own attributes, so the first declaration's
                // attributes win.
                for (Element c : children(copy)) if (names.add(key(c))) existing.appendChild(c);
            }
        }
        StringWriter out = new StringWriter();
        // The default transformer writes the whole document; ${applicationId} is replaced in the
        // resulting string afterwards.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(app), new StreamResult(out));
        return out.toString();
    }

    static String key(Element e) {
        // For example, "activity|androidx.foo.Bar". getAttributeNS returns "" when the attribute
        // is absent, so unnamed elements with the same tag share a key.
        return e.getTagName() + "|" + e.getAttributeNS(ANDROID_NS, "name");
    }

    static List<Element> children(Element parent) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Text and comment nodes are skipped; the returned list is a snapshot, so callers can
            // move nodes while iterating over it.
            if (n instanceof Element) out.add((Element) n);
        }
        return out;
    }

    static void stripTools(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        // The loop runs backwards because the NamedNodeMap is live and a removal shifts the later
        // indices.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Node a = attrs.item(i);
            if (TOOLS_NS.equals(a.getNamespaceURI())) e.removeAttributeNode((Attr) a);
        }
        for (Element c : children(e)) stripTools(c);
    }

    /** "type/name" -> "0x7f..." for every field of R.java's nested classes. */
    static Map<String, String> readRJava(Path file) throws IOException {
        Map<String, String> ids = new HashMap<>();
        String type = null;
        for (String line : Files.readAllLines(file)) {
            Matcher c = Pattern.compile("class (\\w+) \\{").matcher(line);
            // Every field line after "class string {" is filed under "string" until the next class
            // line; fields before any class line are skipped.
            if (c.find()) { type = c.group(1); continue; }
            // "int[]" styleable arrays do not match. For example, "public static final int
            // app_name=0x7f0b0000;" becomes "string/app_name" mapped to the lowercased hex.
            Matcher f = Pattern.compile("static (?:final )?int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+);").matcher(line);
            if (f.find() && type != null) ids.put(type + "/" + f.group(1), f.group(2).toLowerCase());
        }
        return ids;
    }

    /** "type/name" of every resource in a res folder (files by folder, values by element). */
    static Set<String> resourcesIn(Path res) throws IOException {
        Set<String> out = new TreeSet<>();
        Pattern value = Pattern.compile("<(string|color|dimen|bool|integer|plurals|array|string-array|style)\\s+name=\"([^\"]+)\"");
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // The folder qualifier is cut at the first '-', so "values-fa" becomes "values"
                // and "drawable-hdpi" becomes "drawable".
                String folder = f.getParent().getFileName().toString().split("-")[0];
                if (folder.equals("values")) {
                    // Only the listed tags are counted, and only when name is their first
                    // attribute; attr, id, item and declare-styleable are not pinned.
                    Matcher m = value.matcher(Files.readString(f));
                    while (m.find()) {
                        // Arrays of strings live in R's array class, so both tags map to "array".
                        String t = m.group(1).equals("string-array") ? "array" : m.group(1);
                        out.add(t + "/" + m.group(2));
                    }
                } else {
                    // Everything from the first dot is removed, so "icon.9.png" becomes
                    // "drawable/icon"; the same name under several qualifiers counts once.
                    out.add(folder + "/" + f.getFileName().toString().replaceAll("\\..*$", ""));
                }
            }
        }
        return out;
    }

    /** A copy of an AAR's res folder with the two things Debian's aapt 1 cannot read rewritten. */
    static void copyFixed(Path from, Path to) throws IOException {
        // Only the copy is rewritten; the unpacked AAR folder is left untouched.
        copyTree(from, to);
        try (Stream<Path> files = Files.walk(to)) {
            for (Path f : files.filter(x -> x.toString().endsWith(".xml") && x.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
                String s = Files.readString(f);
                // The self-closing <id name="x"/> form becomes <item type="id" name="x"/>.
                String t = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                if (t.contains("android:lStar")) {
                    // aapt 1 predates android:lStar; a local attr named android_lStar keeps the
                    // styleable field (ColorStateListItem_android_lStar) that core's code reads.
                    t = t.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>")
                         .replace("android:lStar", "android_lStar");
                }
                // A file is rewritten only when its text changed.
                if (!t.equals(s)) Files.writeString(f, t);
            }
        }
    }

    static List<Path> jarsOf(Path aarDir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        Path libs = aarDir.resolve("libs");
        if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
            s.filter(x -> x.toString().endsWith(".jar")).forEach(jars::add);
        }
        return jars;
    }

    static void unzip(Path jar, Path dest) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                // Directory entries are skipped because each file entry creates its own parents;
                // jar manifests are not copied into classes.
                if (e.isDirectory() || e.getName().startsWith("META-INF/MANIFEST")) continue;
                Path out = dest.resolve(e.getName());
                Files.createDirectories(out.getParent());
                // A file that exists already, from another jar, is replaced.
                Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.collect(Collectors.toList())) {
                // Files.walk visits a directory before its contents, so the target folders exist
                // before their files are copied.
                Path out = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(out);
                else Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        // A missing folder is a no-op.
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
