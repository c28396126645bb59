// Stand-in for the campus site's web server: answers every *.example host the app names over TLS on
// 127.0.0.1:443, reading each HTTP/1.1 request itself (request line decoded as UTF-8, because the
// app sends the full-class folder's Chinese path raw) and handing it to Site, one thread per
// connection, one request per connection (Connection: close).
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class StubServer {
    static final int MAX_HEAD = 64 * 1024;
    static final int MAX_BODY = 64 * 1024 * 1024;

    /** One uploaded file of a multipart body. */
    static final class Part {
        final String name;
        final String type;
        final byte[] data;
        Part(String name, String type, byte[] data) { this.name = name; this.type = type; this.data = data; }
    }

    /** One parsed request; params holds the query, then the form or multipart fields over it. */
    static final class Req {
        String method, host, path, query = "";
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String param(String k) { String v = params.get(k); return v == null ? "" : v; }

        String cookie(String name) {
            String c = headers.getOrDefault("cookie", "");
            for (String kv : c.split(";")) {
                int eq = kv.indexOf('=');
                if (eq > 0 && kv.substring(0, eq).trim().equals(name)) return kv.substring(eq + 1).trim();
            }
            return "";
        }

        String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    static final class Res {
        final int code;
        final String type;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();
        Res(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        Res header(String k, String v) { headers.add(new String[]{k, v}); return this; }

        static Res json(Object o) { return new Res(200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8)); }
        static Res html(String h) { return new Res(200, "text/html; charset=utf-8", h.getBytes(StandardCharsets.UTF_8)); }
        static Res status(int code, String msg) {
            return new Res(code, "application/json; charset=utf-8", Json.write(Json.of("success", false, "message", msg)).getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws Exception {
        String ksPath = System.getProperty("stub.keystore", "target/stub/server.p12");
        // Maven's async exec closes its output file at once, so the output goes to server.log beside the key itself.
        System.setOut(new PrintStream(new FileOutputStream(Path.of(ksPath).resolveSibling("server.log").toFile(), true), true, StandardCharsets.UTF_8));
        int port = Integer.getInteger("stub.port", 443);
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ksPath)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        Site site = new Site(Path.of(System.getProperty("stub.data", "stubs/data")));
        SSLServerSocket server = (SSLServerSocket) ssl.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("StubServer listening on https://127.0.0.1:" + port + " for " + String.join(" ", Site.HOSTS));
        while (true) {
            Socket s = server.accept();
            Thread t = new Thread(() -> serve(s, site), "stub-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    private static void serve(Socket s, Site site) {
        try (Socket sock = s) {
            sock.setSoTimeout(30_000);
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            Res res;
            try {
                Req req = read(in, out);
                if (req == null) return;
                synchronized (site) { res = site.handle(req); }
            } catch (IllegalArgumentException e) {
                res = Res.status(400, e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                res = Res.status(500, "服务器内部错误");
            }
            write(out, res);
        } catch (IOException ignored) {
            // client went away or the TLS handshake failed
        }
    }

    private static Req read(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b, last = 0;
        while (last != 0x0D0A0D0A) {
            if ((b = in.read()) < 0) return null;
            head.write(b);
            if (head.size() > MAX_HEAD) throw new IllegalArgumentException("请求头过长");
            last = (last << 8) | b;
        }
        String[] lines = head.toString(StandardCharsets.UTF_8).split("\r\n");
        String[] rl = lines[0].split(" ");
        if (rl.length != 3) throw new IllegalArgumentException("请求行无效");
        Req r = new Req();
        r.method = rl[0];
        String target = rl[1];
        int q = target.indexOf('?');
        if (q >= 0) { r.query = target.substring(q + 1); target = target.substring(0, q); }
        r.path = percentDecode(target);
        for (int k = 1; k < lines.length; k++) {
            int c = lines[k].indexOf(':');
            if (c > 0) r.headers.put(lines[k].substring(0, c).trim().toLowerCase(Locale.ROOT), lines[k].substring(c + 1).trim());
        }
        String host = r.headers.getOrDefault("host", "").toLowerCase(Locale.ROOT);
        r.host = host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
        // The body length comes only from Content-Length, and Transfer-Encoding is never read, so
        // a chunked request body is taken as empty here, while an HTTP/1.1 server is required to
        // decode chunked bodies.
        long len = Long.parseLong(r.headers.getOrDefault("content-length", "0"));
        if (len < 0 || len > MAX_BODY) throw new IllegalArgumentException("请求体过大");
        if (len > 0 && "100-continue".equalsIgnoreCase(r.headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
        r.body = in.readNBytes((int) len);
        if (r.body.length < len) throw new IOException("body cut short");
        parseForm(r.query, r.params);
        String ct = r.headers.getOrDefault("content-type", "").toLowerCase(Locale.ROOT);
        if (ct.startsWith("application/x-www-form-urlencoded")) parseForm(r.text(), r.params);
        else if (ct.startsWith("multipart/form-data")) parseMultipart(r, r.headers.get("content-type"));
        return r;
    }

    /** Decodes %XX escapes as UTF-8 bytes; raw UTF-8 text already decoded is kept as it is. */
    static String percentDecode(String s) {
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int k = 0; k < in.length; k++) {
            if (in[k] == '%' && k + 2 < in.length) {
                o.write(Integer.parseInt(new String(in, k + 1, 2, StandardCharsets.US_ASCII), 16));
                k += 2;
            } else o.write(in[k]);
        }
        return o.toString(StandardCharsets.UTF_8);
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(Req r, String contentType) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) throw new IllegalArgumentException("缺少 boundary");
        byte[] delim = ("--" + contentType.substring(at + 9).split(";")[0].replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = r.body;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) throw new IllegalArgumentException("multipart 格式错误");
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = attr(head, "name"), file = attr(head, "filename"), type = "application/octet-stream";
            for (String h : head.split("\r\n")) if (h.toLowerCase(Locale.ROOT).startsWith("content-type:")) type = h.substring(13).trim();
            if (file != null) r.files.put(name, new Part(file, type, data));
            else if (name != null) r.params.put(name, new String(data, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        int at = head.indexOf("; " + key + "=\"");
        if (at < 0) return null;
        int st = at + key.length() + 4;
        return head.substring(st, head.indexOf('"', st));
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int k = from; k <= hay.length - needle.length; k++) {
            for (int j = 0; j < needle.length; j++) if (hay[k + j] != needle[j]) continue outer;
            return k;
        }
        return -1;
    }

    private static void write(OutputStream out, Res res) throws IOException {
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(res.code).append(' ').append(reason(res.code)).append("\r\n");
        h.append("Content-Type: ").append(res.type).append("\r\n");
        h.append("Content-Length: ").append(res.body.length).append("\r\n");
        for (String[] kv : res.headers) h.append(kv[0]).append(": ").append(kv[1]).append("\r\n");
        // Every response closes the connection, so a client can never send a second request on the
        // same connection, while an HTTP/1.1 server keeps connections open by default unless one
        // side asks to close.
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.UTF_8));
        out.write(res.body);
        out.flush();
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return code >= 500 ? "Server Error" : "Status";
        }
    }
}
