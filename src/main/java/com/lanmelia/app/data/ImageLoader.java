/*
 * Fetches images over Http, decodes them downsampled to RGB_565, and keeps them in a process-wide
 * LruCache keyed by URL and sized by bitmap bytes. load answers a cache hit straight away on the
 * caller's thread. On a miss it hands download, decode and cache insert to Tasks.run and reports
 * the outcome through Callback as a bitmap or an error message.
 */
package com.lanmelia.app.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.IOException;

public final class ImageLoader {

    /** 单张图片下载上限（字节）。 */
    private static final int MAX_DOWNLOAD = 6 * 1024 * 1024;
    /**
     * The cache budget is in bytes, because sizeOf returns getByteCount. With RGB_565 at 2 bytes
     * per pixel, a 1000x1500 bitmap costs 3,000,000, so four of them fit in 12,582,912.
     */
    private static final int MAX_BYTES = 12 * 1024 * 1024;

    private static LruCache<String, Bitmap> cache;

    private ImageLoader() {
    }

    /**
     * Created lazily under the class lock, so load and worker threads always share one instance.
     */
    private static synchronized LruCache<String, Bitmap> cache() {
        if (cache == null) {
            cache = new LruCache<String, Bitmap>(MAX_BYTES) {
                @Override
                public int sizeOf(String key, Bitmap value) {
                    return value == null ? 0 : value.getByteCount();
                }
            };
        }
        return cache;
    }

    /**
     * Evicts every entry. Bitmaps already handed to callers are not recycled here and stay usable.
     */
    public static void trim() {
        synchronized (ImageLoader.class) {
            if (cache != null) {
                cache.evictAll();
            }
        }
    }

    public interface Callback {
        void onDone(Bitmap bitmap, String error);
    }

    /**
     * 在后台拉取图片并按 targetWidth 解码后回调。
     * 相同 url 的图片会命中 LruCache，避免重复下载/解码。
     */
    public static void load(final String url, final int targetWidth, final Callback cb) {
        if (url == null || url.isEmpty()) {
            cb.onDone(null, "没有图片地址");
            return;
        }
        Bitmap cached = cache().get(url);
        // A cached bitmap that has been recycled counts as a miss and is fetched again.
        if (cached != null && !cached.isRecycled()) {
            cb.onDone(cached, null);
            return;
        }
        Tasks.run(new Tasks.Job<Bitmap>() {
            @Override
            public Bitmap run() throws IOException {
                byte[] data = Http.getBytes(url, MAX_DOWNLOAD);
                if (data.length == 0) throw new IOException("图片是空的");
                Bitmap bmp = decode(data, targetWidth);
                if (bmp == null) throw new IOException("图片格式不认识");
                // The put happens on the worker. Two loads of the same URL in flight both
                // download, and the later put replaces the earlier one.
                cache().put(url, bmp);
                return bmp;
            }
        }, new Tasks.Done<Bitmap>() {
            @Override
            public void onDone(Bitmap result, Exception error) {
                cb.onDone(result, error == null ? null : error.getMessage());
            }
        });
    }

    /**
     * Reads only the bounds first, then picks a power-of-two inSampleSize. Example: width 4000
     * with targetWidth 500 gives sample 2 (2000>1000), then 4 (1000 is not >1000), so the decoded width
     * is 1000, at most twice the target. A targetWidth of zero or less is treated as 1.
     */
    private static Bitmap decode(byte[] data, int targetWidth) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        int w = opts.outWidth;
        int h = opts.outHeight;
        if (w <= 0 || h <= 0) return null;

        int maxLen = Math.max(1, targetWidth);
        int inSample = 1;
        while (w / inSample > maxLen * 2 && inSample < 32) {
            inSample *= 2;
        }
        // OOM 兜底：如果 estimated 太大
        long estimated = (long) w * h / (inSample * (long) inSample);
        // Then keeps the pixel count at or under 8,000,000. Example: a 4000x3000 image at sample 4
        // gives 750,000, so no further doubling happens.
        while (estimated > 2000 * 4000 && inSample < 64) {
            inSample *= 2;
            estimated = (long) w * h / (inSample * (long) inSample);
        }

        BitmapFactory.Options dec = new BitmapFactory.Options();
        dec.inSampleSize = inSample;
        // RGB_565 uses half the memory of ARGB_8888 but drops alpha. An OutOfMemoryError during
        // decode returns null, which load reports as an unknown format.
        dec.inPreferredConfig = Bitmap.Config.RGB_565;
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length, dec);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
