/*
 * Decodes images either from HTTPS URLs through RemoteMedia or from flat asset names through
 * PackAssets, downsampling assets to about twice a requested bound. load runs those decodes on a
 * two-thread pool and keeps results in a shared memory cache keyed by name and bound. It posts
 * each result back to the main thread, and applies it only if the target view still shows the same
 * request. dimensions reads only an asset's header to report its pixel size.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.miretro.dashboard.data.RemoteMedia;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Bounded-memory image decoder for app assets and HTTPS media. */
public final class AssetImages {
    /**
     * Two background threads shared by every load call.
     */
    private static final ExecutorService WORK = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Capacity is measured in bitmap bytes, 12 MiB in total; least recently used entries are
     * evicted first.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(12 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    private AssetImages() {}

    /** Decodes at most roughly twice the requested display bound and never loads an unsafe path. */
    public static Bitmap decode(Context context, String image, int maximum) {
        // HTTPS values skip the asset path and the sampling loop; any failure returns null.
        if (image != null && image.startsWith("https://")) {
            try { return RemoteMedia.bitmap(RemoteMedia.fetch(context, image), maximum); }
            catch (Exception ignored) { return null; }
        }
        // Only plain names without a slash or backslash reach PackAssets; null also returns null
        // here.
        if (image == null || image.contains("/") || image.contains("\\")) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This pass reads only the header and consumes the stream, so the real decode reopens
            // the asset.
            try (InputStream input = PackAssets.open(context, image)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            // The sample doubles until the longer side fits within twice maximum. Example: a 2000
            // px side with maximum 256 gives a limit of 512. 2000 and 1000 exceed it and 500 does
            // not, so the sample is 4.
            int sample = 1;
            int largest = Math.max(bounds.outWidth, bounds.outHeight);
            while (largest / sample > maximum * 2) sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            try (InputStream input = PackAssets.open(context, image)) {
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (Exception exception) {
            return null;
        }
    }

    public static String dimensions(Context context, String image) {
        try (InputStream input = PackAssets.open(context, image)) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, bounds);
            // Returns width × height with " px", or an empty string when the header gave no width.
            return bounds.outWidth > 0 ? bounds.outWidth + " × " + bounds.outHeight + " px" : "";
        } catch (Exception exception) {
            return "";
        }
    }

    /** Loads asynchronously; stale callbacks cannot replace a recycled view. */
    public static void load(
            Context context, ImageView view, String image, int maximum) {
        // The bound is part of the key, so one image requested at two sizes is cached twice.
        String key = image + ":" + maximum;
        // The tag is set first so a pending decode for an earlier key sees a mismatch. Clearing
        // the drawable keeps a recycled view from showing its previous image while it waits.
        view.setTag(key);
        view.setImageDrawable(null);
        Bitmap cached = CACHE.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // The task holds only the application context and a weak reference, so a queued decode
        // does not keep the view alive.
        Context app = context.getApplicationContext();
        WeakReference<ImageView> target = new WeakReference<>(view);
        WORK.execute(() -> {
            Bitmap bitmap = decode(app, image, maximum);
            // On a failed decode the view stays empty.
            if (bitmap == null) return;
            // Cached even if the view has moved on, so a later request with the same key is a
            // synchronous hit.
            CACHE.put(key, bitmap);
            MAIN.post(() -> {
                ImageView current = target.get();
                // Applies the bitmap only if the view still exists and its tag still equals this
                // request's key.
                if (current != null && key.equals(current.getTag())) current.setImageBitmap(bitmap);
            });
        });
    }
}
