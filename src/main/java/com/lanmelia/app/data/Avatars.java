/*
 * Shows user avatars in ImageViews as circles, falling back to a coloured letter tile made from
 * the nickname. load paints the tile at once, then in a Tasks job reads the cached file or
 * downloads the image, stores the bytes and decodes a downsampled bitmap. That bitmap replaces the
 * tile only if the view's URL tag still matches. Cache files are keyed by the fully resolved URL,
 * so invalidate removes the right file only because it resolves paths through urlOf exactly as
 * load does.
 */
package com.lanmelia.app.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.lanmelia.app.R;
import com.lanmelia.app.logic.ThemePalette;
import com.lanmelia.app.logic.Urls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * 头像：服务端给路径或完整 URL，拼根域名拉取，磁盘缓存 files/avatars/，圆图显示。
 */
public final class Avatars {

    private static final String DIR = "avatars";
    /**
     * Byte limit handed to Http.getBytes: 3 MiB, i.e. 3,145,728 bytes.
     */
    private static final int MAX_DOWNLOAD = 3 * 1024 * 1024;

    /**
     * Tile backgrounds; colorOf picks one by nickname hash.
     */
    private static final int[] COLORS = {
            0xFF22D3EE, 0xFF6366F1, 0xFFF472B6, 0xFF34D399,
            0xFFFBBF24, 0xFF60A5FA, 0xFFA78BFA, 0xFFFB7185,
            0xFF2DD4BF, 0xFFF59E0B,
    };

    private Avatars() {}

    /**
     * Absolute http or https URLs pass through; anything else is a site path that gains a leading
     * slash if needed, so "u/7.png" and "/u/7.png" resolve to the same URL. Null or blank gives
     * "".
     */
    public static String urlOf(String avatarPath) {
        if (avatarPath == null || avatarPath.trim().isEmpty()) return "";
        String v = avatarPath.trim();
        if (v.startsWith("http://") || v.startsWith("https://")) return v;
        if (!v.startsWith("/")) v = "/" + v;
        return "https://app.example" + v;
    }

    /**
     * 有地址则加载远程头像，没有就按昵称生成字母头像。
     */
    public static void load(ImageView v, String avatarPath, String nickname, int sizeDp) {
        if (v == null) return;
        Context appCtx = v.getContext().getApplicationContext();
        // sizeDp is scaled by density: 40 at density 2.75 gives 110 px.
        int px = Math.max(1, Math.round(sizeDp * appCtx.getResources().getDisplayMetrics().density));
        String url = urlOf(avatarPath);
        if (url.isEmpty()) {
            v.setImageDrawable(toCircle(placeholder(appCtx, nickname, px), appCtx));
            // A reused view may still wait for an earlier user's download; the empty tag makes it stale.
            v.setTag(R.id.tag_avatar_url, url);
            return;
        }
        // 先铺字母，网络返回后再换；列表复用时用 tag 防串位
        v.setImageDrawable(toCircle(placeholder(appCtx, nickname, px), appCtx));
        Tasks.run(new Tasks.Job<Bitmap>() {
            public Bitmap run() {
                File file = cacheFileFor(appCtx, url);
                Bitmap bmp = decodeCachedFile(file, px);
                if (bmp != null) return bmp;
                try {
                    byte[] bytes = Http.getBytes(url, MAX_DOWNLOAD);
                    // Any download error or Throwable is swallowed and yields null, which leaves
                    // the tile in place.
                    if (bytes.length == 0) return null;
                    // Bytes are cached before decoding; if the cached copy later fails to decode,
                    // the next load falls through to a fresh download that rewrites the file.
                    writeBytes(file, bytes);
                    return decodeBytes(bytes, px);
                } catch (Throwable ignore) {
                    return null;
                }
            }
        }, new Tasks.Done<Bitmap>() {
            public void onDone(Bitmap bmp, Exception err) {
                if (bmp == null) return;
                Object tag = v.getTag(R.id.tag_avatar_url);
                // A missing tag is accepted; a different tag means the view was rebound to another
                // avatar, so this result is dropped.
                if (tag != null && !url.equals(tag)) return;
                v.setImageDrawable(toCircle(bmp, appCtx));
            }
        });
        v.setTag(R.id.tag_avatar_url, url);
    }

    /** 删除该头像的本地缓存。 */
    public static void invalidate(Context ctx, String avatarPath) {
        // Only the disk copy is removed; a view already showing the old bitmap keeps it until
        // loaded again.
        String url = urlOf(avatarPath);
        if (url.isEmpty()) return;
        File f = cacheFileFor(ctx.getApplicationContext(), url);
        if (f.exists()) f.delete();
    }

    private static File cacheFileFor(Context ctx, String url) {
        File dir = new File(ctx.getFilesDir(), DIR);
        return new File(dir, Urls.md5(url) + ".img");
    }

    private static RoundedBitmapDrawable toCircle(Bitmap bmp, Context ctx) {
        RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(ctx.getResources(), bmp);
        d.setCircular(true);
        d.setAntiAlias(true);
        return d;
    }

    /**
     * A missing or empty file returns null untouched; only a throw while reading or decoding
     * deletes the file.
     */
    private static Bitmap decodeCachedFile(File file, int targetPx) {
        if (file == null || !file.isFile() || file.length() <= 0) return null;
        try {
            byte[] bytes = readAll(file);
            return decodeBytes(bytes, targetPx);
        } catch (Throwable readError) {
            // 坏缓存删掉，下次重新拉
            file.delete();
            return null;
        }
    }

    private static Bitmap decodeBytes(byte[] bytes, int targetPx) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // The bounds pass allocates no pixels; a non-positive width means the bytes are not a
        // decodable image.
        if (bounds.outWidth <= 0) return null;
        // Sample doubles while the scaled width exceeds twice the target, up to 16; only width
        // counts. For width 1024 and 110 px: 1024 > 220 gives 2, 512 gives 4, 256 gives 8, and 128
        // stops, so the bitmap is 128 wide.
        int sample = 1;
        int w = bounds.outWidth;
        while (w / sample > targetPx * 2 && sample < 16) sample *= 2;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private static byte[] readAll(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            try { in.close(); } catch (Exception ignore) {}
        }
    }

    private static void writeBytes(File file, byte[] bytes) {
        File parent = file.getParentFile();
        // If the directory cannot be created, the image is simply not cached.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bytes);
        } catch (Exception ignore) {
            // A failed write removes the partial file so it is not read later as a cache entry.
            file.delete();
        } finally {
            if (out != null) {
                try { out.close(); } catch (Exception ignore) {}
            }
        }
    }

    /** 按昵称首字生成的字母底图。 */
    public static Bitmap placeholder(Context ctx, String nickname, int px) {
        String first = firstChar(nickname);
        int bg = colorOf(nickname);
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(bg);
        if (!first.isEmpty()) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(ThemePalette.onColorFor(bg));
            p.setTypeface(Typeface.DEFAULT_BOLD);
            // The letter is drawn at 46% of the tile side, e.g. 50.6 px on a 110 px tile.
            p.setTextSize(px * 0.46f);
            p.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            p.getTextBounds(first, 0, first.length(), bounds);
            // ascent is negative and descent positive, so subtracting half their sum lowers the
            // baseline until the glyph's vertical extent is centred on px / 2.
            float y = px / 2f - (p.getFontMetrics().ascent + p.getFontMetrics().descent) / 2f;
            canvas.drawText(first, px / 2f, y, p);
        }
        return bmp;
    }

    private static int colorOf(String nickname) {
        if (nickname == null || nickname.isEmpty()) return COLORS[0];
        // The same nickname always maps to the same one of the 10 colours. Null or empty uses the
        // first colour.
        // The remainder is taken before abs, which Integer.MIN_VALUE would leave negative.
        return COLORS[Math.abs(nickname.hashCode() % COLORS.length)];
    }

    private static String firstChar(String nickname) {
        if (nickname == null) return "?";
        for (int i = 0; i < nickname.length(); i++) {
            char c = nickname.charAt(i);
            // Takes the first letter or digit, or any char in the U+4E00 to U+9FFF range, so
            // leading spaces and punctuation are skipped: "  lan" gives "L". Null or a string with
            // no such char gives "?".
            if (Character.isLetterOrDigit(c) || (c >= 0x4E00 && c <= 0x9FFF)) {
                return String.valueOf(c).toUpperCase(Locale.CHINA);
            }
        }
        return "?";
    }
}
