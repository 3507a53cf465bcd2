/*
 * Caches downloaded or packaged wallpaper images on disk under names derived from a SHA-256 URL
 * key, and decodes them at reduced size. fetch and thumbnail take the shared read lock of CACHE,
 * then a striped per-URL monitor, and call fetchLocked, which reuses a cached .img whose bounds
 * decode or else downloads into a temporary file, checks that it decodes as an image, renames it
 * into place and trims the directory. clear takes the write lock, so it waits for running fetches
 * and blocks new ones while it deletes. trim, serialized by TRIM, evicts least recently touched
 * files once the directory exceeds 80 MiB.
 */
package com.miretro.dashboard.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** Original-file HTTP cache and bounded decode primitives for wallpaper media. */
public final class RemoteMedia {
    /**
     * Must write the resource into destination and fail past limit bytes; fetch supplies either
     * RemoteFiles downloads or packaged-asset copies, and the three-argument fetch accepts any
     * other source.
     */
    public interface Transport {
        void download(String url, File destination, long limit) throws IOException;
    }

    /** Striped per-key locks guarding cache file access. */
    private static final Object[] LOCKS = new Object[64];
    static {
        // 64 monitors shared by all URLs; two URLs hashing to the same stripe serialize against
        // each other, which only costs concurrency.
        for (int i = 0; i < LOCKS.length; i++) LOCKS[i] = new Object();
    }
    private static final Object TRIM = new Object();
    /**
     * Fair mode lets a waiting clear take the write lock ahead of readers that arrive after it.
     */
    private static final ReentrantReadWriteLock CACHE = new ReentrantReadWriteLock(true);

    private RemoteMedia() {}

    public static Bitmap bitmap(File file, int maxDimension) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // sample doubles while the longest side exceeds twice maxDimension: a 4000x3000 file with
        // maxDimension 500 stops at 4 and decodes to 1000x750.
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maxDimension * 2) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public static Bitmap catalogThumbnail(
        Context context, String url, int width, int height, RemoteFiles.Cancellation cancellation)
        throws IOException {
        // Catalog thumbnails live in their own cache directory, separate from wallpapers.
        return thumbnail(context, new File(context.getCacheDir(), "catalog-images"), url, width, height,
            cancellation);
    }

    /** Removes only file material owned by this cache. Write lock drains readers before deletion. */
    public static boolean clear(Context context) {
        CACHE.writeLock().lock();
        try {
            File directory = directory(context);
            if (!directory.exists()) return true;
            // Matches only .img entries and image-*.tmp temporaries, the names fetchLocked
            // creates, so other files in the directory survive.
            File[] files = directory.listFiles((ignored, name) -> name.endsWith(".img")
                || name.startsWith("image-") && name.endsWith(".tmp"));
            if (files == null) return false;
            boolean deleted = true;
            for (File file : files) {
                // A failed delete counts only if the file still exists, so a file that vanished
                // first does not make the result false.
                if (file.isFile() && !file.delete() && file.exists()) deleted = false;
            }
            return deleted;
        } finally {
            CACHE.writeLock().unlock();
        }
    }

    /** Copies a packaged wallpaper asset into the cache path. */
    private static void copyBundled(Context context, String url, File out, long limit)
            throws IOException {
        String path = url.substring("asset:///".length());
        try (InputStream in = context.getAssets().open(path);
                OutputStream stream = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            long written = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Cancelled");
                written += n;
                if (written > limit) throw new IOException("Bundled wallpaper exceeds size limit");
                stream.write(buffer, 0, n);
            }
        }
    }

    private static File directory(Context context) {
        return new File(context.getCacheDir(), "wallpaper-images");
    }

    public static File fetch(Context context, String url) throws IOException {
        // Packaged asset URLs are copied out of the APK; all other URLs go through
        // RemoteFiles.download with no cancellation.
        return fetch(context, url, isBundledWallpaper(url)
            ? (u, out, limit) -> copyBundled(context, u, out, limit)
            : RemoteFiles::download);
    }

    public static File fetch(Context context, String url, Transport transport) throws IOException {
        // Read lock keeps clear() out while fetching.
        CACHE.readLock().lock();
        try {
            // Per-key lock: concurrent same-URL fetches download and validate once.
            synchronized (lock(RemoteFiles.key(url))) {
                return fetchLocked(directory(context), url, transport);
            }
        } finally {
            CACHE.readLock().unlock();
        }
    }

    private static File fetchLocked(File directory, String url, Transport transport) throws IOException {
        directory.mkdirs();
        File file = new File(directory, RemoteFiles.key(url) + ".img");
        if (file.isFile()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // Serve a cached file only if its bounds decode; otherwise drop it and download again.
            if (options.outWidth > 0 && options.outHeight > 0) {
                // Touching the timestamp moves the file to the back of trim's eviction order and
                // into its 30-second grace window.
                file.setLastModified(System.currentTimeMillis());
                return file;
            } else {
                file.delete();
            }
        }
        // The temporary file lives in the cache directory so the later rename stays on one
        // filesystem.
        File temporary = File.createTempFile("image-", ".tmp", directory);
        try {
            // Downloads and packaged copies are both capped at 40 MiB, 41,943,040 bytes.
            transport.download(url, temporary, 40L * 1024 * 1024);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(temporary.getAbsolutePath(), options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                throw new IOException("The downloaded file isn't an image.");
            }
            RemoteFiles.replace(temporary, file);
            // The new file is passed as reserve so trim never evicts the entry about to be
            // returned.
            trim(directory, file);
            return file;
        } finally {
            // After a successful rename the temporary path no longer exists, so this delete does
            // nothing; on any failure it removes the partial file.
            temporary.delete();
        }
    }

    /** Matches the packaged wallpaper asset form. */
    static boolean isBundledWallpaper(String url) {
        // File names allow only lowercase letters, digits and hyphens, so the asset path cannot
        // contain further slashes or dots.
        return url != null && url.matches("asset:///darko-wallpapers/[a-z0-9-]+\\.png");
    }

    private static Object lock(String key) {
        // Masking the sign bit keeps the index non-negative for any hashCode, including negative
        // ones.
        return LOCKS[(key.hashCode() & 0x7fffffff) % LOCKS.length];
    }

    public static InputStream open(Context context, String url) throws IOException {
        CACHE.readLock().lock();
        try {
            // The read lock is reentrant, so fetch can take it again inside; the file is opened
            // while it is held, so clear cannot delete it between fetch and open.
            return new FileInputStream(fetch(context, url));
        } finally {
            CACHE.readLock().unlock();
        }
    }

    /** Largest power-of-two sample that leaves dimensions >= requirements. */
    public static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        // Example: a 4000x3000 source for 500x400 gives 4, decoding to 1000x750, since 8 would
        // give height 375, under 400. Any non-positive argument returns 1, and the 1 << 28 cap
        // stops sample from overflowing.
        int sample = 1;
        if (width > 0 && height > 0 && reqWidth > 0 && reqHeight > 0) {
            while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight
                    && sample < (1 << 28)) sample *= 2;
        }
        return sample;
    }

    private static Bitmap thumbnail(Context context, File directory, String url, int width, int height,
            RemoteFiles.Cancellation cancellation)
            throws IOException {
        CACHE.readLock().lock();
        try {
            synchronized (lock(RemoteFiles.key(url))) {
                // Calls fetchLocked directly because both locks are already held here; only
                // network downloads receive the cancellation.
                File file = fetchLocked(directory, url, isBundledWallpaper(url)
                    ? (u, out, limit) -> copyBundled(context, u, out, limit)
                    : (u, out, limit) -> RemoteFiles.download(u, out, limit, cancellation));
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The file passed fetchLocked's bounds check, so outWidth and outHeight are
                // positive here.
                options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height);
                Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                // A file whose bounds decode can still fail a full decode; that is reported as
                // IOException rather than a null bitmap.
                if (decoded == null) throw new IOException("Thumbnail decode failed");
                return decoded;
            }
        } finally {
            CACHE.readLock().unlock();
        }
    }

    public static Bitmap thumbnail(Context context, String url, int width, int height) throws IOException {
        return thumbnail(context, url, width, height, null);
    }

    public static Bitmap thumbnail(Context context, String url, int width, int height,
            RemoteFiles.Cancellation cancellation) throws IOException {
        return thumbnail(context, directory(context), url, width, height, cancellation);
    }

    private static void trim(File directory, File reserve) {
        synchronized (TRIM) {
            // Only .img files count toward the size budget; in-flight temporaries are ignored.
            File[] files = directory.listFiles((ignored, name) -> name.endsWith(".img"));
            if (files == null) return;
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            long total = 0;
            for (File file : files) total += file.length();
            // Oldest first; files touched within the last 30 seconds are kept.
            for (File file : files) {
                // Eviction stops once total is at most 80 MiB: 85 MiB with an idle 6 MiB oldest
                // file drops to 79 MiB after one delete, while a failed delete leaves total
                // unchanged and the loop moves on.
                if (total > 80L * 1024 * 1024 && !file.equals(reserve)
                    && System.currentTimeMillis() - file.lastModified() > 30_000) {
                    long length = file.length();
                    if (file.delete()) total -= length;
                }
            }
        }
    }
}
