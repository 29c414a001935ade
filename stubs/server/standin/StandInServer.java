// Stand-in for the theme store server and the wallpaper web API (see the class comment and README).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for the theme store server (contentProvider.php, get_tags.php, upload.php, the
 * android_json lists, theme files, previews and the default font) and for the wallpaper API
 * (/1/wallpapers pages and /1/wallpapers/random, with their images), none of which can be reached
 * here. It is reached as an HTTP proxy (see pointAppAtMe), so requests keep their own hosts and it
 * serves by path alone. Its data come from seed.json and change as requests arrive; every image
 * and theme file it serves is drawn or packed by itself. contentProvider.php requests are
 * decrypted with this server's own RSA key pair, whose public half the app reads from the
 * system property ets.server.publicKey.
 */
public final class StandInServer {
    static final String SEED = "stubs/server/standin/seed.json";
    static final String THEMES_BASE = "http://themes.example/projects/hwtf/themes/";
    static final String WALLPAPER_BASE = "http://api.desktoppr.example/";
    static final String[] EMUI = {null, "EMUI 3", "EMUI 4", "EMUI 5", "EMUI 8"}; // by setting code
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final int PER_PAGE = 10;

    static final class Theme {
        int id, countPreviews, color;
        String title, author, designer, version, emuiVersion, uploadDate, hwtName;
        List<String> tags = new ArrayList<String>();
        long downloads, likes;
        byte[] hwt;                                                  // the packed theme file
        Map<String, byte[]> files = new HashMap<String, byte[]>();   // uploaded files, by name
    }

    static final class Wallpaper {
        long id, width, height, likes;
        String uploader;
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final KeyPair keys;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> imageCache = new ConcurrentHashMap<String, byte[]>();

    // Everything below is guarded by "lock".
    private final Object lock = new Object();
    private final List<Theme> themes = new ArrayList<Theme>();
    private final Map<String, LinkedHashSet<Integer>> follows = new LinkedHashMap<String, LinkedHashSet<Integer>>();
    private final Map<String, String[]> issued = new HashMap<String, String[]>();   // uniqid -> title, author, version
    private final Map<String, Map<String, byte[]>> uploads = new HashMap<String, Map<String, byte[]>>();
    private final List<String> versions = new ArrayList<String>();
    private final List<String> tagNames = new ArrayList<String>();
    private final List<Wallpaper> wallpapers = new ArrayList<Wallpaper>();
    private byte[] font;

    private StandInServer(int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        keys = gen.generateKeyPair();
        loadSeed();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        final AtomicInteger n = new AtomicInteger();
        pool = Executors.newFixedThreadPool(6, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(pool);
        server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start: " + e, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Base64 (no line breaks) of the X.509 encoding of this server's RSA public key. */
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** Aims the JVM's plain-HTTP traffic at this server as a proxy and hands the app its key. */
    public void pointAppAtMe() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        System.setProperty("ets.server.publicKey", getPublicKey());
    }

    /** Stops serving; clears the properties pointAppAtMe set if they still name this server. */
    public void stop() {
        if (String.valueOf(getPort()).equals(System.getProperty("http.proxyPort"))
                && "127.0.0.1".equals(System.getProperty("http.proxyHost"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            if (getPublicKey().equals(System.getProperty("ets.server.publicKey")))
                System.clearProperty("ets.server.publicKey");
        }
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("port=" + s.getPort());
        System.out.println("publicKey=" + s.getPublicKey());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- seed data

    @SuppressWarnings("unchecked")
    private void loadSeed() throws Exception {
        String text;
        File f = new File(SEED);
        if (f.isFile()) {
            text = new String(Files.readAllBytes(f.toPath()), UTF8);
        } else {
            InputStream in = StandInServer.class.getResourceAsStream("seed.json");
            if (in == null) throw new IOException("no " + SEED + " under " + new File("").getAbsolutePath());
            text = new String(readAll(in), UTF8);
        }
        Map<String, Object> seed = (Map<String, Object>) Json.parse(text);
        for (Object v : (List<Object>) seed.get("versions")) versions.add((String) v);
        for (Object v : (List<Object>) seed.get("tags")) tagNames.add((String) v);
        for (Object o : (List<Object>) seed.get("themes")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Theme t = new Theme();
            t.id = ((Number) m.get("id")).intValue();
            t.title = (String) m.get("title");
            t.author = (String) m.get("author");
            t.designer = (String) m.get("designer");
            t.version = (String) m.get("version");
            t.emuiVersion = (String) m.get("emui_version");
            for (Object tag : (List<Object>) m.get("tags")) t.tags.add((String) tag);
            t.downloads = ((Number) m.get("downloads")).longValue();
            t.likes = ((Number) m.get("likes")).longValue();
            t.countPreviews = ((Number) m.get("count_previews")).intValue();
            t.uploadDate = (String) m.get("upload_date");
            t.color = m.get("color") != null ? Color.decode((String) m.get("color")).getRGB() : colorFor(t.id);
            t.hwtName = t.title + ".hwt";
            t.hwt = packTheme(t.title, t.author, t.designer, t.version, t.color, t.countPreviews);
            themes.add(t);
        }
        Map<String, Object> users = (Map<String, Object>) seed.get("users");
        if (users != null)
            for (Map.Entry<String, Object> e : users.entrySet()) {
                LinkedHashSet<Integer> ids = new LinkedHashSet<Integer>();
                for (Object id : (List<Object>) e.getValue()) ids.add(((Number) id).intValue());
                follows.put(e.getKey().trim().toLowerCase(), ids);
            }
        Map<String, Object> w = (Map<String, Object>) seed.get("wallpapers");
        List<Object> uploaders = (List<Object>) w.get("uploaders");
        List<Object> sizes = (List<Object>) w.get("sizes");
        int count = ((Number) w.get("count")).intValue();
        long first = ((Number) w.get("first_id")).longValue();
        for (int i = 0; i < count; i++) {   // the rule: ids in a row, distinct likes, sizes in turn
            Wallpaper p = new Wallpaper();
            p.id = first + i;
            p.likes = (i * 7L % count) * 13 + 5;
            List<Object> size = (List<Object>) sizes.get(i % sizes.size());
            p.width = ((Number) size.get(0)).longValue();
            p.height = ((Number) size.get(1)).longValue();
            p.uploader = (String) uploaders.get(i % uploaders.size());
            wallpapers.add(p);
        }
        font = packTheme("Default EMUI Font", "EMUI", "EMUI", "1.0", 0xff777777, 1);
    }

    // ---------------------------------------------------------------- routing

    private static final Pattern THEME_FILE = Pattern.compile(".*/themes/(\\d+)/([^/]+)");
    private static final Pattern WALLPAPER_IMAGE = Pattern.compile("/images/(\\d+)(_thumb)?\\.jpg");
    private static final Pattern WALLPAPER_PAGE = Pattern.compile("/wallpapers/(\\d+)");

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Matcher m;
            if (path.endsWith("/contentProvider.php") && method.equals("POST")) {
                String answer = contentProvider(new String(readAll(ex.getRequestBody()), UTF8));
                if (answer == null) send(ex, 400, "text/plain", "bad request".getBytes(UTF8));
                else send(ex, 200, "text/plain; charset=utf-8", answer.getBytes(UTF8));
            } else if (path.endsWith("/upload.php") && method.equals("POST")) {
                upload(ex);
            } else if (path.endsWith("/get_tags.php")) {
                sendJson(ex, tagCounts());
            } else if (path.endsWith("/android_json/versions.json")) {
                List<String> list;
                synchronized (lock) {
                    list = new ArrayList<String>(versions);
                }
                sendJson(ex, Json.obj("versions", list));
            } else if (path.endsWith("/android_json/tags.json")) {
                sendJson(ex, Json.obj("tags", tagList()));
            } else if (path.endsWith("/font/Default EMUI Font.hwt")) {
                send(ex, 200, "application/octet-stream", font);
            } else if ((m = THEME_FILE.matcher(path)).matches()) {
                themeFile(ex, Integer.parseInt(m.group(1)), m.group(2));
            } else if (path.endsWith("/1/wallpapers")) {
                sendJson(ex, wallpaperPage(intParam(query(ex).get("page"), 1)));
            } else if (path.endsWith("/1/wallpapers/random")) {
                Wallpaper w;
                synchronized (lock) {
                    w = wallpapers.get(random.nextInt(wallpapers.size()));
                }
                sendJson(ex, Json.obj("response", wallpaperJson(w)));
            } else if ((m = WALLPAPER_IMAGE.matcher(path)).matches() && wallpaper(Long.parseLong(m.group(1))) != null) {
                Wallpaper w = wallpaper(Long.parseLong(m.group(1)));
                boolean thumb = m.group(2) != null;
                int width = thumb ? 300 : (int) w.width;
                int height = thumb ? (int) (300 * w.height / w.width) : (int) w.height;
                send(ex, 200, "image/jpeg", image(colorFor((int) w.id), width, height));
            } else if ((m = WALLPAPER_PAGE.matcher(path)).matches() && wallpaper(Long.parseLong(m.group(1))) != null) {
                Wallpaper w = wallpaper(Long.parseLong(m.group(1)));
                String html = "<html><body><img src=\"" + WALLPAPER_BASE + "images/" + w.id + ".jpg\"><p>by "
                        + w.uploader + ", " + w.likes + " likes</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(UTF8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(UTF8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- contentProvider.php

    /** Decrypts and answers one request; null when it cannot be read. */
    @SuppressWarnings("unchecked")
    String contentProvider(String body) {
        Map<String, Object> request;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            String json = new String(cipher.doFinal(Base64.getMimeDecoder().decode(body.trim())), UTF8);
            request = (Map<String, Object>) Json.parse(json.replace("%20", " ").replace("%26", "&"));
        } catch (Exception e) {
            return null;
        }
        Map<String, String> p = new HashMap<String, String>();
        if (request.get("params") instanceof Map)
            for (Map.Entry<String, Object> e : ((Map<String, Object>) request.get("params")).entrySet())
                p.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
        String to = String.valueOf(request.get("requestTo"));
        synchronized (lock) {
            if (to.equals("themes")) return themesAnswer(p);
            if (to.equals("download_counter")) {
                Theme t = theme(intParam(p.get("id"), -1));
                if (t == null) return "0";
                t.downloads++;
                return "1";
            }
            if (to.equals("user_info")) return userInfo(p);
            if (to.equals("check_theme_exist")) return checkThemeExist(p);
            if (to.equals("insert_theme")) return insertTheme(p);
            return null;
        }
    }

    private String themesAnswer(Map<String, String> p) {
        String search = str(p.get("search")).trim().toLowerCase();
        List<String> wanted = splitTags(p.get("tags"));
        String emui = str(p.get("emui_version")).trim();
        if (emui.matches("\\d+")) {
            int code = Integer.parseInt(emui);
            emui = code == 0 ? "" : code < EMUI.length ? EMUI[code] : "no such version";
        }
        String order = str(p.get("order_by")).trim();
        final boolean byDownloads = order.equals("1") || order.equalsIgnoreCase("downloads");
        int page = Math.max(0, intParam(p.get("page"), 0));
        int count = intParam(p.get("themes_count"), PER_PAGE);
        if (count <= 0) count = PER_PAGE;

        List<Theme> found = new ArrayList<Theme>();
        for (Theme t : themes) {
            if (!search.isEmpty() && !t.title.toLowerCase().contains(search)
                    && !t.author.toLowerCase().contains(search)) continue;
            if (!emui.isEmpty() && !emui.equalsIgnoreCase(t.emuiVersion)) continue;
            if (!lower(t.tags).containsAll(wanted)) continue;
            found.add(t);
        }
        Collections.sort(found, new Comparator<Theme>() {
            public int compare(Theme a, Theme b) {
                if (byDownloads && a.downloads != b.downloads) return a.downloads > b.downloads ? -1 : 1;
                return b.id - a.id;
            }
        });
        int from = Math.min(found.size(), page * count);
        return themesJson(found.subList(from, Math.min(found.size(), from + count)));
    }

    private String userInfo(Map<String, String> p) {
        String email = str(p.get("user_email")).trim().toLowerCase();
        if (email.isEmpty()) return "-1";
        if (p.containsKey("user_register")) {
            if (follows.containsKey(email)) return "0";
            follows.put(email, new LinkedHashSet<Integer>());
            return "1";
        }
        if (!p.containsKey("user_follows")) return "-1";
        LinkedHashSet<Integer> mine = follows.get(email);
        if (p.containsKey("get_follows")) {
            List<Theme> list = new ArrayList<Theme>();
            if (mine != null)
                for (Integer id : mine) if (theme(id) != null) list.add(theme(id));
            return themesJson(list);
        }
        int id = intParam(p.get("theme_id"), -1);
        if (p.containsKey("set_follow")) {
            if (theme(id) == null) return "-1";
            if (mine == null) follows.put(email, mine = new LinkedHashSet<Integer>());
            return mine.add(id) ? "1" : "0";
        }
        if (p.containsKey("unset_follow")) {
            if (mine != null) mine.remove(id);
            return "1";
        }
        return "-1";
    }

    private String checkThemeExist(Map<String, String> p) {
        String title = str(p.get("title")).trim(), author = str(p.get("author")).trim();
        String version = str(p.get("version")).trim();
        for (Theme t : themes)
            if (t.title.equalsIgnoreCase(title) && t.version.equals(version)
                    && (author.isEmpty() || t.author.equalsIgnoreCase(author)))   // the app sends no author
                return "0";
        String id;
        do {
            id = String.format("%013x", random.nextLong() & 0xfffffffffffffL);
        } while (issued.containsKey(id));
        issued.put(id, new String[]{title, author, version});
        return id;
    }

    private String insertTheme(Map<String, String> p) {
        String uniqid = str(p.get("uniqid")).trim();
        String[] asked = issued.get(uniqid);
        Map<String, byte[]> files = uploads.get(uniqid);
        if (asked == null || files == null) return "0";
        Theme t = new Theme();
        t.title = str(p.get("title")).trim().isEmpty() ? asked[0] : str(p.get("title")).trim();
        for (String name : files.keySet())
            if (name.equalsIgnoreCase(t.title + ".hwt") || (t.hwtName == null && name.toLowerCase().endsWith(".hwt")))
                t.hwtName = name;
        if (t.hwtName == null) return "0";
        t.hwt = files.get(t.hwtName);
        Map<String, String> d = description(files.containsKey("description.xml")
                ? files.get("description.xml") : zipEntry(t.hwt, "description.xml"));
        t.id = 1;
        for (Theme o : themes) t.id = Math.max(t.id, o.id + 1);
        t.author = d.containsKey("author") ? d.get("author") : asked[1];
        t.designer = d.containsKey("designer") ? d.get("designer") : t.author;
        t.version = d.containsKey("version") ? d.get("version") : asked[2];
        String emui = str(p.get("version")).trim();
        t.emuiVersion = emui.matches("[1-4]") ? EMUI[Integer.parseInt(emui)] : emui;
        t.tags = splitTags(p.get("tags"));
        t.countPreviews = intParam(p.get("count_previews"), 0);
        if (t.countPreviews <= 0)
            while (files.containsKey("preview_compressed_" + t.countPreviews + ".jpg")) t.countPreviews++;
        t.uploadDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        t.color = colorFor(t.id);
        t.files = files;
        themes.add(t);
        issued.remove(uniqid);
        uploads.remove(uniqid);
        return "1";
    }

    private String themesJson(List<Theme> list) {
        List<Object> out = new ArrayList<Object>();
        for (Theme t : list) {
            long followers = 0;
            for (Set<Integer> s : follows.values()) if (s.contains(t.id)) followers++;
            out.add(Json.obj("id", t.id, "title", t.title, "version", t.version, "upload_date", t.uploadDate,
                    "preview_link", THEMES_BASE + t.id + "/", "download_link", THEMES_BASE + t.id + "/" + t.hwtName,
                    "emui_version", t.emuiVersion, "author", t.author, "designer", t.designer,
                    "downloads", String.valueOf(t.downloads), "likes", String.valueOf(t.likes + followers),
                    "count_previews", t.countPreviews, "size", (long) t.hwt.length));
        }
        return Json.write(Json.obj("themes", out));
    }

    // ---------------------------------------------------------------- other store endpoints

    private Map<String, Object> tagCounts() {
        final Map<String, Integer> counts = new TreeMap<String, Integer>();
        synchronized (lock) {
            for (Theme t : themes)
                for (String tag : new LinkedHashSet<String>(lower(t.tags)))
                    counts.put(tag, counts.containsKey(tag) ? counts.get(tag) + 1 : 1);
        }
        List<String> names = new ArrayList<String>(counts.keySet());
        Collections.sort(names, new Comparator<String>() {   // most used first, then by name
            public int compare(String a, String b) {
                return counts.get(a).equals(counts.get(b)) ? a.compareTo(b) : counts.get(b) - counts.get(a);
            }
        });
        List<Object> out = new ArrayList<Object>();
        for (String n : names) out.add(Json.obj(n, counts.get(n)));
        return Json.obj("tags", out);
    }

    /** The seed's tag names, then any other tag a theme carries. */
    private List<String> tagList() {
        synchronized (lock) {
            LinkedHashSet<String> all = new LinkedHashSet<String>(tagNames);
            for (Theme t : themes) all.addAll(lower(t.tags));
            return new ArrayList<String>(all);
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        String themeId = str(query(ex).get("themeid")).trim();
        String type = str(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        byte[] body = readAll(ex.getRequestBody());
        synchronized (lock) {
            if (!issued.containsKey(themeId)) {
                send(ex, 404, "text/plain", "unknown themeid".getBytes(UTF8));
                return;
            }
        }
        Map<String, byte[]> parts = b.find() ? fileParts(body, b.group(1)) : new HashMap<String, byte[]>();
        if (parts.isEmpty()) {
            send(ex, 400, "text/plain", "no file".getBytes(UTF8));
            return;
        }
        synchronized (lock) {
            if (!uploads.containsKey(themeId)) uploads.put(themeId, new HashMap<String, byte[]>());
            uploads.get(themeId).putAll(parts);
        }
        send(ex, 200, "text/plain", "ok".getBytes(UTF8));
    }

    /** The parts named "file" of a multipart/form-data body, by their file names. */
    static Map<String, byte[]> fileParts(byte[] body, String boundary) {
        Map<String, byte[]> out = new HashMap<String, byte[]>();
        byte[] delim = ("--" + boundary).getBytes(UTF8);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int headStart = at + delim.length + 2;                      // past the boundary's CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), headStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(UTF8), headStart);
            if (headEnd < 0 || next < 0 || headEnd > next) break;
            String head = new String(body, headStart, headEnd - headStart, UTF8);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find() && name.group(1).equals("file") && file.find()) {
                String fn = file.group(1).replace('\\', '/');
                fn = fn.substring(fn.lastIndexOf('/') + 1);
                if (!fn.isEmpty() && !fn.equals("..") && !fn.equals("."))
                    out.put(fn, java.util.Arrays.copyOfRange(body, headEnd + 4, next));
            }
            at = next + 2;
        }
        return out;
    }

    private void themeFile(HttpExchange ex, int id, String name) throws IOException {
        Theme t;
        byte[] stored;
        synchronized (lock) {
            t = theme(id);
            stored = t == null ? null : name.equals(t.hwtName) ? t.hwt : t.files.get(name);
        }
        if (t == null) {
            send(ex, 404, "text/plain", "not found".getBytes(UTF8));
            return;
        }
        if (stored != null) {
            send(ex, 200, name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", stored);
            return;
        }
        Matcher m = Pattern.compile("(tumbnail|preview|preview_compressed)_(\\d+)\\.jpg").matcher(name);
        if (m.matches() && Integer.parseInt(m.group(2)) < (m.group(1).equals("tumbnail") ? 1 : t.countPreviews)) {
            String kind = m.group(1);
            int w = kind.equals("preview") ? 540 : kind.equals("tumbnail") ? 180 : 256;
            send(ex, 200, "image/jpeg", image(t.color, w, w * 16 / 9));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(UTF8));
        }
    }

    // ---------------------------------------------------------------- wallpapers

    private Map<String, Object> wallpaperPage(int page) {
        synchronized (lock) {
            List<Wallpaper> popular = new ArrayList<Wallpaper>(wallpapers);
            Collections.sort(popular, new Comparator<Wallpaper>() {
                public int compare(Wallpaper a, Wallpaper b) {
                    return a.likes != b.likes ? Long.compare(b.likes, a.likes) : Long.compare(a.id, b.id);
                }
            });
            int pages = (popular.size() + PER_PAGE - 1) / PER_PAGE;
            List<Object> out = new ArrayList<Object>();
            for (int i = (page - 1) * PER_PAGE; i >= 0 && i < popular.size() && i < page * PER_PAGE; i++)
                out.add(wallpaperJson(popular.get(i)));
            return Json.obj("response", out, "count", popular.size(), "pagination", Json.obj(
                    "current", page, "previous", page > 1 ? (Object) (page - 1) : null,
                    "next", page < pages ? (Object) (page + 1) : null, "per_page", PER_PAGE, "pages", pages));
        }
    }

    private Map<String, Object> wallpaperJson(Wallpaper w) {
        return Json.obj("id", w.id, "height", w.height, "width", w.width, "likes_count", w.likes,
                "image", Json.obj("url", WALLPAPER_BASE + "images/" + w.id + ".jpg",
                        "thumb", Json.obj("url", WALLPAPER_BASE + "images/" + w.id + "_thumb.jpg")),
                "url", WALLPAPER_BASE + "wallpapers/" + w.id, "uploader", w.uploader);
    }

    private Wallpaper wallpaper(long id) {
        synchronized (lock) {
            for (Wallpaper w : wallpapers) if (w.id == id) return w;
            return null;
        }
    }

    // ---------------------------------------------------------------- pictures and theme files

    /** A colour of its own for each id. */
    static int colorFor(int id) {
        return Color.HSBtoRGB((id * 0.618034f) % 1f, 0.6f, 0.8f);
    }

    /** A solid JPEG, made once per colour and size. */
    byte[] image(int rgb, int width, int height) {
        String key = rgb + "/" + width + "x" + height;
        byte[] jpg = imageCache.get(key);
        if (jpg != null) return jpg;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        imageCache.put(key, out.toByteArray());
        return out.toByteArray();
    }

    /** A small valid theme file: description.xml and preview/preview_N.jpg. */
    byte[] packTheme(String title, String author, String designer, String version, int color, int previews)
            throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<HwTheme>\n"
                + "  <title>" + xml(title) + "</title>\n  <title-cn>" + xml(title) + "</title-cn>\n"
                + "  <author>" + xml(author) + "</author>\n  <designer>" + xml(designer) + "</designer>\n"
                + "  <screen>FHD</screen>\n  <version>" + xml(version) + "</version>\n"
                + "  <briefinfo>" + xml(title) + " by " + xml(author) + "</briefinfo>\n</HwTheme>\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("description.xml"));
        zip.write(xml.getBytes(UTF8));
        zip.closeEntry();
        for (int i = 0; i < previews; i++) {
            zip.putNextEntry(new ZipEntry("preview/preview_" + i + ".jpg"));
            zip.write(image(color, 540, 960));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    /** The text of each element under HwTheme, by lower-case element name; empty when unreadable. */
    static Map<String, String> description(byte[] xml) {
        Map<String, String> out = new HashMap<String, String>();
        if (xml == null) return out;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && !n.getTextContent().trim().isEmpty())
                    out.put(((Element) n).getTagName().toLowerCase(), n.getTextContent().trim());
        } catch (Exception ignored) {
            // not a description: the caller falls back to what check_theme_exist was told
        }
        return out;
    }

    static byte[] zipEntry(byte[] zip, String name) {
        try {
            ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
                if (e.getName().equals(name) || e.getName().endsWith("/" + name)) return readAll(in);
        } catch (IOException ignored) {
            // not a zip
        }
        return null;
    }

    // ---------------------------------------------------------------- small helpers

    private Theme theme(int id) {
        for (Theme t : themes) if (t.id == id) return t;
        return null;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private static int intParam(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    private static List<String> lower(List<String> in) {
        List<String> out = new ArrayList<String>();
        for (String s : in) out.add(s.trim().toLowerCase());
        return out;
    }

    private static List<String> splitTags(String s) {
        List<String> out = new ArrayList<String>();
        for (String t : str(s).split(",")) if (!t.trim().isEmpty()) out.add(t.trim().toLowerCase());
        return out;
    }

    /** The query's parameters, %-decoded ('+' is left as it is). */
    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<String, String>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return out;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), percentDecode(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(UTF8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), UTF8);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, Object json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(json).getBytes(UTF8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
