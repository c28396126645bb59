/*
 * Sends blocking HTTP requests through HttpURLConnection: a GET, an url-encoded form POST, a JSON
 * POST, a multipart file upload and a raw byte download. Each public call gets its connection from
 * open, which sets the method, timeouts, redirects, User-Agent, Accept and an optional Cookie. A
 * call that sends a body encodes it first, declares its exact length, writes it and closes the
 * stream, then turns the reply into a Res through read. Every call disconnects in a finally, even
 * when it throws. The class holds no state between calls, and reply text is always decoded as
 * UTF-8 and capped in size.
 */
package com.lanmelia.app.data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Http {

    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    /**
     * Cap for text bodies in readAll: 4 * 1024 * 1024 = 4,194,304 bytes. A longer body is cut
     * short silently rather than raising an error.
     */
    private static final int MAX_BODY_BYTES = 4 * 1024 * 1024;
    private static final String UA = "Mozilla/5.0 (Linux; Android 13) LanmeLiaApp/3.0 AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36";

    /**
     * Holds the result of one finished request. body is "" when the server sent no stream, and
     * setCookie is "" when no Set-Cookie header came back.
     */
    public static final class Res {
        public final int code;
        public final String body;
        public final String setCookie;

        public Res(int code, String body, String setCookie) {
            this.code = code;
            this.body = body;
            this.setCookie = setCookie;
        }

        /**
         * Only 2xx counts as success. For 4xx and 5xx replies the body still holds the error
         * stream's text, so callers can show the server's message.
         */
        public boolean isOk() {
            return code >= 200 && code < 300;
        }
    }

    private Http() {
    }

    public static Res get(String url) throws IOException {
        return get(url, null);
    }

    /**
     * A null or empty cookie sends no Cookie header at all.
     */
    public static Res get(String url, String cookie) throws IOException {
        HttpURLConnection c = open(url, "GET", cookie);
        try {
            return read(c);
        } finally {
            c.disconnect();
        }
    }

    public static Res postForm(String url, Map<String, String> form, String cookie) throws IOException {
        // The body is turned into bytes before the connection is set up, so its exact length is
        // known for setFixedLengthStreamingMode.
        byte[] body = encodeForm(form).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection c = open(url, "POST", cookie);
        try {
            // setDoOutput and the fixed length must come before getOutputStream, because that call
            // starts the request. Fixed-length mode sends Content-Length and streams the bytes
            // without buffering the whole body.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            c.setFixedLengthStreamingMode(body.length);
            // Closing the stream here finishes the request body before read asks for the response
            // code.
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
            return read(c);
        } finally {
            c.disconnect();
        }
    }

    public static Res postJson(String url, String json, String cookie) throws IOException {
        return postJson(url, json, cookie, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
    }

    public static Res postJson(String url, String json, String cookie, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        // A null json sends "{}" (2 bytes), so the server always gets a valid JSON object.
        byte[] body = json == null ? "{}".getBytes(StandardCharsets.UTF_8) : json.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection c = open(url, "POST", cookie, "application/json, text/plain, */*", connectTimeoutMs, readTimeoutMs);
        try {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
            return read(c);
        } finally {
            c.disconnect();
        }
    }

    public static Res postMultipart(String url, Map<String, String> fields, String fileField,
                                    String fileName, String contentType, File file, String cookie,
                                    int connectTimeoutMs, int readTimeoutMs) throws IOException {
        // Each call makes a fresh boundary from the hex form of System.nanoTime().
        String boundary = "----LanmeLiaBoundary" + Long.toHexString(System.nanoTime());
        byte[] head = buildMultipartHead(boundary, fields, fileField, fileName, contentType);
        // The tail ends the file part with CRLF, then writes the closing boundary with a trailing
        // "--".
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // The total is computed before streaming. Example: a 200-byte head, a 1,000,000-byte file
        // and a 40-byte tail give 1,000,240. The file has to keep that size until the copy ends,
        // because the declared length must match the bytes written.
        long total = head.length + file.length() + tail.length;

        HttpURLConnection c = open(url, "POST", cookie, "*/*", connectTimeoutMs, readTimeoutMs);
        try {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The int overload is used whenever the total fits. The long overload covers totals
            // beyond Integer.MAX_VALUE.
            if (total <= Integer.MAX_VALUE) {
                c.setFixedLengthStreamingMode((int) total);
            } else {
                c.setFixedLengthStreamingMode(total);
            }
            try (OutputStream os = c.getOutputStream()) {
                os.write(head);
                try (FileInputStream fis = new FileInputStream(file)) {
                    // The file is copied in 64 KiB chunks, so it is never held in memory whole.
                    byte[] buf = new byte[64 * 1024];
                    int len;
                    while ((len = fis.read(buf)) != -1) {
                        os.write(buf, 0, len);
                    }
                }
                os.write(tail);
            }
            return read(c);
        } finally {
            c.disconnect();
        }
    }

    /**
     * Builds one part per text field in map iteration order, then the file part's headers up to
     * the blank line. The file bytes follow straight after, and postMultipart writes them. A null
     * field value becomes an empty part.
     */
    private static byte[] buildMultipartHead(String boundary, Map<String, String> fields,
                                             String fileField, String fileName, String contentType) {
        StringBuilder sb = new StringBuilder();
        if (fields != null) {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                sb.append("--").append(boundary).append("\r\n");
                sb.append("Content-Disposition: form-data; name=\"").append(escapeName(e.getKey())).append("\"\r\n\r\n");
                sb.append(e.getValue() == null ? "" : e.getValue()).append("\r\n");
            }
        }
        sb.append("--").append(boundary).append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"").append(escapeName(fileField))
                .append("\"; filename=\"").append(escapeName(fileName)).append("\"\r\n");
        // A null or empty content type falls back to application/octet-stream.
        sb.append("Content-Type: ").append(contentType == null || contentType.isEmpty()
                ? "application/octet-stream" : contentType).append("\r\n\r\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Replaces backslash, quote, CR and LF with '_', so a name cannot close the quoted header
     * value or start a new header line. Example: a"b followed by a newline and c becomes a_b_c. A
     * null name becomes "".
     */
    private static String escapeName(String v) {
        if (v == null) return "";
        return v.replace("\\", "_").replace("\"", "_").replace("\r", "_").replace("\n", "_");
    }

    /**
     * Unlike the other calls, any non-2xx status throws instead of returning a Res. When the body
     * passes maxBytes, reading stops and the chunk that crossed the limit is dropped. Example:
     * with maxBytes 10000, reads of 8192 and 8192 bytes give a total of 16384, so 8192 bytes are
     * returned.
     */
    public static byte[] getBytes(String url, int maxBytes) throws IOException {
        HttpURLConnection c = open(url, "GET", null, "image/*,*/*;q=0.8");
        try {
            int status = c.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }
            InputStream is = c.getInputStream();
            if (is == null) {
                throw new IOException("没有响应体");
            }
            // Starts with 64 KiB of capacity to avoid repeated growth for typical image sizes.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(65536);
            byte[] buf = new byte[8192];
            int total = 0;
            try (InputStream in = is) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    total += n;
                    if (total > maxBytes) {
                        break;
                    }
                    bos.write(buf, 0, n);
                }
            }
            return bos.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Uses the JSON-friendly Accept header and the default timeouts.
     */
    private static HttpURLConnection open(String url, String method, String cookie) throws IOException {
        return open(url, method, cookie, "application/json, text/plain, */*", CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
    }

    private static HttpURLConnection open(String url, String method, String cookie, String accept) throws IOException {
        return open(url, method, cookie, accept, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
    }

    /**
     * openConnection does not connect yet. The request goes out later, when the output stream or
     * the response code is asked for, so every setting here must be made before that.
     */
    private static HttpURLConnection open(String url, String method, String cookie, String accept,
                                          int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(connectTimeoutMs);
        c.setReadTimeout(readTimeoutMs);
        // HttpURLConnection follows redirects only within the same protocol, so an http-to-https
        // redirect comes back as a 3xx Res.
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", UA);
        c.setRequestProperty("Accept", accept);
        if (cookie != null && cookie.length() > 0) {
            c.setRequestProperty("Cookie", cookie);
        }
        return c;
    }

    /**
     * Joins pairs with '&' in map order. URLEncoder turns spaces into '+' and a null value becomes
     * an empty value. Example: a="x y" and b=null give a=x+y&b=. A null or empty map gives "",
     * which sends a zero-length body.
     */
    private static String encodeForm(Map<String, String> form) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * getResponseCode sends the request if it has not gone out yet. For status 400 and above the
     * error stream is read, and it may be null, which gives an empty body.
     */
    private static Res read(HttpURLConnection c) throws IOException {
        int status = c.getResponseCode();
        InputStream is = status >= 400 ? c.getErrorStream() : c.getInputStream();
        String body = is == null ? "" : readAll(is);
        return new Res(status, body, extractCookie(c.getHeaderField("Set-Cookie")));
    }

    /**
     * Uses the same cut-off rule as getBytes, with the limit MAX_BODY_BYTES, and decodes as UTF-8
     * whatever charset the response declares.
     */
    private static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int total = 0;
        int n;
        try (InputStream in = is) {
            while ((n = in.read(buf)) != -1) {
                total += n;
                if (total > MAX_BODY_BYTES) {
                    break;
                }
                bos.write(buf, 0, n);
            }
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Keeps only the text before the first ';', trimmed. Example: "sid=abc; Path=/; HttpOnly"
     * gives "sid=abc". A value with an empty name such as "=x" gives "".
     */
    private static String extractCookie(String headerValue) {
        if (headerValue == null || headerValue.isEmpty()) return "";
        int semicolon = headerValue.indexOf(';');
        String v = semicolon >= 0 ? headerValue.substring(0, semicolon) : headerValue;
        v = v.trim();
        return v.startsWith("=") ? "" : v;
    }

    /**
     * Reads the arguments as key, value pairs. A trailing key without a value is ignored, so
     * form("a","1","b") gives {a=1}. LinkedHashMap keeps argument order for encodeForm and
     * buildMultipartHead. A repeated key keeps its first position but takes the later value.
     */
    public static Map<String, String> form(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }
}
