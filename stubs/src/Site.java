// Stand-in for the campus site's PHP/JSON endpoints (user_api.php, app_comment.php, event_log.php,
// log_api.php, online.php, links_api.php, vault.php, app_admin.php) and its static files on the
// *.example hosts. All state lives in memory, seeded at start from stubs/data/.
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.imageio.ImageIO;

final class Site {
    static final String[] HOSTS = {"app.example", "files.example", "site.example", "timetable.example",
            "online-api.example", "home.example", "downloads.example"};
    static final String SID = "LMSESSID";
    /** Stand-in admin rule: the first account (id 1, the first entry of accounts.json) is the site admin. */
    static final int ADMIN_ID = 1;
    static final List<String> SYNC_KEYS = Arrays.asList("app_default_class", "lanmelia_app_theme", "lanmelia_theme");
    static final long CODE_TTL_MS = 10 * 60_000L, CODE_GAP_MS = 60_000L, ONLINE_WINDOW_S = 120;
    static final long FILE_MAX = 20L << 20, SPACE_MAX = 50L << 20, AVATAR_MAX = 2L << 20;

    static final class User {
        int id; String email, username, nickname, avatar = "", hash, joined;
        final Map<String, String> saved = new LinkedHashMap<>();
    }
    static final class Comment { int id, userId; String content, time; }
    static final class VFile {
        int id, owner, downloads; String name, ext, note, time, type; byte[] data; boolean isPublic, blocked;
    }

    private final SecureRandom rnd = new SecureRandom();
    private final Path www;
    private final List<User> users = new ArrayList<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, long[]> codes = new HashMap<>(); // email -> {code, sentAt}
    private final List<Comment> comments = new ArrayList<>();
    private final List<VFile> vault = new ArrayList<>();
    private final List<Map<String, Object>> events = new ArrayList<>(), visits = new ArrayList<>();
    private final Map<String, long[]> devices = new HashMap<>(); // device id -> {lastSeen ms, user id}
    private final Set<String> todayDevices = new HashSet<>();
    private String today = "";
    private final Map<String, StubServer.Part> avatars = new HashMap<>();
    private final Map<String, String> timetables = new HashMap<>(), fullFiles = new LinkedHashMap<>();
    private final List<Object> fullIndex = new ArrayList<>();
    private final List<Object> links;
    private final byte[] png, zip;

    @SuppressWarnings("unchecked")
    Site(Path data) throws Exception {
        www = data.resolve("www");
        for (Object o : (List<Object>) Json.parse(read(data.resolve("accounts.json")))) {
            Map<String, Object> a = (Map<String, Object>) o;
            addUser((String) a.get("email"), (String) a.get("password"), (String) a.get("nickname"), (String) a.get("username"));
        }
        for (Object o : (List<Object>) Json.parse(read(data.resolve("comments.json")))) {
            Map<String, Object> c = (Map<String, Object>) o;
            addComment(byName((String) c.get("user")).id, (String) c.get("content"),
                    new Date(System.currentTimeMillis() - ((Number) c.get("minutesAgo")).longValue() * 60_000L));
        }
        for (Object o : (List<Object>) Json.parse(read(data.resolve("vault.json")))) {
            Map<String, Object> f = (Map<String, Object>) o;
            addFile(byName((String) f.get("owner")).id, (String) f.get("name"), "text/plain; charset=utf-8",
                    ((String) f.get("text")).getBytes(StandardCharsets.UTF_8), (String) f.get("note"), Boolean.TRUE.equals(f.get("public")));
        }
        try (var dir = Files.list(data.resolve("timetables"))) {
            for (Path p : (Iterable<Path>) dir::iterator) {
                timetables.put(p.getFileName().toString().replace(".json", ""), Json.write(Json.obj(read(p))));
            }
        }
        for (Object o : (List<Object>) Json.obj(read(data.resolve("full.json"))).get("classes")) {
            Map<String, Object> c = (Map<String, Object>) o;
            Map<String, Object> table = (Map<String, Object>) c.get("timetable");
            fullFiles.put((String) c.get("filepath"), Json.write(table));
            fullIndex.add(Json.of("name", table.get("className"), "college", c.get("college"),
                    "grade", c.get("grade"), "filepath", c.get("filepath")));
        }
        links = (List<Object>) Json.parse(read(data.resolve("links.json")));
        png = figure();
        zip = netkit();
    }

    // ---------------------------------------------------------------- routing

    StubServer.Res handle(StubServer.Req r) throws Exception {
        String h = r.host, p = r.path;
        boolean site = h.equals("site.example"), app = h.equals("app.example");
        if (p.equals("/api/user_api.php") && (app || site || h.equals("files.example"))) return userApi(r);
        if (app && p.equals("/api/app_comment.php")) return comments(r);
        if (app && p.equals("/api/event_log.php")) return logJson(r, events, "event");
        if (h.equals("timetable.example") && p.equals("/api/log_api.php")) return logJson(r, visits, "id");
        if (h.equals("online-api.example") && p.equals("/api/online.php")) return online(r);
        if (site && p.equals("/api/links_api.php")) return "links".equals(r.param("action"))
                ? StubServer.Res.json(Json.of("success", true, "data", links)) : fail("未知操作");
        if (h.equals("files.example") && p.equals("/api/vault.php")) return vault(r);
        if (app && p.equals("/api/app_admin.php")) return admin(r);
        if (app && avatars.containsKey(p)) return new StubServer.Res(200, avatars.get(p).type, avatars.get(p).data);
        if ((app || h.equals("timetable.example")) && p.matches("/pages/[^/]+/courses\\.json")) {
            String t = timetables.get(p.split("/")[2]);
            return t == null ? notFound() : new StubServer.Res(200, "application/json; charset=utf-8", utf8(t));
        }
        if (h.equals("timetable.example")) {
            // Any first segment other than pages and api is the full-class folder, whatever its name.
            String[] seg = p.split("/", 3);
            if (seg.length == 3 && !seg[1].equals("pages") && !seg[1].equals("api")) {
                if (seg[2].equals("index.json")) return StubServer.Res.json(Json.of("classes", fullIndex));
                String t = fullFiles.get(seg[2]);
                if (t != null) return new StubServer.Res(200, "application/json; charset=utf-8", utf8(t));
            }
        }
        if ((site || h.equals("home.example")) && p.equals("/img/topology.png")) return new StubServer.Res(200, "image/png", png);
        if (h.equals("downloads.example") && p.endsWith(".apk")) return new StubServer.Res(200, "application/vnd.android.package-archive",
                utf8("LanmeLia update placeholder for " + p + " (not a real APK; the app's signer check refuses it)\n"));
        if (h.equals("downloads.example") && p.equals("/netkit.zip")) return new StubServer.Res(200, "application/zip", zip);
        return staticFile(h, p);
    }

    private StubServer.Res staticFile(String host, String path) throws IOException {
        if (!Arrays.asList(HOSTS).contains(host) || path.contains("..")) return notFound();
        Path f = www.resolve(host).resolve(path.substring(1));
        if (Files.isDirectory(f)) f = f.resolve("index.html");
        if (!Files.isRegularFile(f)) return notFound();
        String n = f.getFileName().toString();
        // JSON files are re-written so their leading comment never reaches the app.
        if (n.endsWith(".json")) return StubServer.Res.json(Json.parse(read(f)));
        return new StubServer.Res(200, n.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8", Files.readAllBytes(f));
    }

    // ---------------------------------------------------------------- accounts

    private StubServer.Res userApi(StubServer.Req r) throws Exception {
        User me = me(r);
        String action = r.param("action");
        switch (action) {
            case "send_code": {
                String email = r.param("email").trim().toLowerCase(Locale.ROOT);
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("邮箱格式不正确");
                if ("register".equals(r.param("purpose")) && byEmail(email) != null) return fail("该邮箱已注册，请直接登录");
                long[] prev = codes.get(email);
                long now = System.currentTimeMillis();
                if (prev != null && now - prev[1] < CODE_GAP_MS) return fail("发送太频繁，请 " + ((CODE_GAP_MS - now + prev[1]) / 1000 + 1) + " 秒后再试");
                long code = 100000 + rnd.nextInt(900000);
                codes.put(email, new long[]{code, now});
                // The code is printed to standard output instead of being mailed, as the reply
                // text itself tells the app.
                System.out.println("send_code " + email + " " + code);
                return ok("验证码已发送（测试服务器：验证码打印在服务端输出）");
            }
            case "register": {
                String email = r.param("email").trim().toLowerCase(Locale.ROOT), username = r.param("username").trim();
                long[] c = codes.get(email);
                if (byEmail(email) != null) return fail("该邮箱已注册，请直接登录");
                if (r.param("password").length() < 6) return fail("密码至少 6 位");
                if (c == null || System.currentTimeMillis() - c[1] > CODE_TTL_MS || !String.valueOf(c[0]).equals(r.param("code").trim()))
                    return fail("验证码错误或已过期");
                String bad = checkUsername(username, null);
                if (bad != null) return fail(bad);
                String nick = r.param("nickname").trim();
                if (nick.length() > 20) return fail("昵称最多 20 个字");
                codes.remove(email);
                User u = addUser(email, r.param("password"), nick.isEmpty() ? email.substring(0, email.indexOf('@')) : nick, username);
                return login(u, "注册成功");
            }
            case "login": {
                String account = r.param("account").trim();
                if (account.isEmpty() || r.param("password").isEmpty()) return fail("请输入账号和密码");
                User u = byEmail(account.toLowerCase(Locale.ROOT));
                if (u == null) u = byName(account);
                if (u == null || !u.hash.equals(hash(r.param("password"), u.hash.split("\\$")[1]))) return fail("账号或密码错误");
                return login(u, "登录成功");
            }
            case "logout":
                sessions.remove(r.cookie(SID));
                return ok("已退出登录");
            default:
        }
        if (me == null) return needLogin();
        switch (action) {
            case "me":
                return StubServer.Res.json(Json.of("success", true, "user", userJson(me)));
            case "profile": {
                if (r.params.containsKey("nickname")) {
                    String n = r.param("nickname").trim();
                    if (n.isEmpty() || n.length() > 20) return fail("昵称需为 1-20 个字");
                }
                if (r.params.containsKey("username")) {
                    String bad = checkUsername(r.param("username").trim(), me);
                    if (bad != null) return fail(bad);
                }
                if (r.params.containsKey("nickname")) me.nickname = r.param("nickname").trim();
                if (r.params.containsKey("username")) me.username = r.param("username").trim();
                return StubServer.Res.json(Json.of("success", true, "message", "资料已保存", "user", userJson(me)));
            }
            case "avatar": {
                StubServer.Part f = r.files.get("avatar");
                if (f == null || f.data.length == 0) return fail("没有收到图片");
                if (f.data.length > AVATAR_MAX) return fail("头像不能超过 2 MB");
                if (!f.type.startsWith("image/") || ImageIO.read(new java.io.ByteArrayInputStream(f.data)) == null) return fail("只能上传 PNG/JPG/GIF 图片");
                String ext = f.type.contains("png") ? "png" : f.type.contains("gif") ? "gif" : "jpg";
                String path = "/uploads/avatars/u" + me.id + "_" + System.currentTimeMillis() + "." + ext;
                avatars.remove(me.avatar);
                avatars.put(path, f);
                me.avatar = path;
                return StubServer.Res.json(Json.of("success", true, "message", "头像已更新", "avatar", path,
                        "avatarHash", md5(f.data), "user", userJson(me)));
            }
            case "pull":
                return StubServer.Res.json(Json.of("success", true, "data", new LinkedHashMap<>(me.saved)));
            case "push": {
                Map<String, Object> data;
                try { data = Json.obj(r.param("data")); } catch (RuntimeException e) { return fail("data 不是 JSON 对象"); }
                int n = 0;
                for (String k : SYNC_KEYS) {
                    if (!data.containsKey(k) || data.get(k) == null) continue;
                    Object v = data.get(k);
                    me.saved.put(k, v instanceof String ? (String) v : Json.write(v));
                    n++;
                }
                return n == 0 ? fail("没有可保存的字段") : ok("已同步 " + n + " 项");
            }
            default:
                return fail("未知操作");
        }
    }

    private String checkUsername(String name, User self) {
        if (name.isEmpty()) return null;
        if (!name.matches("[A-Za-z0-9_]{3,20}")) return "用户名需为 3-20 位字母、数字或下划线";
        User other = byName(name);
        return other != null && other != self ? "用户名已被占用" : null;
    }

    private StubServer.Res login(User u, String msg) {
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        String sid = hex(b);
        sessions.put(sid, u.id);
        return StubServer.Res.json(Json.of("success", true, "message", msg, "user", userJson(u)))
                .header("Set-Cookie", SID + "=" + sid + "; Path=/; HttpOnly; Secure");
    }

    private User addUser(String email, String password, String nickname, String username) throws Exception {
        User u = new User();
        u.id = users.size() + 1;
        u.email = email.toLowerCase(Locale.ROOT);
        u.nickname = nickname;
        u.username = username == null ? "" : username;
        byte[] salt = new byte[12];
        rnd.nextBytes(salt);
        u.hash = hash(password, Base64.getEncoder().encodeToString(salt));
        u.joined = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        users.add(u);
        return u;
    }

    /** PBKDF2-SHA256 as "pbkdf2$salt$hash". */
    private static String hash(String password, String salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 20000, 256);
            byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return "pbkdf2$" + salt + "$" + Base64.getEncoder().encodeToString(h);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> userJson(User u) {
        return Json.of("id", u.id, "email", u.email, "username", u.username, "nickname", u.nickname,
                "avatar", u.avatar, "verified", true, "joined", u.joined);
    }

    private User me(StubServer.Req r) {
        Integer id = sessions.get(r.cookie(SID));
        return id == null ? null : users.get(id - 1);
    }

    private User byEmail(String email) {
        for (User u : users) if (u.email.equals(email)) return u;
        return null;
    }

    private User byName(String name) {
        for (User u : users) if (!u.username.isEmpty() && u.username.equalsIgnoreCase(name)) return u;
        return null;
    }

    private boolean isAdmin(User u) { return u != null && u.id == ADMIN_ID; }

    // ---------------------------------------------------------------- chat, logs, online

    private StubServer.Res comments(StubServer.Req r) {
        User me = me(r);
        if (r.method.equals("POST")) {
            if (me == null) return needLogin();
            String text = r.param("content").trim();
            if (text.isEmpty()) return fail("说点什么吧");
            if (text.length() > 500) return fail("一条最多 500 字");
            Comment c = addComment(me.id, text, new Date());
            return StubServer.Res.json(Json.of("success", true, "message", "已发送", "id", c.id));
        }
        int limit = Math.max(1, Math.min(100, num(r.param("limit"), 50))), after = num(r.param("after"), 0);
        List<Comment> pick = new ArrayList<>();
        for (Comment c : comments) if (c.id > after) pick.add(c);
        pick = after > 0 ? pick.subList(0, Math.min(limit, pick.size())) : pick.subList(Math.max(0, pick.size() - limit), pick.size());
        List<Object> rows = new ArrayList<>();
        for (Comment c : pick) {
            User u = users.get(c.userId - 1);
            rows.add(Json.of("id", c.id, "userId", u.id, "nickname", u.nickname, "username", u.username, "avatar", u.avatar,
                    "content", c.content, "time", c.time, "mine", me != null && me.id == u.id));
        }
        return StubServer.Res.json(Json.of("success", true, "data", rows, "total", comments.size(), "meId", me == null ? null : me.id));
    }

    private Comment addComment(int userId, String text, Date at) {
        Comment c = new Comment();
        c.id = comments.isEmpty() ? 1 : comments.get(comments.size() - 1).id + 1;
        c.userId = userId;
        c.content = text;
        c.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(at);
        comments.add(c);
        return c;
    }

    /** event_log.php / log_api.php: a JSON object with its required key, kept with the server time. */
    private StubServer.Res logJson(StubServer.Req r, List<Map<String, Object>> into, String required) {
        if (!r.method.equals("POST")) return StubServer.Res.status(405, "只接受 POST");
        Map<String, Object> o;
        try { o = Json.obj(r.text()); } catch (RuntimeException e) { return fail("请求体不是 JSON 对象"); }
        if (!(o.get(required) instanceof String) || ((String) o.get(required)).isEmpty()) return fail("缺少 " + required);
        o.put("serverTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        into.add(o);
        return ok("已记录");
    }

    private StubServer.Res online(StubServer.Req r) {
        if (!"ping".equals(r.param("action"))) return fail("未知操作");
        String dev = r.param("device_id").trim();
        if (dev.isEmpty()) return fail("缺少 device_id");
        User me = me(r);
        long now = System.currentTimeMillis();
        devices.put(dev, new long[]{now, me == null ? 0 : me.id});
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(now));
        if (!day.equals(today)) { today = day; todayDevices.clear(); }
        todayDevices.add(dev);
        int online = 0;
        Set<Long> logged = new HashSet<>();
        for (long[] d : devices.values()) {
            if (now - d[0] > ONLINE_WINDOW_S * 1000) continue;
            online++;
            if (d[1] > 0) logged.add(d[1]);
        }
        return StubServer.Res.json(Json.of("success", true, "online", online, "logged", logged.size(),
                "today", todayDevices.size(), "window", ONLINE_WINDOW_S));
    }

    private int onlineNow() {
        int n = 0;
        for (long[] d : devices.values()) if (System.currentTimeMillis() - d[0] <= ONLINE_WINDOW_S * 1000) n++;
        return n;
    }

    // ---------------------------------------------------------------- vault

    private StubServer.Res vault(StubServer.Req r) {
        User me = me(r);
        String action = r.param("action");
        VFile f = byId(num(r.param("id"), 0));
        if (action.equals("board")) {
            List<Object> rows = new ArrayList<>();
            for (int i = vault.size() - 1; i >= 0; i--) {
                VFile v = vault.get(i);
                if (v.isPublic && !v.blocked) rows.add(Json.of("id", v.id, "name", v.name, "ext", v.ext, "size", v.data.length,
                        "time", v.time, "url", "https://files.example/api/vault.php?action=download&id=" + v.id));
            }
            return StubServer.Res.json(Json.of("ok", true, "files", rows));
        }
        if (action.equals("download")) {
            if (f == null) return StubServer.Res.status(404, "文件不存在");
            boolean own = me != null && me.id == f.owner;
            if (!own && (!f.isPublic || f.blocked)) return StubServer.Res.status(403, "没有权限下载这个文件");
            f.downloads++;
            return new StubServer.Res(200, f.type, f.data).header("Content-Disposition",
                    "attachment; filename*=UTF-8''" + URLEncoder.encode(f.name, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        if (me == null) return needLogin();
        switch (action) {
            case "list": {
                boolean pub = "public".equals(r.param("scope"));
                List<Object> rows = new ArrayList<>();
                for (int i = vault.size() - 1; i >= 0; i--) {
                    VFile v = vault.get(i);
                    if (pub ? v.isPublic && !v.blocked : v.owner == me.id) rows.add(item(v, me));
                }
                long used = used(me.id);
                return StubServer.Res.json(Json.of("success", true, "data", rows, "used", used, "usedText", readable(used),
                        "max", SPACE_MAX, "maxText", readable(SPACE_MAX)));
            }
            case "upload": {
                StubServer.Part p = r.files.get("file");
                if (p == null) return fail("没有收到文件");
                if (p.data.length == 0) return fail("文件是空的");
                if (p.data.length > FILE_MAX) return fail("单个文件不能超过 " + readable(FILE_MAX));
                if (used(me.id) + p.data.length > SPACE_MAX) return fail("空间不足，请先删除一些文件");
                if (r.param("note").length() > 200) return fail("备注最多 200 字");
                VFile v = addFile(me.id, p.name, p.type, p.data, r.param("note").trim(), "1".equals(r.param("is_public")));
                return StubServer.Res.json(Json.of("success", true, "message", "上传成功", "data", item(v, me)));
            }
            case "update":
            case "delete": {
                if (f == null) return fail("文件不存在");
                if (f.owner != me.id && !isAdmin(me)) return fail("只能操作自己的文件");
                if (action.equals("delete")) {
                    vault.remove(f);
                    return ok("已删除");
                }
                if (r.param("note").length() > 200) return fail("备注最多 200 字");
                f.note = r.param("note").trim();
                f.isPublic = "1".equals(r.param("is_public"));
                return StubServer.Res.json(Json.of("success", true, "message", "已保存", "data", item(f, me)));
            }
            default:
                return fail("未知操作");
        }
    }

    private VFile addFile(int owner, String name, String type, byte[] data, String note, boolean pub) {
        VFile v = new VFile();
        v.id = vault.isEmpty() ? 1 : vault.get(vault.size() - 1).id + 1;
        v.owner = owner;
        v.name = name.replaceAll("[\\\\/:\"\r\n]", "_");
        int dot = v.name.lastIndexOf('.');
        v.ext = dot > 0 ? v.name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        v.type = type;
        v.data = data;
        v.note = note == null ? "" : note;
        v.isPublic = pub;
        v.time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        vault.add(v);
        return v;
    }

    private Map<String, Object> item(VFile v, User me) {
        return Json.of("id", v.id, "name", v.name, "ext", v.ext, "size", v.data.length, "sizeText", readable(v.data.length),
                "note", v.note, "isPublic", v.isPublic, "blocked", v.blocked, "downloads", v.downloads, "time", v.time,
                "mine", me != null && me.id == v.owner);
    }

    private VFile byId(int id) {
        for (VFile v : vault) if (v.id == id) return v;
        return null;
    }

    private long used(int owner) {
        long n = 0;
        for (VFile v : vault) if (v.owner == owner) n += v.data.length;
        return n;
    }

    // ---------------------------------------------------------------- admin

    private StubServer.Res admin(StubServer.Req r) {
        User me = me(r);
        if (me == null) return needLogin();
        if (!isAdmin(me)) return StubServer.Res.json(Json.of("success", false, "needAdmin", true, "message", "需要管理员权限"));
        switch (r.param("action")) {
            case "stats": {
                long bytes = 0;
                for (VFile v : vault) bytes += v.data.length;
                List<Object> recent = new ArrayList<>();
                for (int i = events.size() - 1; i >= 0 && recent.size() < 10; i--) recent.add(events.get(i));
                return StubServer.Res.json(Json.of("success", true, "data", Json.of("users", users.size(), "sessions", sessions.size(),
                        "comments", comments.size(), "files", vault.size(), "fileBytes", bytes, "events", events.size(),
                        "visits", visits.size(), "online", onlineNow(), "today", todayDevices.size()), "recent", recent));
            }
            case "users": {
                List<Object> rows = new ArrayList<>();
                for (User u : users) {
                    int n = 0;
                    for (Comment c : comments) if (c.userId == u.id) n++;
                    rows.add(Json.of("id", u.id, "email", u.email, "username", u.username, "nickname", u.nickname,
                            "joined", u.joined, "comments", n, "used", used(u.id), "admin", isAdmin(u)));
                }
                return StubServer.Res.json(Json.of("success", true, "data", rows));
            }
            case "events": {
                int limit = Math.max(1, Math.min(500, num(r.param("limit"), 50)));
                String only = r.param("event");
                List<Object> rows = new ArrayList<>();
                for (int i = events.size() - 1; i >= 0 && rows.size() < limit; i--)
                    if (only.isEmpty() || only.equals(events.get(i).get("event"))) rows.add(events.get(i));
                return StubServer.Res.json(Json.of("success", true, "data", rows, "total", events.size()));
            }
            case "block": {
                VFile f = byId(num(r.param("id"), 0));
                if (f == null) return fail("文件不存在");
                f.blocked = !"0".equals(r.param("blocked"));
                return ok(f.blocked ? "已屏蔽" : "已解除屏蔽");
            }
            default:
                return fail("未知操作");
        }
    }

    // ---------------------------------------------------------------- helpers and generated files

    private static StubServer.Res ok(String msg) { return StubServer.Res.json(Json.of("success", true, "message", msg)); }
    private static StubServer.Res fail(String msg) { return StubServer.Res.json(Json.of("success", false, "message", msg)); }
    private static StubServer.Res needLogin() { return StubServer.Res.json(Json.of("success", false, "needLogin", true, "message", "请先登录")); }
    private static StubServer.Res notFound() { return new StubServer.Res(404, "text/html; charset=utf-8", utf8("<h1>404 页面不存在</h1>")); }
    private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
    private static String read(Path p) throws IOException { return Files.readString(p, StandardCharsets.UTF_8); }

    private static int num(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    /** Same wording as the app's Uploader.readable. */
    static String readable(long b) {
        if (b <= 0) return "0 B";
        if (b < 1024) return b + " B";
        double kb = b / 1024D;
        if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb);
        double mb = kb / 1024D;
        return mb < 1024 ? String.format(Locale.US, "%.2f MB", mb) : String.format(Locale.US, "%.2f GB", mb / 1024D);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String md5(byte[] b) throws Exception { return hex(MessageDigest.getInstance("MD5").digest(b)); }

    /** The reader pages' figure: a small network diagram drawn at start (no fonts needed). */
    private static byte[] figure() throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(480, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(0x0f172a), 480, 240, new Color(0x1e3a8a)));
        g.fillRect(0, 0, 480, 240);
        int[][] nodes = {{240, 50}, {110, 170}, {240, 170}, {370, 170}};
        g.setStroke(new BasicStroke(4));
        g.setColor(new Color(0x22d3ee));
        for (int i = 1; i < nodes.length; i++) g.drawLine(nodes[0][0], nodes[0][1], nodes[i][0], nodes[i][1]);
        for (int i = 0; i < nodes.length; i++) {
            g.setColor(i == 0 ? new Color(0xf472b6) : new Color(0x34d399));
            g.fillRoundRect(nodes[i][0] - 40, nodes[i][1] - 22, 80, 44, 14, 14);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] netkit() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("README.txt"));
            z.write(utf8("网络实验工具包（测试服务器生成的示例压缩包）\nping / tracert / ipconfig 用法见站内笔记。\n"));
            z.closeEntry();
        }
        return out.toByteArray();
    }
}
