/*
 * Streams HTTPS resources into files or memory under a byte limit, with a bounded redirect chain
 * and optional cancellation. download and read both delegate to transfer, which opens one
 * connection per hop, follows redirects itself, and checks both the declared length and the
 * running byte count against the limit. A Cancellation shared with another thread records the
 * connection in use so cancel can disconnect it, handing the disconnect to a single daemon worker
 * so the cancelling thread does not block on network teardown. key hashes a URL into a hex name
 * usable as a file name, and replace renames a finished temporary file over its destination.
 */
package com.miretro.dashboard.data;

import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import com.miretro.dashboard.Navigator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Size-limited HTTPS download and cache-file primitives. */
public final class RemoteFiles {
    /** Runs connection disconnects off the cancelling thread. */
    private static final ThreadPoolExecutor CANCEL_WORK =
        new ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(16),
            work -> {
                // One worker with a 16-slot queue; when the queue is full AbortPolicy makes
                // execute throw, which cancel catches. The thread is a daemon so queued
                // disconnects never keep the process alive.
                Thread thread = new Thread(work, "media-disconnect");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    /** Cancels the active connection of a transfer; once cancelled, further attaches fail. */
    public static final class Cancellation {
        private HttpURLConnection active;
        private boolean cancelled;

        /**
         * transfer calls this before each request, so after cancel no redirect hop or new request
         * can start.
         */
        synchronized void attach(HttpURLConnection connection) throws InterruptedIOException {
            if (cancelled) throw new InterruptedIOException("Cancelled");
            active = connection;
        }

        synchronized void detach(HttpURLConnection connection) {
            // Identity comparison keeps a late detach of an earlier hop from clearing a newer
            // connection.
            if (active == connection) active = null;
        }

        public void cancel() {
            HttpURLConnection connection;
            synchronized (this) {
                // Only the first call marks the state and takes the connection, so this path
                // disconnects it at most once.
                if (cancelled) return;
                cancelled = true;
                connection = active;
                active = null;
            }
            // The disconnect runs on the worker, outside the monitor, so attach and detach never
            // wait behind network teardown.
            if (connection != null) {
                try {
                    CANCEL_WORK.execute(() -> {
                        try {
                            connection.disconnect();
                        } catch (RuntimeException e) {
                            Log.w("RemoteFiles",
                                    "Cancellation close: " + e.getClass().getSimpleName());
                        }
                    });
                } catch (RejectedExecutionException e) {
                    // The interrupted transfer still owns the connection lifecycle.
                    Log.w("RemoteFiles",
                        "Cancellation close queue full; interrupted transfer owns cleanup");
                }
            }
        }
    }

    /** Non-200 HTTP outcome carrying the response status. */
    public static final class HttpStatusException extends IOException {
        /**
         * Lets callers branch on the code, for example 404 versus 503, without parsing the
         * message.
         */
        public final int status;
        public HttpStatusException(int status) {
            super("Server returned HTTP " + status);
            this.status = status;
        }
    }

    private RemoteFiles() {}

    public static void download(String url, File destination, long limit) throws IOException {
        download(url, destination, limit, null);
    }

    public static void download(String url, File destination, long limit, Cancellation cancellation)
            throws IOException {
        // FileOutputStream truncates the destination before the transfer starts, so a failed
        // download leaves a partial or empty file; RemoteMedia downloads into a temporary file and
        // renames it only after validation.
        try (OutputStream stream = new FileOutputStream(destination)) {
            transfer(url, stream, limit, cancellation);
        }
    }

    public static String key(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
            // key; a negative byte formats as its unsigned value, so -1 becomes ff.
            for (byte value : digest) key.append(String.format(Locale.ROOT, "%02x", value));
            return key.toString();
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * The whole body is buffered in memory, so limit also bounds the returned array.
     */
    public static byte[] read(String url, long limit) throws IOException {
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            transfer(url, stream, limit, null);
            return stream.toByteArray();
        }
    }

    public static byte[] readBytes(File file) throws IOException {
        try (InputStream input = new FileInputStream(file);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) output.write(buffer, 0, n);
            return output.toByteArray();
        }
    }

    /** Same-filesystem atomic publication without deleting before its replacement exists. */
    public static void replace(File source, File destination) throws IOException {
        try {
            // rename replaces an existing destination in one step but fails with EXDEV across
            // filesystems, so source and destination must be on the same mount.
            Os.rename(source.getAbsolutePath(), destination.getAbsolutePath());
        } catch (ErrnoException e) {
            throw new IOException("Cannot replace cached file", e);
        }
    }

    private static void transfer(String url, OutputStream output, long limit, Cancellation cancellation)
            throws IOException {
        String current = url;
        // redirect runs 0 to 3, so the original request plus three redirects are allowed; a
        // redirect on the fourth hop ends the loop with Too many redirects.
        for (int redirect = 0; redirect <= 3; redirect++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Cancelled");
            // Every hop, redirect targets included, is rechecked with Navigator.safeUrl before
            // connecting.
            if (!Navigator.safeUrl(current)) {
                throw new IOException("A valid HTTPS address is required.");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            // Redirects are followed by hand so each target passes the check above and counts
            // against the hop limit.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json,image/*;q=0.9,*/*;q=0.5");
            try {
                if (cancellation != null) cancellation.attach(connection);
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String next = connection.getHeaderField("Location");
                    if (next == null) throw new IOException("Invalid redirect.");
                    // A relative Location such as /img/a.png resolves against the current URL's
                    // scheme and host.
                    current = new URL(new URL(current), next).toString();
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    // The response body of an error page is not consumed.
                    throw new HttpStatusException(status);
                }
                // getContentLength returns -1 when the length is unknown or beyond int range, so
                // only a declared oversize fails early; the read loop enforces the limit
                // regardless.
                long declared = connection.getContentLength();
                if (declared > limit) throw new IOException("This download exceeds the size limit.");
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[16_384];
                    long written = 0;
                    for (int n; (n = input.read(buffer)) != -1; ) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Cancelled");
                        written += n;
                        // Checked before writing, so output never receives more than limit bytes:
                        // with limit 100 and two 64-byte reads, written reaches 128 and the second
                        // chunk is never written.
                        if (written > limit) throw new IOException("This download exceeds the size limit.");
                        output.write(buffer, 0, n);
                    }
                }
                return;
            } finally {
                // Detaching first clears active, so a later cancel does not queue a second
                // disconnect for this connection.
                if (cancellation != null) cancellation.detach(connection);
                connection.disconnect();
            }
        }
        throw new IOException("Too many redirects.");
    }
}
