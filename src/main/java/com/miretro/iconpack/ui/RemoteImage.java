/*
 * Loads thumbnails into image views in the background and keeps them in a shared memory cache that
 * is bounded in bytes. load stores a Request as the view's tag. Once layout gives the view a
 * content size, the request checks the cache under a key built from the URL and that size. On a
 * miss it submits itself to a two-thread pool. The worker decodes under a striped lock and posts
 * the bitmap to the main thread, where it is applied only if the request is still the view's tag
 * and has not been cancelled.
 */
package com.miretro.iconpack.ui;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miretro.dashboard.data.RemoteFiles;
import com.miretro.dashboard.data.RemoteMedia;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Bounded, cancellable thumbnail loading into image views.
 * <p>
 * Two decode workers and a bounded queue limit concurrent work, and every
 * image view keeps only its newest request. Requests for an older URL are
 * cancelled when the view is reused.
 */
public final class RemoteImage {

    /**
     * Core and maximum are both 2, so the keep-alive time has no effect. When both threads are
     * busy and all 24 queue slots are full, execute throws RejectedExecutionException, which
     * startWhenMeasured reports as a failure.
     */
    private static final ThreadPoolExecutor WORK = new ThreadPoolExecutor(2, 2,
            0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(24));
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * This is the cache budget in bytes: one thirty-second of the heap, clamped between 512 KiB
     * and 4 MiB. For example, a 256 MiB heap gives 8 MiB, which is capped to 4 MiB. A 8 MiB heap
     * gives 256 KiB, which is raised to 512 KiB.
     */
    private static final int LIMIT = (int) Math.min(4L * 1024L * 1024L,
            Math.max(512L * 1024L, Runtime.getRuntime().maxMemory() / 32L));
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(LIMIT) {
                @Override protected int sizeOf(String key, Bitmap value) {
                    // Entries are weighed in bytes, so LIMIT and CACHE.size() are byte counts.
                    return value.getAllocationByteCount();
                }
            };
    private static final AtomicLong DECODES = new AtomicLong();
    /**
     * Both the main-thread fast path and the worker count hits, so the total covers both.
     */
    private static final AtomicLong HITS = new AtomicLong();
    /** Striped locks so that each cache key is decoded by one worker at a time. */
    private static final Object[] DECODE_LOCKS = new Object[64];
    /**
     * This flag is not synchronized. It is read and set from load, which touches views and so runs
     * on the UI thread.
     */
    private static boolean callbacksRegistered;

    static {
        for (int i = 0; i < DECODE_LOCKS.length; i++) {
            DECODE_LOCKS[i] = new Object();
        }
    }

    private RemoteImage() {
        // Utility class.
    }

    public static int activeRequests() {
        return WORK.getActiveCount();
    }

    public static int cacheLimitBytes() { return LIMIT; }

    public static int cachedBytes() { return CACHE.size(); }

    /** Cancels the slot and every descendant image request before reuse. */
    public static void cancelAll(View view) {
        // Only ImageViews tagged with a Request are cancelled. Clearing the tag makes the next
        // load start fresh instead of reusing the old request.
        if (view instanceof ImageView && view.getTag() instanceof Request) {
            ((Request) view.getTag()).cancel();
            view.setTag(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                cancelAll(group.getChildAt(i));
            }
        }
    }

    public static long decodeCount() { return DECODES.get(); }

    /**
     * Loads a thumbnail of the URL into the view. A pending request for the
     * same URL and size is kept; otherwise it is cancelled and replaced, and
     * the new one starts once layout supplies dimensions.
     */
    public static void load(Context context, ImageView view, String url,
                            Consumer<Throwable> onFailure) {
        registerCallbacks(context.getApplicationContext());
        Object tag = view.getTag();
        if (tag instanceof Request) {
            Request existing = (Request) tag;
            // An equal request is kept if it is still live. matchesSize also accepts a request
            // that is still waiting for layout (width 0), because that request will pick up the
            // size itself.
            if (existing.url.equals(url) && !existing.cancelled
                    && !existing.failed && existing.matchesSize(view)) {
                return;
            }
            existing.cancel();
            // When only the size changed, the old bitmap stays on screen until the new one
            // arrives. A different URL clears the view so it never shows the wrong image.
            if (!existing.url.equals(url)) view.setImageDrawable(null);
        } else {
            view.setImageDrawable(null);
        }
        Request request = new Request(context.getApplicationContext(),
                view, url, onFailure);
        // The tag must be set before starting, because the posted result is applied only while
        // view.getTag() is this request.
        view.setTag(request);
        request.startWhenMeasured();
    }

    /** Returns the number of memory cache hits. */
    public static long memoryHits() {
        return HITS.get();
    }

    public static int queuedRequests() {
        return WORK.getQueue().size();
    }

    private static void registerCallbacks(Context app) {
        if (callbacksRegistered) return;
        callbacksRegistered = true;
        // The application context is used, so the callback outlives any single activity.
        app.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override public void onTrimMemory(int level) {
                // Trimming happens at RUNNING_LOW and at every higher level, such as
                // RUNNING_CRITICAL, UI_HIDDEN and the background levels.
                if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                    trimMemory();
                }
            }
            @Override public void onLowMemory() { trimMemory(); }
            @Override public void onConfigurationChanged(Configuration config) {
            }
        });
    }

    /** Evicts all cached thumbnails. */
    public static void trimMemory() {
        CACHE.evictAll();
    }

    private static final class Request implements Runnable,
            View.OnLayoutChangeListener {
        /**
         * A weak reference keeps a queued or running decode from holding a discarded view in
         * memory.
         */
        final WeakReference<ImageView> target;
        final Context app;
        final String url;
        final RemoteFiles.Cancellation cancellation =
                new RemoteFiles.Cancellation();
        /**
         * This is set to null on cancel, so a cancelled request never reports a failure.
         */
        Consumer<Throwable> onFailure;
        FutureTask<Void> task;
        /**
         * The key is set in startWhenMeasured before the task is submitted, and run relies on it
         * being non-null.
         */
        String key;
        int width;
        int height;
        volatile boolean cancelled;
        volatile boolean failed;

        Request(Context app, ImageView target, String url,
                Consumer<Throwable> onFailure) {
            this.app = app;
            this.target = new WeakReference<>(target);
            this.url = url;
            this.onFailure = onFailure;
        }

        void cancel() {
            // The flag is set first, so the worker's checks before and after the lock see the
            // cancellation.
            cancelled = true;
            cancellation.cancel();
            ImageView view = target.get();
            if (view != null) view.removeOnLayoutChangeListener(this);
            if (task != null) {
                // cancel(true) interrupts a running decode. remove takes a task that has not
                // started out of the queue, so it stops holding one of the 24 slots.
                task.cancel(true);
                WORK.remove(task);
            }
            onFailure = null;
        }

        boolean matchesSize(ImageView view) {
            int w = view.getWidth() - view.getPaddingLeft()
                    - view.getPaddingRight();
            int h = view.getHeight() - view.getPaddingTop()
                    - view.getPaddingBottom();
            // The size is the content box without padding. For example, a 120x120 view with 8 px
            // padding on each side gives 104x104.
            return width == 0 || (width == w && height == h);
        }

        @Override public void onLayoutChange(View view, int left, int top,
                int right, int bottom, int oldLeft, int oldTop, int oldRight,
                int oldBottom) {
            // Every layout pass retries. startWhenMeasured removes this listener once the size is
            // positive.
            startWhenMeasured();
        }

        /** Decodes the thumbnail off the UI thread and posts the result. */
        @Override public void run() {
            Bitmap bitmap = null;
            Throwable error = null;
            try {
                if (cancelled) return;
                // Masking with MAX_VALUE clears the sign bit, so the index falls in 0..63. Equal
                // keys always share a stripe, so a second worker for the same key waits and then
                // hits the cache. Different keys may also share a stripe and wait for each other.
                synchronized (DECODE_LOCKS[(key.hashCode() & Integer.MAX_VALUE)
                        % DECODE_LOCKS.length]) {
                    // The request is checked again because it may have been cancelled while this
                    // thread waited for the lock.
                    if (cancelled) return;
                    bitmap = CACHE.get(key);
                    if (bitmap != null) {
                        HITS.incrementAndGet();
                    } else {
                        DECODES.incrementAndGet();
                        bitmap = RemoteMedia.thumbnail(app, url,
                                width, height, cancellation);
                        // A cancelled result is not cached. A bitmap larger than LIMIT is not
                        // cached either, because adding it would push out every other entry.
                        if (!cancelled
                                && bitmap.getAllocationByteCount() <= LIMIT) {
                            CACHE.put(key, bitmap);
                        }
                    }
                }
            } catch (OutOfMemoryError ex) {
                // After an out-of-memory error the cache is emptied to free memory, and the error
                // is then reported like any other failure.
                trimMemory();
                error = ex;
            } catch (Exception ex) {
                error = ex;
            }
            Bitmap loaded = bitmap;
            Throwable problem = error;
            if (cancelled) return;
            MAIN.post(() -> {
                ImageView view = target.get();
                // These checks are repeated on the main thread, because the view may have been
                // cancelled or reused for another request between the post and this run.
                if (cancelled || view == null || view.getTag() != this) return;
                if (loaded != null) view.setImageBitmap(loaded);
                else {
                    // Marking the request as failed lets the next load for the same URL retry
                    // instead of returning early.
                    failed = true;
                    Consumer<Throwable> callback = onFailure;
                    if (callback != null) {
                        // If no throwable was captured, a generic IOException is reported instead.
                        callback.accept(problem != null ? problem
                                : new IOException("Thumbnail decode failed"));
                    }
                }
            });
        }

        void startWhenMeasured() {
            ImageView view = target.get();
            if (view == null || cancelled) return;
            width = view.getWidth() - view.getPaddingLeft()
                    - view.getPaddingRight();
            height = view.getHeight() - view.getPaddingTop()
                    - view.getPaddingBottom();
            // Until the view has a positive content size, the size is reset to 0 and the request
            // waits for a layout change.
            if (width <= 0 || height <= 0) {
                width = 0;
                height = 0;
                view.addOnLayoutChangeListener(this);
                return;
            }
            view.removeOnLayoutChangeListener(this);
            // Each content size is cached separately. For example, URL "u" at 104x104 gives the
            // key "u:104x104".
            key = url + ":" + width + "x" + height;
            // A cache hit is applied right away on the UI thread, without going through the pool.
            Bitmap cached = CACHE.get(key);
            if (cached != null) {
                HITS.incrementAndGet();
                view.setImageBitmap(cached);
                return;
            }
            // The FutureTask wrapper is what lets cancel interrupt the decode and remove it from
            // the queue.
            task = new FutureTask<>(this, null);
            try {
                WORK.execute(task);
            } catch (RejectedExecutionException ex) {
                // When the pool is saturated, the request fails at once. Setting failed lets the
                // next load retry.
                failed = true;
                Consumer<Throwable> callback = onFailure;
                if (callback != null) callback.accept(ex);
            }
        }
    }
}
