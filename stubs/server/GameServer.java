/*
 * Stand-in for the app's game catalogue server (CloudApi's http://www.gamehub.example:80/api),
 * which can't be had. It listens on loopback and answers every path the app calls with the JSON
 * shapes the app's parsers read, computed from seed.json in the data folder (System property
 * stub.dir, default stubs/server) and from what was sent. It also serves the images, APK files and
 * activity pages its data names; every URL it hands out points at itself.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class GameServer {

    private static final int APK_LENGTH = 32 * 1024;

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final Path mDir;
    private final JSONObject mSeed;
    private final String mBase;

    private final List<Map<String, String>> mFeedback = new ArrayList<>();
    private final List<Map<String, String>> mErrorReports = new ArrayList<>();
    private final List<Map<String, String>> mAppLists = new ArrayList<>();
    private final List<Map<String, String>> mRecords = new ArrayList<>();
    private final Map<Integer, List<Map<String, String>>> mComments = new HashMap<>();

    /** Starts the server on 127.0.0.1:port; port 0 picks a free one. */
    public static GameServer start(int port) throws IOException {
        return new GameServer(port);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).getPort());
    }

    private GameServer(int port) throws IOException {
        mDir = Paths.get(System.getProperty("stub.dir", "stubs/server"));
        try {
            mSeed = new JSONObject(new String(Files.readAllBytes(mDir.resolve("seed.json")), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad seed.json", e);
        }
        long now = System.currentTimeMillis();
        for (JSONObject c : list("comments")) {
            addComment(c.optInt("game_id"), c.optString("nickname"), c.optString("device"), c.optString("comment"),
                    now - c.optLong("minutes_ago") * 60000);
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "GameServer");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
        mBase = "http://127.0.0.1:" + getPort();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The data the replies are computed from: a test may change it, and puts it back after. */
    public JSONObject getSeed() {
        return mSeed;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Posted feedback forms (contact, feedback, Model, Version, country, sig). */
    public List<Map<String, String>> getFeedback() {
        return copy(mFeedback);
    }

    /** Posted game error reports (contact, game_id, Model, error_info, Version, ...). */
    public List<Map<String, String>> getErrorReports() {
        return copy(mErrorReports);
    }

    /** Posted app lists (apps as the JSON text sent, uuid, device, ...). */
    public List<Map<String, String>> getAppLists() {
        return copy(mAppLists);
    }

    /** Record calls (page views, download states, tracing, selections): the query plus "path". */
    public List<Map<String, String>> getRecords() {
        return copy(mRecords);
    }

    /** The comments kept for a game, newest first (nickname, device, comment, time in ms). */
    public List<Map<String, String>> getComments(int gameId) {
        synchronized (mComments) {
            List<Map<String, String>> list = new ArrayList<>(mComments.getOrDefault(gameId, new ArrayList<>()));
            list.sort(Comparator.comparing((Map<String, String> c) -> Long.parseLong(c.get("time"))).reversed());
            return list;
        }
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private static void keep(List<Map<String, String>> list, Map<String, String> form) {
        synchronized (list) {
            list.add(form);
        }
    }

    private void addComment(int gameId, String nickname, String device, String comment, long time) {
        Map<String, String> c = new LinkedHashMap<>();
        c.put("nickname", nickname);
        c.put("device", device);
        c.put("comment", comment);
        c.put("time", Long.toString(time));
        synchronized (mComments) {
            mComments.computeIfAbsent(gameId, k -> new ArrayList<>()).add(c);
        }
    }

    // ---- HTTP plumbing ----

    private static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        boolean noCache;
        String range;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r = new Reply();
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if (!"GET".equals(ex.getRequestMethod()) && !"DELETE".equals(ex.getRequestMethod())) {
                q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (path.startsWith("/api/")) {
                api(path.substring(4), q, r);
            } else if (path.startsWith("/images/")) {
                image(path.substring(8), r);
            } else if (path.startsWith("/apk/")) {
                apk(path.substring(5), ex.getRequestHeaders().getFirst("Range"), r);
            } else if (path.startsWith("/activity/")) {
                html(path.substring(10), r);
            } else {
                error(r, 404, "not found");
            }
        } catch (Exception e) {
            error(r, 500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.noCache) {
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
        }
        if (r.range != null) {
            ex.getResponseHeaders().set("Content-Range", r.range);
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(r.status, head ? -1 : r.body.length == 0 ? -1 : r.body.length);
        if (!head) {
            // APKs come in 4 KB slices 0.25 s apart, as over a slow line, so a download can be seen (and paused) midway.
            int slice = r.type.endsWith("archive") ? 4096 : r.body.length;
            for (int off = 0; off < r.body.length; off += slice) {
                if (off > 0) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                ex.getResponseBody().write(r.body, off, Math.min(slice, r.body.length - off));
                ex.getResponseBody().flush();
            }
        }
        ex.close();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** A JSON object from key, value pairs, in that order. */
    private static JSONObject obj(Object... kv) {
        return with(new JSONObject(), kv);
    }

    /** Adds key, value pairs to o. */
    private static JSONObject with(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static void json(Reply r, Object json) {
        r.body = json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void error(Reply r, int status, String msg) {
        r.status = status;
        r.type = "application/json; charset=utf-8";
        json(r, obj("msg", msg));
    }

    private static int num(Map<String, String> q, String key, int def) {
        try {
            return Integer.parseInt(q.get(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ---- files ----

    private void image(String name, Reply r) throws IOException {
        Path file = mDir.resolve("images").resolve(name);
        if (name.contains("/") || name.contains("..") || !Files.isRegularFile(file)) {
            error(r, 404, "no such image");
            return;
        }
        r.type = "image/png";
        r.body = Files.readAllBytes(file);
    }

    private void apk(String name, String range, Reply r) {
        List<String> known = new ArrayList<>();
        known.add(mSeed.optJSONObject("version").optString("apk"));
        for (JSONObject g : list("games")) {
            known.add(apkName(g));
        }
        for (JSONObject a : list("apps")) {
            known.add(apkName(a));
        }
        if (!known.contains(name)) {
            error(r, 404, "no such file");
            return;
        }
        byte[] all = new byte[APK_LENGTH];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) (i < 2 ? "PK".charAt(i) : i * 31 + name.hashCode());
        }
        r.type = "application/vnd.android.package-archive";
        r.body = all;
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", 2);
            int start = Integer.parseInt(se[0].trim());
            int end = se[1].trim().isEmpty() ? all.length - 1 : Math.min(Integer.parseInt(se[1].trim()), all.length - 1);
            if (start >= all.length || start > end) {
                error(r, 416, "bad range");
                r.range = "bytes */" + all.length;
                return;
            }
            r.status = 206;
            r.range = "bytes " + start + "-" + end + "/" + all.length;
            r.body = Arrays.copyOfRange(all, start, end + 1);
        }
    }

    private void html(String name, Reply r) {
        JSONObject p = mSeed.optJSONObject("pages").optJSONObject(name);
        if (p == null) {
            error(r, 404, "no such page");
            return;
        }
        r.type = "text/html; charset=utf-8";
        r.body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + p.optString("title")
                + "</title></head><body><h1>" + p.optString("title") + "</h1><p>" + p.optString("text")
                + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    // ---- seed data ----

    private List<JSONObject> list(String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray arr = mSeed.optJSONArray(key);
        for (int i = 0; i < arr.length(); i++) {
            out.add(arr.optJSONObject(i));
        }
        return out;
    }

    private JSONObject find(String key, int id) {
        for (JSONObject o : list(key)) {
            if (o.optInt("id") == id) {
                return o;
            }
        }
        return null;
    }

    private String url(String path) {
        return mBase + path;
    }

    private String img(String name) {
        return url("/images/" + name);
    }

    /** A file name of its own for each game or app, e.g. blockpop-101.apk. */
    private static String apkName(JSONObject g) {
        String pkg = g.optString("package");
        return pkg.substring(pkg.lastIndexOf('.') + 1) + "-" + g.optInt("id") + ".apk";
    }

    private static LocalDate daysAgo(JSONObject o) {
        return LocalDate.now().minusDays(o.optInt("days_ago"));
    }

    /** The put date as yyyyMMdd, counted back from today. */
    private static int idate(JSONObject g) {
        return Integer.parseInt(daysAgo(g).format(DateTimeFormatter.BASIC_ISO_DATE));
    }

    /** Games matching the filter, newest put date first. */
    private List<JSONObject> games(Predicate<JSONObject> filter) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject g : list("games")) {
            if (filter.test(g)) {
                out.add(g);
            }
        }
        out.sort(Comparator.comparingInt(GameServer::idate).reversed().thenComparingInt(g -> g.optInt("id")));
        return out;
    }

    private static boolean hasTag(JSONObject g, int tagId) {
        JSONArray tags = g.optJSONArray("tags");
        for (int i = 0; i < tags.length(); i++) {
            if (tags.optInt(i) == tagId) {
                return true;
            }
        }
        return false;
    }

    /** The full game (GameInfo), with its put date or without it. */
    private JSONObject gameInfo(JSONObject g, boolean withDate) {
        JSONObject cat = find("categories", g.optInt("category"));
        JSONObject ev = mSeed.optJSONObject("evaluator");
        JSONArray shots = new JSONArray();
        JSONArray names = g.optJSONArray("shots");
        for (int i = 0; i < names.length(); i++) {
            shots.put(obj("small", img(names.optString(i)), "big", img(names.optString(i))));
        }
        JSONArray tags = new JSONArray();
        JSONArray ids = g.optJSONArray("tags");
        for (int i = 0; i < ids.length(); i++) {
            tags.put(obj("id", ids.optInt(i), "name", find("tags", ids.optInt(i)).optString("name")));
        }
        String download = url("/apk/" + apkName(g));
        JSONObject o = obj("id", g.optInt("id"), "name", g.optString("name"), "icon", img(g.optString("icon")),
                "download_url", download, "package_id", g.optString("package"), "version_no", g.optString("version"),
                "size", g.optString("size"));
        if (withDate) {
            with(o, "idate", idate(g));
        }
        return with(o, "screenshot_hr", true, "description", g.optString("intro"),
                "category", obj("id", cat.optInt("id"), "name", cat.optString("name")),
                "evaluators", new JSONArray().put(obj("username", ev.optString("username"),
                        "icon", img(ev.optString("icon")), "description", g.optString("review"))),
                "screenshots", shots, "tags", tags,
                "share_content", "我在7游戏发现了《" + g.optString("name") + "》，下载地址：" + download);
    }

    private List<JSONObject> full(List<JSONObject> games, boolean withDate) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject g : games) {
            out.add(gameInfo(g, withDate));
        }
        return out;
    }

    /** id, name and icon of a game, tag, topic or app. */
    private JSONObject iconItem(JSONObject o) {
        return obj("id", o.optInt("id"), "name", o.optString("name"), "icon", img(o.optString("icon")));
    }

    /** One page (start, count) of the items, with total_count. */
    private static JSONObject page(List<JSONObject> all, Map<String, String> q) {
        int start = Math.max(0, num(q, "start", 0));
        int end = (int) Math.min(all.size(), (long) start + Math.max(0, num(q, "count", all.size())));
        JSONArray items = new JSONArray();
        for (int i = start; i < end; i++) {
            items.put(all.get(i));
        }
        return obj("total_count", all.size(), "items", items);
    }

    private static JSONArray array(List<JSONObject> items) {
        JSONArray out = new JSONArray();
        items.forEach(out::put);
        return out;
    }

    // ---- the API (paths without /api) ----

    private void api(String path, Map<String, String> q, Reply r) {
        List<JSONObject> items = new ArrayList<>();
        switch (path) {
        case "/game/version": {
            JSONObject v = mSeed.optJSONObject("version");
            json(r, new JSONArray().put(obj("version", v.optString("version"), "url", url("/apk/" + v.optString("apk")),
                    "version_info", v.optString("info"), "force", v.optBoolean("force"))));
            break;
        }
        case "/game/notices":
            for (JSONObject n : list("notices")) {
                if (items.size() < num(q, "count", Integer.MAX_VALUE)) {
                    items.add(obj("content", n.optString("content"), "link", url("/activity/" + n.optString("page"))));
                }
            }
            json(r, array(items));
            break;
        case "/notice/push/msg": {
            JSONObject p = mSeed.optJSONObject("push");
            long date = daysAgo(p).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            json(r, new JSONArray().put(obj("id", p.optInt("id"), "push_date", date, "title", p.optString("title"),
                    "message", p.optString("message"), "icon", img(p.optString("icon")))));
            break;
        }
        case "/game/simage": {
            JSONObject l = mSeed.optJSONObject("loading");
            json(r, obj("create_time", daysAgo(l) + " 00:00:00", "url", img(l.optString("image"))));
            break;
        }
        case "/games": {
            int day = num(q, "show_date", idate(obj("days_ago", 0)));
            for (JSONObject g : games(g -> idate(g) == day)) {
                items.add(obj("id", g.optInt("id"), "name", g.optString("name"),
                        "pic", obj("big", img("home.png") + "?id=" + g.optInt("id"), "small", img(g.optString("icon")))));
            }
            json(r, obj("items", array(items)));
            break;
        }
        case "/game/home/adv":
            for (JSONObject a : list("ads")) {
                if (a.optInt("home_page") == num(q, "home_page", 0)) {
                    JSONObject o = obj("id", a.optInt("id"), "name", a.optString("name"), "type", a.optString("type"),
                            "adv_icon", img(a.optString("image")) + "?id=" + a.optInt("id"));
                    items.add(a.has("page") ? with(o, "url", url("/activity/" + a.optString("page"))) : o);
                }
            }
            json(r, array(items));
            break;
        case "/game": {
            JSONObject g = find("games", num(q, "game_id", -1));
            if (g == null) {
                error(r, 404, "no such game");
            } else {
                json(r, gameInfo(g, true));
            }
            break;
        }
        case "/game/history": {
            int start = num(q, "start_int_date", 0);
            int end = num(q, "end_int_date", Integer.MAX_VALUE);
            json(r, obj("has_more", !games(g -> idate(g) < start).isEmpty(),
                    "items", array(full(games(g -> idate(g) >= start && idate(g) <= end), true))));
            break;
        }
        case "/game/category":
            for (JSONObject c : list("categories")) {
                items.add(obj("id", c.optInt("id"), "name", c.optString("name")));
            }
            json(r, array(items));
            break;
        case "/game/categorys": {
            int id = num(q, "category_id", 0);
            for (JSONObject g : games(g -> g.optInt("category") == id)) {
                items.add(iconItem(g));
            }
            json(r, with(page(items, q), "category_id", id));
            break;
        }
        case "/game/tags":
            for (JSONObject t : list("tags")) {
                items.add(iconItem(t));
            }
            json(r, page(items, q));
            break;
        case "/game/tag": {
            int id = num(q, "tag_id", 0);
            json(r, page(full(games(g -> hasTag(g, id)), true), q));
            break;
        }
        case "/game/topics":
            for (JSONObject t : list("topics")) {
                items.add(with(iconItem(t), "desc", t.optString("desc")));
            }
            json(r, page(items, q));
            break;
        case "/game/topicapps": {
            JSONObject t = find("topics", num(q, "topic_id", -1));
            if (t == null) {
                error(r, 404, "no such topic");
                break;
            }
            JSONArray ids = t.optJSONArray("games");
            for (int i = 0; i < ids.length(); i++) {
                items.add(gameInfo(find("games", ids.optInt(i)), true));
            }
            json(r, with(page(items, q), "topic_info", obj("topic_name", t.optString("name"), "topic_desc", t.optString("desc"))));
            break;
        }
        case "/game/search": {
            // Name matches, those starting with the text first; a full search with none suggests all games.
            String name = q.getOrDefault("name", "").toLowerCase(Locale.ROOT);
            List<JSONObject> found = games(g -> g.optString("name").toLowerCase(Locale.ROOT).contains(name));
            found.sort(Comparator.comparing((JSONObject g) -> !g.optString("name").toLowerCase(Locale.ROOT).startsWith(name)));
            boolean recommend = found.isEmpty() && !"true".equals(q.get("autocomplete"));
            json(r, with(page(full(recommend ? games(g -> true) : found, true), q), "type", recommend ? "recommend" : ""));
            break;
        }
        case "/game/recommend":
            for (JSONObject a : list("apps")) {
                items.add(with(iconItem(a), "download_url", url("/apk/" + apkName(a)), "package_id", a.optString("package"),
                        "description", a.optString("description")));
            }
            json(r, page(items, q));
            break;
        case "/game/comments": {
            int id = num(q, "game_id", 0);
            for (Map<String, String> c : getComments(id)) {
                items.add(obj("nickname", c.get("nickname"), "comment", c.get("comment"), "device", c.get("device"),
                        "time", Long.parseLong(c.get("time"))));
            }
            json(r, obj("game_id", id, "context", page(items, q)));
            break;
        }
        case "/game/comment": {
            String comment = q.getOrDefault("comment", "").trim();
            if (comment.isEmpty() || find("games", num(q, "game_id", -1)) == null) {
                error(r, 400, "comment and a known game_id are required");
                break;
            }
            addComment(num(q, "game_id", -1), q.getOrDefault("nickname", ""), q.getOrDefault("device", ""), comment,
                    System.currentTimeMillis());
            json(r, obj());
            break;
        }
        case "/game/feedback":
            if (q.getOrDefault("contact", "").isEmpty() || q.getOrDefault("feedback", "").isEmpty()) {
                error(r, 400, "contact and feedback are required");
                break;
            }
            keep(mFeedback, q);
            json(r, obj());
            break;
        case "/game/error":
            keep(mErrorReports, q);
            json(r, obj());
            break;
        case "/game/sync":
            keep(mAppLists, q);
            json(r, obj());
            break;
        case "/record/game/event":
        case "/record/trac":
            q.put("path", path);
            keep(mRecords, q);
            r.noCache = true;
            json(r, obj());
            break;
        default:
            error(r, 404, "unknown api " + path);
        }
    }
}
