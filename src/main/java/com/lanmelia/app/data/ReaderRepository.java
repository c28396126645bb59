/*
 * Loads a reader page's HTML by URL on a background thread and parses it. It uses the on-disk copy
 * when that copy is under six hours old, and otherwise fetches over HTTP with up to two attempts.
 * A successful fetch is written to a per-URL file under the app's files directory before parsing,
 * and a failed fetch falls back to any older copy. Results reach the Callback on the main thread
 * through Tasks, with fromCache telling whether the disk copy was used. The public cachedFile,
 * readCached, writeCached and friendlyReaderError methods expose the private helpers.
 */
package com.lanmelia.app.data;

import android.content.Context;

import com.lanmelia.app.logic.HtmlParser;
import com.lanmelia.app.logic.Urls;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** HTML 阅读页磁盘缓存（6 小时内视为新鲜）+ 异步加载。 */
public final class ReaderRepository {

    /**
     * Freshness window: 6 × 60 × 60 × 1000 = 21,600,000 ms, compared against the file's
     * last-modified time.
     */
    private static final long FRESH_MS = 6L * 60 * 60 * 1000;

    public interface Callback {
        void onDone(HtmlParser.Doc doc, String error, boolean fromCache);
    }

    private static final String DIR = "reader";
    /**
     * Read cap of 3 × 1024 × 1024 = 3,145,728 bytes; readFile stops copying once the running total
     * passes it.
     */
    private static final int MAX_HTML_BYTES = 3 * 1024 * 1024;

    private ReaderRepository() {
    }

    public static File cachedFile(Context ctx, String url) {
        return cacheFile(ctx, url);
    }

    public static String friendlyReaderError(Exception e) {
        return friendly(e);
    }

    public static String readCached(File f) {
        return readFile(f);
    }

    public static void writeCached(File f, String body) {
        writeFile(f, body);
    }

    private static File cacheFile(Context ctx, String url) {
        // The name is Urls.md5 of the URL plus ".html", so repeated calls for one URL resolve to
        // the same file in the "reader" subdirectory.
        String name = Urls.md5(url) + ".html";
        return new File(new File(ctx.getFilesDir(), DIR), name);
    }

    public static void clear(Context ctx, String url) {
        File f = cacheFile(ctx.getApplicationContext(), url);
        if (f.exists()) //noinspection ResultOfMethodCallIgnored
            f.delete();
    }

    public static void load(Context ctx, String url, boolean forceRefresh, Callback cb) {
        Context app = ctx.getApplicationContext();
        Tasks.run(
            new Tasks.Job<Object[]>() {
                @Override
                public Object[] run() {
                    File cache = cacheFile(app, url);
                    String cachedHtml = readFile(cache);
                    // For a missing file lastModified is 0, so age is huge, but cachedHtml is
                    // already null in that case.
                    long age = System.currentTimeMillis() - cache.lastModified();
                    if (!forceRefresh && cachedHtml != null && age < FRESH_MS) {
                        return new Object[] {HtmlParser.parse(cachedHtml), null, Boolean.TRUE};
                    }
                    String html = null;
                    String netErr = null;
                    // At most two attempts, and the loop stops as soon as html is set; netErr
                    // keeps the message from the last failed attempt.
                    for (int attempt = 0; attempt < 2 && html == null; attempt++) {
                        try {
                            Http.Res r = Http.get(url);
                            if (r.isOk() && r.body != null && !r.body.trim().isEmpty()) {
                                html = r.body;
                            } else {
                                netErr = r.isOk() ? "页面是空的" : "服务器返回 " + r.code;
                            }
                        } catch (Exception e) {
                            netErr = friendly(e);
                        }
                    }
                    if (html == null) {
                        // A stale copy is returned with no error and fromCache true, so the caller
                        // sees it exactly like a fresh cache hit.
                        if (cachedHtml != null) {
                            return new Object[] {HtmlParser.parse(cachedHtml), null, Boolean.TRUE};
                        }
                        return new Object[] {
                            null, netErr != null ? netErr : "加载失败，检查一下网络", Boolean.FALSE
                        };
                    }
                    // The page is cached before parsing, so even a page that parses empty is
                    // stored and served from cache for the next six hours.
                    writeFile(cache, html);
                    HtmlParser.Doc doc = HtmlParser.parse(html);
                    // An empty document is still returned, together with an error text, so the
                    // callback gets both.
                    if (doc.isEmpty()) {
                        return new Object[] {doc, "这个页面里没找到能显示的文字", Boolean.FALSE};
                    }
                    return new Object[] {doc, null, Boolean.FALSE};
                }
            },
            new Tasks.Done<Object[]>() {
                @Override
                public void onDone(Object[] r, Exception error) {
                    // The Job catches network exceptions itself, so this branch handles exceptions
                    // thrown elsewhere in it, such as from HtmlParser.parse.
                    if (error != null) {
                        cb.onDone(null, "加载失败：" + error.getMessage(), false);
                        return;
                    }
                    // The array layout is [doc, error text, fromCache flag], as built by every
                    // return in the Job.
                    cb.onDone(
                        (HtmlParser.Doc) r[0], (String) r[1], Boolean.TRUE.equals(r[2])
                    );
                }
            }
        );
    }

    /**
     * Maps exception messages to user text by substring; for example "Unable to resolve host x"
     * becomes the can't-connect message, and unmatched messages are passed through unchanged.
     */
    private static String friendly(Exception e) {
        String m = e.getMessage();
        if (m == null || m.isEmpty()) return "网络异常";
        if (m.contains("Unable to resolve host") || m.contains("UnknownHost"))
            return "连不上服务器，检查一下网络";
        if (m.contains("timed out") || m.contains("timeout"))
            return "网络超时，稍后再试";
        return m;
    }

    private static String readFile(File f) {
        // Missing, non-regular or zero-length files give null, which load treats as no cache.
        if (!f.isFile() || f.length() <= 0) return null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            ByteArrayOutputStream bos =
                new ByteArrayOutputStream((int) Math.min(f.length(), 1024 * 1024));
            byte[] buf = new byte[8192];
            int rd;
            int total = 0;
            while ((rd = in.read(buf)) != -1) {
                total += rd;
                // The total is checked before writing, so the chunk that crosses the cap is
                // dropped; with full 8192-byte reads exactly 384 chunks (3,145,728 bytes) are
                // kept.
                if (total > MAX_HTML_BYTES) break;
                bos.write(buf, 0, rd);
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        } finally {
            close(in);
        }
    }

    private static void writeFile(File f, String body) {
        File parent = f.getParentFile();
        // If the directory cannot be created, the write is skipped without any signal to the
        // caller.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            out.write(body.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // A partly written file is removed so a later readFile cannot return truncated HTML.
            deleteIfExists(f);
        } finally {
            close(out);
        }
    }

    private static void deleteIfExists(File f) {
        if (f != null && f.exists()) //noinspection ResultOfMethodCallIgnored
            f.delete();
    }

    private static void close(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (IOException ignored) { }
    }
}
