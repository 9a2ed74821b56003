// Stand-in backend server: the catalogue. Loads the seed data (games, mods, tools, banners,
// activities, splashes, promotions, ad flags), builds the files it names (apks made by aapt, mod zips, icons,
// pages) in a temp folder, and turns records into the app's protobuf messages with URLs on the server.
package com.xmodlite.server;

import com.proto.data.ActivityProto;
import com.proto.model.ForumProto;
import com.proto.model.GameProto;
import com.proto.model.PluginProto;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Catalog {

    /** One seed record: kind.name.field=value. */
    static final class Rec {
        final String kind, name;
        final int id;
        final Map<String, String> f = new HashMap<>();
        File file;

        Rec(String kind, String name) {
            this.kind = kind;
            this.name = name;
            this.id = name.matches("\\d+") ? Integer.parseInt(name) : 0;
        }

        String s(String key) {
            return f.getOrDefault(key, "");
        }

        int i(String key) {
            String v = s(key).trim();
            return v.isEmpty() ? 0 : Integer.parseInt(v);
        }
    }

    final String base;
    final File dir;
    final long started = System.currentTimeMillis() / 1000;
    final Map<String, String> settings = new HashMap<>();
    private final Map<String, List<Rec>> recs = new HashMap<>();
    private final Map<String, AtomicInteger> downloads = new ConcurrentHashMap<>();

    Catalog(String base, InputStream seed) throws IOException {
        this.base = base;
        Properties p = new Properties();
        p.load(new java.io.InputStreamReader(seed, StandardCharsets.UTF_8));
        Map<String, Rec> byKey = new LinkedHashMap<>();
        for (String key : p.stringPropertyNames()) {
            String[] k = key.split("\\.", 3);
            if (k.length == 2) {
                settings.put(key, p.getProperty(key));
                continue;
            }
            Rec r = byKey.computeIfAbsent(k[0] + "." + k[1], x -> new Rec(k[0], k[1]));
            r.f.put(k[2], p.getProperty(key));
        }
        for (Rec r : byKey.values()) recs.computeIfAbsent(r.kind, x -> new ArrayList<>()).add(r);
        for (List<Rec> l : recs.values()) l.sort(Comparator.comparingInt((Rec r) -> r.id).thenComparing(r -> r.name));
        dir = Files.createTempDirectory("xmod-standin").toFile();
        buildFiles();
    }

    List<Rec> all(String kind) {
        return recs.getOrDefault(kind, new ArrayList<>());
    }

    Rec find(String kind, int id) {
        for (Rec r : all(kind)) if (r.id == id) return r;
        return null;
    }

    /** Seconds since the epoch of an hour offset field, or the default when absent. */
    long time(Rec r, String key, long def) {
        return r.s(key).isEmpty() ? def : started + r.i(key) * 3600L;
    }

    boolean active(Rec r, long now) {
        return time(r, "start", 0) <= now && now < time(r, "end", Long.MAX_VALUE);
    }

    String url(String fileName) {
        return base + "/files/" + fileName;
    }

    void countDownload(String fileName) {
        downloads.computeIfAbsent(fileName, x -> new AtomicInteger()).incrementAndGet();
    }

    int downloadCount(Rec r) {
        AtomicInteger n = r.file == null ? null : downloads.get(r.file.getName());
        return n == null ? 0 : n.get();
    }

    /** The newest version of each mod (by uid), newest first. */
    List<Rec> latestMods() {
        Map<Integer, Rec> latest = new LinkedHashMap<>();
        for (Rec m : all("mod")) {
            Rec old = latest.get(m.i("uid"));
            if (old == null || compareVersions(old.s("version"), m.s("version")) < 0) latest.put(m.i("uid"), m);
        }
        List<Rec> l = new ArrayList<>(latest.values());
        l.sort(Comparator.comparingLong((Rec m) -> -time(m, "time", started)));
        return l;
    }

    /** The most recently released mod version for a game that fits the given game version, or null. */
    Rec modFor(Rec game, String gameVersion) {
        Rec best = null;
        for (Rec m : all("mod")) {
            boolean fits = m.s("gameVersion").isEmpty() || m.s("gameVersion").equals(gameVersion);
            if (m.i("game") == game.id && fits && (best == null || time(best, "time", started) < time(m, "time", started))) best = m;
        }
        return best;
    }

    Rec gameByPackage(String pkg) {
        for (Rec g : all("game")) if (g.s("package").equals(pkg)) return g;
        return null;
    }

    ForumProto.AvatarPayload icon(Rec r) {
        String u = url("icon_" + r.kind + "_" + r.name + ".png");
        return ForumProto.AvatarPayload.newBuilder().setFileType(ForumProto.FileType.FT_PNG)
                .setUrl(u).setImageUrl(u).setThumbUrl(u).setThumbnailUrl(u).build();
    }

    ForumProto.AvatarPayload file(Rec r) {
        String name = r.file.getName();
        ForumProto.FileType type = name.endsWith(".zip") ? ForumProto.FileType.FT_ZIP : ForumProto.FileType.FT_APK;
        return ForumProto.AvatarPayload.newBuilder().setId(r.id).setName(name).setFileType(type)
                .setSize((int) r.file.length()).setFileSize((int) r.file.length()).setMd5(r.f.get("md5"))
                .setUrl(url(name)).setDownloadUrl(url(name)).build();
    }

    /** A game, mod or tool as PluginInfo, every alias the screens read filled alike. */
    PluginProto.PluginInfo plugin(Rec r) {
        boolean mod = r.kind.equals("mod");
        Rec game = mod ? find("game", r.i("game")) : r;
        int uid = mod ? r.i("uid") : r.id;
        ForumProto.AvatarPayload file = file(r);
        PluginProto.BaseInfo info = PluginProto.BaseInfo.newBuilder().setId(String.valueOf(r.id)).setAppId(String.valueOf(uid))
                .setName(r.s("name")).setAuthor(r.s("author")).setDescription(r.s("description"))
                .setVersion(r.s("version")).setVersionName(r.s("version")).setUpdateTime(time(r, "time", started))
                .setLink(file.getUrl()).setWebUrl(url("page_" + r.kind + "_" + r.name + ".html")).setDownloadUrl(file.getUrl())
                .setFile(file).setFileInfo(file).setDownloadFile(file).setDownloadInfo(file).setPackage(file).build();
        int count = downloadCount(r);
        return PluginProto.PluginInfo.newBuilder().setId(uid).setUid(uid).setPluginId(uid).setSoftId(r.id)
                .setDescription(r.s("description")).setChangelog(r.s("changelog")).setTutorialUrl(info.getWebUrl())
                .setScore(5).setCount(count).setUserCount(count).setSize(String.format("%.1f KB", r.file.length() / 1024.0))
                .setBaseInfo(info).setAppInfo(info).setBase(info).setDetail(info)
                .setSoftInfo(PluginProto.SoftInfo.newBuilder().setId(String.valueOf(r.id)).setPackageName(game.s("package"))
                        .setVersionCode(mod ? 0 : r.i("versionCode")).setFile(file))
                .setVersionInfo(PluginProto.VersionInfo.newBuilder().setVersionName(r.s("version")))
                .setIcon(icon(r)).setIconInfo(icon(r))
                .addScreenshots(ForumProto.PictureInfo.newBuilder().setUrl(icon(r).getUrl()))
                .build();
    }

    /** A list entry: the game (or tool) and, when it has one, its mod. content is set only with a mod. */
    GameProto.SoftData soft(Rec game, Rec mod) {
        PluginProto.PluginInfo g = plugin(game);
        GameProto.SoftData.Builder b = GameProto.SoftData.newBuilder().setPackageName(game.s("package"))
                .setLinkUrl(g.getBaseInfo().getWebUrl())
                .setGame(g).setDetail(g).setSoftInfo(g).setAppInfo(g)
                .setPackageInfo(GameProto.PackageInfo.newBuilder().setPackageName(game.s("package")))
                .setPrimaryInfo(GameProto.DisplayInfo.newBuilder().addIcon(icon(game)));
        if (mod != null) {
            PluginProto.PluginInfo m = plugin(mod);
            b.setContent(mod.s("description")).setNotice(mod.s("changelog"))
                    .setAssist(m).setPlugin(m).setPluginInfo(m).setMod(m);
        }
        return b.build();
    }

    ActivityProto.ActivityInfo activity(Rec a, boolean delete) {
        ActivityProto.ActivityInfo.Builder b = ActivityProto.ActivityInfo.newBuilder().setId(a.id);
        if (delete) return b.setTypeValue(0).build();
        Rec mod = find("mod", a.i("mod"));
        b.setTypeValue(a.i("type")).setLinkTypeValue(a.i("type") == 101 ? 103 : a.i("type")).setOpenModeValue(a.i("open"))
                .setName(a.s("name")).setTitle(a.s("title")).setText(a.s("text"))
                .setUrl(url("page_activity_" + a.name + ".html")).setImageUrl(icon(a).getUrl())
                .setStartTime(time(a, "start", 0)).setEndTime(time(a, "end", Long.MAX_VALUE / 2));
        if (mod != null) b.setModInfo(plugin(mod));
        return b.setActivityContent(b.build().toByteString()).build();
    }

    private void buildFiles() throws IOException {
        for (String kind : new String[] {"game", "tool", "mod"}) {
            for (Rec r : all(kind)) {
                Rec game = kind.equals("mod") ? find("game", r.i("game")) : r;
                Map<String, String> entries = new LinkedHashMap<>();
                String info = "id=" + r.id + "\nname=" + r.s("name") + "\npackage=" + game.s("package")
                        + "\nversion=" + r.s("version") + "\nauthor=" + r.s("author") + "\n";
                if (kind.equals("mod")) {
                    r.file = new File(dir, "mod_" + r.i("uid") + "_" + r.s("version") + ".zip");
                    entries.put("plugin.properties", info + "uid=" + r.i("uid") + "\n");
                    entries.put("main.js", "// " + r.s("name") + " " + r.s("version") + "\n");
                    zip(r.file, entries);
                } else {
                    r.file = new File(dir, r.s("package") + "_" + r.s("version") + ".apk");
                    apk(r, info);
                }
                r.f.put("md5", md5(r.file));
                page("page_" + kind + "_" + r.name + ".html", r.s("name") + " " + r.s("version"), r.s("description"));
            }
        }
        Rec client = new Rec("client", "app");
        client.f.put("package", settings.get("client.package"));
        client.f.put("version", settings.get("client.version"));
        client.f.put("name", settings.get("client.name"));
        client.file = new File(dir, client.s("package") + "_" + client.s("version") + ".apk");
        zip(client.file, Map.of("AndroidManifest.xml", "<manifest package=\"" + client.s("package") + "\"/>\n"));
        client.f.put("md5", md5(client.file));
        recs.put("client", new ArrayList<>(List.of(client)));
        for (Rec a : all("activity")) page("page_activity_" + a.name + ".html", a.s("title"), a.s("text"));
        for (String kind : new String[] {"game", "mod", "tool", "banner", "activity", "splash", "promo"}) {
            for (Rec r : all(kind)) {
                boolean wide = r.kind.equals("banner") || r.kind.equals("activity");
                int w = wide ? 320 : r.kind.equals("splash") ? 180 : 64, h = wide ? 120 : r.kind.equals("splash") ? 320 : 64;
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D gr = img.createGraphics();
                gr.setColor(Color.getHSBColor((r.kind + r.name).hashCode() % 360 / 360f, 0.6f, 0.8f));
                gr.fillRect(0, 0, w, h);
                gr.dispose();
                ImageIO.write(img, "png", new File(dir, "icon_" + r.kind + "_" + r.name + ".png"));
            }
        }
    }

    private void page(String name, String title, String text) throws IOException {
        Files.writeString(new File(dir, name).toPath(), "<html><head><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>\n");
    }

    /**
     * A real apk of the game or tool, as aapt (Debian's) builds one: its manifest with package and
     * version, labelled by the string "name", and its info in assets/app.properties.
     */
    private void apk(Rec r, String info) throws IOException {
        File src = Files.createTempDirectory(dir.toPath(), "apk").toFile();
        new File(src, "res/values").mkdirs();
        new File(src, "assets").mkdirs();
        Files.writeString(new File(src, "AndroidManifest.xml").toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + r.s("package") + "\" android:versionCode=\"" + r.i("versionCode") + "\" android:versionName=\""
                + r.s("version") + "\"><application android:label=\"@string/name\"/></manifest>");
        Files.writeString(new File(src, "res/values/strings.xml").toPath(), "<resources><string name=\"name\">"
                + r.s("name") + "</string></resources>");
        Files.writeString(new File(src, "assets/app.properties").toPath(), info);
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", src + "/AndroidManifest.xml", "-S", src + "/res",
                "-A", src + "/assets", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", r.file.getPath())
                .redirectErrorStream(true).start();
        String out = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (aapt.waitFor() != 0) throw new IOException("aapt: " + out);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static void zip(File out, Map<String, String> entries) throws IOException {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out))) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
    }

    static String md5(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            byte[] d = MessageDigest.getInstance("MD5").digest(in.readAllBytes());
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    void delete() {
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            dir.delete();
        }
    }

    /** Dotted versions compared number by number ("1.10" after "1.9"); non-digits count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String s) {
        String d = s.replaceAll("\\D", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }
}
