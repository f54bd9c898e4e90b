/*
 * Runs as one pass in main, where each stage feeds the next: the unpacked library folders
 * collected first decide which macros, resource folders, manifests and R.txt symbol lists the
 * later stages read. The static sets PLACEHOLDER_ATTRS and STRIPPED are filled while resource and
 * manifest XML is rewritten. So every resource folder has to be staged before compat_attrs.xml is
 * written and before the dropped names are printed. Framework attribute names come from an aapt
 * dump before any XML is touched, and all library macros are gathered before the first file is
 * staged. The app's R.java from the last aapt run is then edited in place and becomes the parent
 * of each library R class.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Android build steps that Maven cannot do itself, for a Robolectric-only (no APK) build.
 * Run by maven-antrun-plugin (java sourcefile=...) in the initialize phase, after
 * maven-dependency-plugin copied the AARs to target/aar/{main,test}/*.aar.
 *
 *  1. unpacks each AAR to target/aar/{main,test}/NAME/ and its classes.jar + libs/*.jar into
 *     target/classes (main) or target/test-classes (test), so Maven's class paths see them;
 *  2. copies app + library res to target/res-staging/, rewriting what Debian's aapt v1
 *     (Android 10) cannot read: res/navigation -> res/xml, aapt2-only <macro>, <id/> shorthand,
 *     percent <dimen>, forward @id refs, android: attributes newer than API 29, -v30+ folders,
 *     library translations;
 *  3. runs aapt against /usr/share/android-framework-res/framework-res.apk: app R.java plus
 *     target/resources.ap_ (binary resources for Robolectric);
 *  4. writes an R class for every library package whose inner classes extend the app's
 *     (one id space, a few bytes per library instead of a 2 MB copy each);
 *  5. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
 *
 * usage: java AndroidPrep.java BASEDIR BUILDDIR [APP_PACKAGE if the manifest has no package attribute]
 */
public class AndroidPrep {
  /**
   * The ANDROID_FRAMEWORK_RES environment variable overrides the default path. The same file is
   * both aapt's -I link target and the source of the attribute names that frameworkAttrs treats as
   * known.
   */
  static final String FW = System.getenv().getOrDefault("ANDROID_FRAMEWORK_RES",
      "/usr/share/android-framework-res/framework-res.apk");
  static final int MAX_API = 29; // API level of framework-res.apk
  /**
   * Matches a two-letter language, a language-region pair or a b+ tag, followed by another dash or
   * the end. Examples: "values-de" and "values-en-rGB" match, while "values-night", "values-land"
   * and "values-sw600dp" do not, because two letters must be followed by '-' or the end.
   */
  static final Pattern LOCALE = Pattern.compile("-([a-z]{2}|[a-z]{2}-r[A-Z]{2}|b\\+[A-Za-z0-9+]+)(-|$)");
  /**
   * Anchored at the end, so only a trailing -vN counts: "values-night-v31" gives 31, while
   * "values-v31-land" gives nothing.
   */
  static final Pattern API = Pattern.compile("-v(\\d+)$");
  /**
   * Filled by fixXml with android: styleable attrs unknown to the framework and read by main to
   * declare android_X attrs. A sorted set, so each name is declared once and in a stable order.
   */
  static final Set<String> PLACEHOLDER_ATTRS = new TreeSet<>();
  /**
   * Names of android: attributes and style items removed during staging, printed once at the end.
   */
  static final Set<String> STRIPPED = new TreeSet<>();
  /**
   * Value written for each missing library symbol of that type; an empty value produces an empty
   * item element. Types with no entry here, such as style or layout, get no placeholder and are
   * only reported.
   */
  static final Map<String, String> PLACEHOLDER_VALUES = Map.of("color", "#00000000", "drawable", "#00000000",
      "bool", "false", "integer", "0", "dimen", "0dp", "string", "", "id", "");

  public static void main(String[] a) throws Exception {
    long t0 = System.currentTimeMillis();
    // a[0] and a[1] are required; a[2] is read only when the manifest has no package attribute,
    // and is then an index error if absent.
    Path base = Paths.get(a[0]).toAbsolutePath(), target = Paths.get(a[1]).toAbsolutePath();
    Path manifest = base.resolve("src/main/AndroidManifest.xml"), appRes = base.resolve("src/main/res");

    // 1. AARs
    List<Path> libs = new ArrayList<>();
    // Main-scope jar contents go to target/classes and test-scope contents to target/test-classes,
    // but both scopes' unpacked folders join libs, so test AARs also contribute resources,
    // manifest components and R classes.
    for (String scope : new String[] {"main", "test"}) {
      Path dir = target.resolve("aar/" + scope);
      Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
      if (!Files.isDirectory(dir)) continue;
      List<Path> aars;
      // Sorted so the libs order is the same on every run; it fixes the -S order given to aapt and
      // which library's opening tag wins in mergeLibraryComponents.
      try (Stream<Path> s = Files.list(dir)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
      for (Path aar : aars) {
        Path out = dir.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
        Path marker = out.resolve(".unpacked");
        // Unpacks again when the marker is missing or older than the AAR. The marker is written
        // only after unzip returns, so an interrupted unpack is redone on the next run.
        if (!Files.exists(marker) || Files.getLastModifiedTime(marker).compareTo(Files.getLastModifiedTime(aar)) < 0) {
          unzip(aar, out, classes);
          Files.write(marker, new byte[0]);
        }
        libs.add(out);
      }
    }

    // 2. stage resources
    Set<String> fwAttrs = frameworkAttrs();
    // Built from every library before any file is staged, so app resources can use library macros.
    // Only bodies without '<' are captured, and a later library in sorted order overrides an
    // earlier one with the same name.
    Map<String, String> macros = new HashMap<>();
    for (Path lib : libs) {
      Path values = lib.resolve("res/values");
      if (!Files.isDirectory(values)) continue;
      try (Stream<Path> s = Files.list(values)) {
        for (Path f : s.collect(Collectors.toList())) {
          Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(Files.readString(f));
          while (m.find()) macros.put(m.group(1), m.group(2));
        }
      }
    }
    Path staging = target.resolve("res-staging");
    // Rebuilt from scratch on each run, so resources removed from the app or a library do not
    // linger, and neither do placeholders from an earlier run.
    deleteTree(staging);
    // -m writes R.java under package folders in the -J directory. --auto-add-overlay lets later -S
    // folders add resources that earlier ones lack.
    List<String> aaptArgs = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
        "-I", FW, "-J", target.resolve("generated-sources/r").toString(), "-F", target.resolve("resources.ap_").toString(),
        "-M", staging.resolve("AndroidManifest.xml").toString()));
    // Manifest: package from the manifest or, for AGP-8 style manifests without one, from argument 3
    // (pom property android.namespace); ${applicationId} filled in. Robolectric reads the unstripped copy.
    String xml = Files.readString(manifest);
    String appPackage = attr(xml, "package") != null ? attr(xml, "package") : a[2];
    // Inserts the package into the first <manifest tag only when it has none, so a manifest that
    // declares one is left as it is.
    if (attr(xml, "package") == null) xml = xml.replaceFirst("<manifest\\b", "<manifest package=\"" + appPackage + "\"");
    xml = xml.replace("${applicationId}", appPackage);
    Path robolectricManifest = target.resolve("AndroidManifest.xml");
    // Merged before both copies are written, so aapt and Robolectric see the same component list.
    xml = mergeLibraryComponents(xml, libs, appPackage);
    Files.writeString(robolectricManifest, xml);
    Files.createDirectories(staging);
    // aapt v1 (API 29) knows foregroundServiceType but not its API-30 flag values such as "microphone"
    Files.writeString(staging.resolve("AndroidManifest.xml"),
        stripAndroidAttrs(xml.replaceAll("\\s+android:foregroundServiceType=\"[^\"]*\"", ""), fwAttrs));
    // Only the app's navigation folders fill this set; the library calls to stageRes pass null.
    Set<String> navNames = new TreeSet<>();
    if (Files.isDirectory(appRes)) {
      // The app is added as the first -S folder and keeps its translations, since dropLocales is
      // false.
      aaptArgs.addAll(List.of("-S", stageRes(appRes, staging.resolve("app"), fwAttrs, macros, navNames, false).toString()));
    }
    Set<String> packages = new TreeSet<>();
    for (Path lib : libs) {
      Path res = lib.resolve("res"), rtxt = lib.resolve("R.txt");
      // A library with a res folder or a non-empty R.txt gets an R class in its own package. The
      // app's own package is skipped because aapt already writes that R, and the set merges
      // libraries that share a package.
      boolean hasRes = Files.isDirectory(res) || (Files.exists(rtxt) && Files.size(rtxt) > 0);
      Path libManifest = lib.resolve("AndroidManifest.xml");
      if (hasRes && Files.exists(libManifest)) {
        String p = attr(Files.readString(libManifest), "package");
        if (p != null && !p.equals(appPackage)) packages.add(p);
      }
      if (Files.isDirectory(res)) {
        aaptArgs.addAll(List.of("-S", stageRes(res, staging.resolve(lib.getFileName().toString()), fwAttrs, macros, null, true).toString()));
      }
    }

    // 3. aapt, twice if needed: symbols that libraries expect (their R.txt) but that were dropped with
    //    -v30+ folders (dynamic colours, ...) get neutral placeholder values, so no NoSuchFieldError at run time.
    Path gen = target.resolve("generated-sources/r");
    // Staged as one more res folder: staging/zz-compat is passed with -S after the app and all
    // libraries.
    Path compat = staging.resolve("zz-compat/values");
    Files.createDirectories(compat);
    StringBuilder attrs = new StringBuilder("<resources>\n");
    // Each collected name gets one declaration with a format broad enough for any value, so the
    // bare android_X references that fixXml left inside declare-styleable resolve.
    for (String x : PLACEHOLDER_ATTRS) attrs.append("  <attr name=\"android_").append(x).append("\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>\n");
    Files.writeString(compat.resolve("compat_attrs.xml"), attrs.append("</resources>\n"));
    // --output-text-symbols makes aapt write target/R.txt, which each pass compares with the
    // libraries' symbols.
    aaptArgs.addAll(List.of("-S", compat.getParent().toString(), "--output-text-symbols", target.toString()));
    Set<String> expected = new TreeSet<>();
    for (Path lib : libs) {
      Path rtxt = lib.resolve("R.txt");
      // R.txt lines read "type kind name value", for example "int color foo 0x7f050001", which
      // becomes "color foo". int[] styleable arrays are skipped, since no placeholder can stand in
      // for them.
      if (Files.exists(rtxt)) for (String l : Files.readAllLines(rtxt)) { String[] f = l.split(" "); if (f.length > 2 && !f[0].equals("int[]")) expected.add(f[1] + " " + f[2]); }
    }
    // Pass 1 runs aapt and lists library symbols missing from its output. If any are missing, a
    // placeholder file is written into zz-compat and aapt runs once more; pass 2 always ends the
    // loop.
    for (int pass = 1; ; pass++) {
      // Cleared before each aapt run, so no R.java from pass 1 survives into pass 2.
      deleteTree(gen);
      Files.createDirectories(gen);
      // aapt's output goes to this console, and a non-zero exit aborts the build with the full
      // command line.
      Process p = new ProcessBuilder(aaptArgs).inheritIO().start();
      if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", aaptArgs));
      Set<String> have = new HashSet<>();
      for (String l : Files.readAllLines(target.resolve("R.txt"))) { String[] f = l.split(" "); if (f.length > 2) have.add(f[1] + " " + f[2]); }
      StringBuilder ph = new StringBuilder("<resources>\n");
      int n = 0;
      for (String e : expected) {
        if (have.contains(e)) continue;
        String[] tn = e.split(" ");
        String v = PLACEHOLDER_VALUES.get(tn[0]);
        // Types without a placeholder value are reported only on pass 1, so the same symbol is not
        // printed twice.
        if (v == null) { if (pass == 1) System.out.println("AndroidPrep: no placeholder for missing " + e); continue; }
        // Example: a missing "color x" becomes <item type="color" name="x">#00000000</item>, and a
        // missing "id y" becomes the empty <item type="id" name="y"/>.
        ph.append("  <item type=\"").append(tn[0]).append("\" name=\"").append(tn[1]).append(v.isEmpty() ? "\"/>\n" : "\">" + v + "</item>\n");
        n++;
      }
      if (n == 0 || pass == 2) break;
      Files.writeString(compat.resolve("compat_placeholders.xml"), ph.append("</resources>\n"));
      System.out.println("AndroidPrep: " + n + " placeholder resources for symbols dropped with -v30+ folders");
    }

    // 4. R classes
    Path appR = gen.resolve(appPackage.replace('.', '/') + "/R.java");
    // Drops final from the inner classes, because a final class cannot be extended by the library
    // R classes written below.
    String r = Files.readString(appR).replace("public static final class ", "public static class ");
    List<String> types = new ArrayList<>();
    // Collected after final is removed and before navigation is added, so library R classes get no
    // navigation class.
    Matcher tm = Pattern.compile("public static class (\\w+) \\{").matcher(r);
    while (tm.find()) types.add(tm.group(1));
    // The navigation class is spliced in before R's last closing brace. Each field aliases the xml
    // constant compiled from the renamed folder, for example navigation.main_graph =
    // xml.main_graph.
    if (!navNames.isEmpty()) { // res/navigation was compiled as res/xml: give code its R.navigation back
      StringBuilder nav = new StringBuilder("    public static final class navigation {\n");
      for (String n : navNames) nav.append("        public static final int ").append(n).append(" = xml.").append(n).append(";\n");
      r = r.substring(0, r.lastIndexOf('}')) + nav + "    }\n}\n";
    }
    Files.writeString(appR, r);
    for (String pkg : packages) {
      StringBuilder sb = new StringBuilder("package " + pkg + ";\n\n/** Generated by AndroidPrep: shares the ids of " + appPackage + ".R */\npublic final class R {\n    private R() {}\n");
      // Each library inner class, such as R.string, extends the app's R.string. Static field
      // references through the library class therefore resolve to the app's inherited fields, and
      // the private constructor keeps it from being instantiated.
      for (String t : types) sb.append("    public static final class ").append(t).append(" extends ").append(appPackage).append(".R.").append(t).append(" { private ").append(t).append("() {} }\n");
      sb.append("}\n");
      Path f = gen.resolve(pkg.replace('.', '/') + "/R.java");
      Files.createDirectories(f.getParent());
      Files.writeString(f, sb.toString());
    }

    // 5. Robolectric binary-resources config
    Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    // Points Robolectric at the unstripped merged manifest, the binary resources written by aapt
    // -F and the package whose R holds the ids.
    Files.writeString(cfg, "android_merged_manifest=" + robolectricManifest + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
        + "\nandroid_custom_package=" + appPackage + "\n");
    if (!STRIPPED.isEmpty()) System.out.println("AndroidPrep: dropped android: attributes unknown to API " + MAX_API + ": " + STRIPPED);
    System.out.printf("AndroidPrep: %d AARs, %d library R classes, %d ms%n", libs.size(), packages.size(), System.currentTimeMillis() - t0);
  }

  /**
   * Only the app manifest is compiled and read by Robolectric: the libraries' providers, services and receivers are merged
   * into its copy (same name: one element, their meta-data and intent filters joined), so androidx.startup
   * initializers, WorkManager's services and ML Kit's init provider are registered as on a device.
   */
  static String mergeLibraryComponents(String xml, List<Path> libs, String appPackage) throws IOException {
    // Keyed by "element fullName" and holding the first opening tag seen. Insertion order fixes
    // the output order.
    Map<String, String> open = new LinkedHashMap<>();
    // Children per key. The ordered set drops a meta-data or intent-filter whose text repeats in
    // several libraries.
    Map<String, Set<String>> inner = new HashMap<>();
    // Group 2 is the attribute text up to the first '>'. Group 4 is the body, or null for a
    // self-closing element.
    Pattern comp = Pattern.compile("(?s)<(provider|service|receiver)\\b([^>]*?)(/>|>(.*?)</\\1>)");
    Pattern child = Pattern.compile("(?s)<meta-data\\b[^>]*?/>|<intent-filter\\b.*?</intent-filter>");
    String tools = "\\s+tools:\\w+=\"[^\"]*\"";
    for (Path lib : libs) {
      Path m = lib.resolve("AndroidManifest.xml");
      if (!Files.exists(m)) continue;
      // Comments are removed so that commented-out components are not matched.
      String lx = Files.readString(m).replace("${applicationId}", appPackage).replaceAll("(?s)<!--.*?-->", "");
      String libPkg = attr(lx, "package");
      for (Matcher c = comp.matcher(lx); c.find(); ) {
        String attrs = c.group(2).replaceAll(tools, ""), name = attr(attrs, "android:name");
        if (name == null) continue;
        // A relative name such as ".Foo" is expanded with the library's package, both in the
        // copied attribute and in the key, so it does not resolve against the app's package.
        if (name.startsWith(".")) attrs = attrs.replace("\"" + name + "\"", "\"" + libPkg + name + "\"");
        String key = c.group(1) + " " + (name.startsWith(".") ? libPkg + name : name);
        // The first library that declares a component supplies its attributes; later libraries
        // only add children to it.
        open.putIfAbsent(key, "<" + c.group(1) + attrs + ">");
        Set<String> kids = inner.computeIfAbsent(key, k -> new LinkedHashSet<>());
        if (c.group(4) != null) for (Matcher k = child.matcher(c.group(4)); k.find(); ) {
          // Children marked tools:node="remove" are left out; every other child is kept without
          // its tools: attributes.
          if (!k.group().contains("tools:node=\"remove\"")) kids.add(k.group().replaceAll(tools, ""));
        }
      }
    }
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : open.entrySet()) {
      String[] tn = e.getKey().split(" ");
      // Each merged element is written with an explicit closing tag, even when every source was
      // self-closing.
      sb.append("        ").append(e.getValue()).append(String.join("", inner.get(e.getKey()))).append("</").append(tn[0]).append(">\n");
    }
    // Inserted before the first </application>; quoteReplacement keeps '$' and '\' in the merged
    // text literal. A manifest without </application> gets nothing.
    return xml.replaceFirst("</application>", Matcher.quoteReplacement(sb.toString()) + "    </application>");
  }

  static void unzip(Path aar, Path out, Path classesDir) throws IOException {
    // Only the unpack folder is cleared; files already copied into classesDir stay, and the
    // REPLACE_EXISTING copies overwrite them.
    deleteTree(out);
    try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        if (e.isDirectory()) continue;
        String n = e.getName();
        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
          // jin sees only the current entry's bytes, because zin reports end of stream at each
          // entry's end, so the outer loop then resumes with the next AAR entry.
          ZipInputStream jin = new ZipInputStream(zin); // nested jar, streamed: do not close
          for (ZipEntry c; (c = jin.getNextEntry()) != null; ) {
            // Jar manifests are skipped. Other files with the same path in several jars overwrite
            // one another, and the last jar copied wins.
            if (c.isDirectory() || c.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path f = safe(classesDir, c.getName());
            Files.createDirectories(f.getParent());
            Files.copy(jin, f, StandardCopyOption.REPLACE_EXISTING);
          }
        } else {
          Path f = safe(out, n);
          Files.createDirectories(f.getParent());
          Files.copy(zin, f, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /**
   * Rejects an entry name that leaves dir once normalized, such as "../x" or an absolute path,
   * which aborts the unpack with an exception.
   */
  static Path safe(Path dir, String name) {
    Path f = dir.resolve(name).normalize();
    if (!f.startsWith(dir)) throw new IllegalArgumentException("bad zip entry " + name);
    return f;
  }

  /** Public android:attr names of the framework-res.apk that aapt links against. */
  static Set<String> frameworkAttrs() throws Exception {
    if (!Files.exists(Paths.get(FW))) throw new IllegalStateException(FW + " missing: apt-get install -y aapt android-framework-res");
    Process p;
    try {
      // An IOException here means aapt could not be launched at all. stderr is merged into stdout,
      // so reading one stream drains both.
      p = new ProcessBuilder("aapt", "dump", "resources", FW).redirectErrorStream(true).start();
    } catch (IOException e) {
      throw new IllegalStateException("aapt not found on PATH: apt-get install -y aapt android-framework-res", e);
    }
    Set<String> attrs = new HashSet<>();
    Pattern pat = Pattern.compile("spec resource 0x\\w+ android:attr/(\\w+): flags=0x40000000");
    try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      for (String l; (l = br.readLine()) != null; ) { Matcher m = pat.matcher(l); if (m.find()) attrs.add(m.group(1)); }
    }
    // An empty result also counts as failure; otherwise staging would strip every android:
    // attribute.
    if (p.waitFor() != 0 || attrs.isEmpty()) throw new IllegalStateException("aapt dump resources " + FW + " failed");
    return attrs;
  }

  static Path stageRes(Path res, Path out, Set<String> fw, Map<String, String> macros, Set<String> navNames, boolean dropLocales) throws IOException {
    List<Path> dirs;
    // Only subfolders are staged, in name order; loose files directly under res are ignored.
    try (Stream<Path> s = Files.list(res)) { dirs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
    for (Path d : dirs) {
      String q = d.getFileName().toString();
      // For libraries, "values-fr" is skipped while "values-night" is kept.
      if (dropLocales && LOCALE.matcher(q).find()) continue;                    // library translations
      Matcher api = API.matcher(q);
      // "values-v31" is skipped, while "values-v29" and "drawable-v24" are kept.
      if (api.find() && Integer.parseInt(api.group(1)) > MAX_API) continue;     // newer than framework-res
      String outName = q;
      if (q.equals("navigation") || q.startsWith("navigation-")) {              // aapt v1 has no navigation type
        // "navigation-land" becomes "xml-land"; the qualifiers are kept.
        outName = "xml" + q.substring("navigation".length());
        // Graph names without .xml are collected from every navigation folder; the set counts a
        // graph that appears under several qualifiers once.
        if (navNames != null) try (Stream<Path> s = Files.list(d)) { s.forEach(f -> navNames.add(f.getFileName().toString().replaceFirst("\\.xml$", ""))); }
      }
      Path od = out.resolve(outName);
      Files.createDirectories(od);
      try (Stream<Path> s = Files.list(d)) {
        for (Path f : s.collect(Collectors.toList())) {
          Path of = od.resolve(f.getFileName().toString());
          // Only .xml files are rewritten as text; all other files are copied unchanged.
          if (f.toString().endsWith(".xml")) Files.writeString(of, fixXml(Files.readString(f), fw, macros));
          else Files.copy(f, of, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    return out;
  }

  static String fixXml(String s, Set<String> fw, Map<String, String> macros) {
    // Up to three rounds, so a macro whose value names another macro still resolves, for example
    // @macro/a to @macro/b to its value. An unknown macro is left as written.
    for (int i = 0; i < 3 && s.contains("@macro/"); i++) s = replace(s, "@macro/([\\w.]+)", m -> macros.getOrDefault(m.group(1), m.group()));
    s = s.replaceAll("(?s)<macro\\s[^>]*>.*?</macro>", "");
    s = s.replaceAll("<id\\s+name=", "<item type=\"id\" name=");
    s = s.replaceAll("<dimen\\s+name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
    s = s.replace("\"@navigation/", "\"@xml/").replace(">@navigation/", ">@xml/");
    // Only attribute values change, so a reference to an id defined later in the same file creates
    // it instead of failing in aapt.
    s = s.replace("=\"@id/", "=\"@+id/");
    // A style item for an android: attribute unknown to the framework is removed whole, and its
    // name is recorded for the final report.
    java.util.function.Function<Matcher, String> styleItem = m -> { if (fw.contains(m.group(1))) return m.group(); STRIPPED.add(m.group(1)); return ""; };
    s = replace(s, "<item\\s+name=\"android:(\\w+)\"[^>]*/>", styleItem);
    s = replace(s, "(?s)<item\\s+name=\"android:(\\w+)\"[^>]*>.*?</item>", styleItem);
    // <declare-styleable> entries for android: attrs newer than API 29 become a local attr "android_X": the
    // generated index constant keeps its name (Foo_android_X), so library code that reads it still links.
    java.util.function.Function<Matcher, String> styleableAttr = m -> {
      if (fw.contains(m.group(1))) return "<attr name=\"android:" + m.group(1) + "\"/>";
      PLACEHOLDER_ATTRS.add(m.group(1));
      return "<attr name=\"android_" + m.group(1) + "\"/>";
    };
    s = replace(s, "<attr\\s+[^>]*?name=\"android:(\\w+)\"[^>]*?/>", styleableAttr);
    // [^>/]* keeps this from matching a self-closing attr that the previous pattern already
    // handled.
    s = replace(s, "(?s)<attr\\s+[^>]*?name=\"android:(\\w+)\"[^>/]*>.*?</attr>", styleableAttr);
    return stripAndroidAttrs(s, fw);
  }

  static String stripAndroidAttrs(String s, Set<String> fw) {
    // Removes an attribute together with its leading whitespace, for example ' android:foo="x"'
    // when foo is unknown. xmlns:android does not match, because its prefix is xmlns.
    return replace(s, "\\s+android:(\\w+)=\"[^\"]*\"", m -> { if (fw.contains(m.group(1))) return m.group(); STRIPPED.add(m.group(1)); return ""; });
  }

  static String replace(String s, String regex, java.util.function.Function<Matcher, String> f) {
    Matcher m = Pattern.compile(regex).matcher(s);
    StringBuilder sb = new StringBuilder();
    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m)));
    m.appendTail(sb);
    return sb.toString();
  }

  static String attr(String xml, String name) {
    // Returns the first non-empty value anywhere in the text. A whitespace character must come
    // before the name, so android:package does not match "package".
    Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]+)\"").matcher(xml);
    return m.find() ? m.group(1) : null;
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    // Reverse path order deletes children before their folders; a missing path is a no-op.
    try (Stream<Path> s = Files.walk(p)) { for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f); }
  }
}
