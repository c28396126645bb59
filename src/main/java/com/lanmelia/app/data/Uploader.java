/*
 * Copies a file picked through a content Uri into an "upload" folder under the app cache directory
 * and returns it as a Picked holding the copy, a display name, a MIME type and the byte count.
 * copyToCache gets the name through queryName and safe, and takes the MIME type from the content
 * resolver or from guessMime. It then streams the bytes and deletes the copy when the stream fails
 * or the result is empty. The caller owns the returned copy and removes it with clear(Picked);
 * VaultRepository.upload does this once its request finishes.
 */
package com.lanmelia.app.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * 从系统文件选择器拿到文件之后，把它拷贝到应用缓存里，再给出校验通过的文件对象。
 * 
 * 先拷到临时文件，校验非空后再交给调用方。
 */
public final class Uploader {
    private Uploader() {}

    /** 一次选中的文件：临时缓存文件 + 显示名 + 类型 + 大小。用完后由 clear() 删掉。 */
    public static final class Picked {
        public final File file;
        public final String name;
        public final String mime;
        public final long size;

        public Picked(File file, String name, String mime, long size) {
            this.file = file;
            this.name = name;
            this.mime = mime;
            this.size = size;
        }
    }

    public interface Callback {
        void onReady(Picked picked, String error);
    }

    /**
     * 把 uri 拷进缓存目录；文件为空时删掉临时文件并抛出异常。
     */
    public static Picked copyToCache(Context ctx, Uri uri) throws IOException {
        if (uri == null) throw new IllegalArgumentException("没有选中文件");

        String display = queryName(ctx, uri);
        String mime = ctx.getContentResolver().getType(uri);
        if (mime == null || mime.isEmpty()) mime = guessMime(display);

        File dir = new File(ctx.getCacheDir(), "upload");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("创建临时目录失败");
        }

        // The millisecond prefix keeps two picks with the same name apart. display has already
        // passed through safe, so it holds no path separators and dst stays inside dir.
        File dst = new File(dir, "up_" + System.currentTimeMillis() + "_" + display);

        InputStream in = ctx.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("读不到这个文件");

        // out is opened inside the try, so in is closed even when the file cannot be created. A
        // copy that breaks off is deleted.
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            // A 64 KiB buffer; only the n bytes each read returned are written, so a short last
            // read adds no stale bytes.
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            clear(dst);
            throw e;
        } finally {
            try { in.close(); } catch (Exception ignored) {}
            try { if (out != null) out.close(); } catch (Exception ignored) {}
        }

        // A zero-length copy is rejected. The size stored in Picked is read back from the file on
        // disk, not from any column the provider reports.
        if (dst.length() <= 0) {
            clear(dst);
            throw new IOException("这个文件是空的");
        }
        return new Picked(dst, display, mime, dst.length());
    }

    /**
     * Null-tolerant; the file is deleted only if it still exists.
     */
    public static void clear(Picked picked) {
        if (picked != null) clear(picked.file);
    }

    /**
     * Only the final extension is matched, case-insensitively: "Photo.JPG" lowercases to
     * "photo.jpg" and gives image/jpeg. Any extension not listed falls back to
     * application/octet-stream.
     */
    private static String guessMime(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".txt")) return "text/plain";
        if (n.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    /**
     * Reads DISPLAY_NAME from the first row and trims it. Any query error is swallowed, so the
     * name falls back to the Uri's last path segment, then "upload.bin". Every result passes
     * through safe.
     */
    private static String queryName(Context ctx, Uri uri) {
        String result = null;
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String v = cursor.getString(idx);
                    if (v != null && !v.trim().isEmpty()) {
                        result = v.trim();
                    }
                }
            }
        } catch (Exception ignored) {
            // fallback below
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Exception ignored) {}
            }
        }

        if (result == null) {
            result = uri.getLastPathSegment();
            if (result == null || result.isEmpty()) result = "upload.bin";
        }
        return safe(result);
    }

    private static String safe(String name) {
        // Backslash, slash and colon become underscores. Names over 100 chars keep an extension of
        // at most 10 chars, dot included. A 120-char name ending ".pdf" has its dot at 116, so ext
        // is ".pdf" and the first 96 chars plus ".pdf" give 100.
        String v = name.replace('\\', '_').replace('/', '_').replace(':', '_').trim();
        if (v.length() > 100) {
            int dot = v.lastIndexOf('.');
            String ext = (dot > 0 && v.length() - dot <= 10) ? v.substring(dot) : "";
            v = v.substring(0, 100 - ext.length()) + ext;
        }
        // A name that trims to nothing, such as "   ", becomes "upload.bin".
        return v.isEmpty() ? "upload.bin" : v;
    }

    /**
     * The result of delete is ignored, so a file that cannot be removed stays in the cache without
     * an error.
     */
    private static void clear(File f) {
        if (f == null) return;
        if (f.exists()) f.delete();
    }

    /**
     * Steps by 1024. 1536 gives "1.5 KB", 5,242,880 gives "5.00 MB", and zero or negative gives "0
     * B".
     */
    public static String readable(long b) {
        if (b <= 0) return "0 B";
        if (b < 1024) return b + " B";
        double kb = b / 1024D;
        if (kb < 1024D) return String.format(Locale.US, "%.1f KB", kb);
        double mb = kb / 1024D;
        if (mb < 1024D) return String.format(Locale.US, "%.2f MB", mb);
        return String.format(Locale.US, "%.2f GB", mb / 1024D);
    }
}
