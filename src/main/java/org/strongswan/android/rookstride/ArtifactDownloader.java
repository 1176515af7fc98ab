/*
 * Downloads a catalog asset over HTTPS into a private cache directory and keeps it only when its
 * byte count and SHA-256 match the asset, reusing a cached copy named by that hash. acquire
 * registers one process-wide Transfer in ACTIVE and runs acquireOnWorker on a single worker thread
 * while the caller waits a bounded time; on timeout or interrupt it cancels the transfer, which
 * disconnects the open connection on a cleanup thread. acquireOnWorker tries each source on the
 * primary transport and then on its fallback, and download follows redirects, streams into a
 * protected temporary file and publishes it by atomic move. accept installs a caller-supplied
 * stream the same way.
 */
package org.strongswan.android.rookstride;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

public final class ArtifactDownloader {
    /**
     * Opens HTTPS connections on a chosen network; fallback supplies a second transport for one
     * more pass over all sources, or null (the default) when there is none.
     */
    public interface Transport {
        HttpsURLConnection open(URL address) throws IOException;
        default Transport fallback() throws IOException { return null; }
    }
    /**
     * Supplies the input for accept, which closes the stream once copying ends.
     */
    public interface Stream { InputStream open() throws Exception; }
    /**
     * Retryable failure: acquireOnWorker moves on to the next source when it sees one, and
     * checkTime throws it when the deadline passes.
     */
    static final class Unavailable extends IOException {
        Unavailable() { super("The public component could not be downloaded. Check this phone's internet access."); }
    }
    /**
     * Thrown for any status that is not 200, a redirect or one of the retryable codes.
     */
    private static final class OriginRejected extends IOException {
        OriginRejected() { super("The official public component download was rejected."); }
    }
    /**
     * Resolves the canonical form of the given directory and returns its public-components child,
     * refusing a base that is not a directory or a child that is a symbolic link; it does not
     * create the child.
     */
    static File privateCache(File files) throws IOException {
        File canonical = files.getCanonicalFile();
        if (!canonical.isDirectory()) throw new IOException("The phone's private cache is unavailable.");
        File result = new File(canonical, "public-components");
        if (Files.isSymbolicLink(result.toPath())) throw new IOException("Unexpected public component cache link.");
        return result;
    }

    /**
     * 180 seconds in nanoseconds: the upper bound on a worker transfer and the fixed budget accept
     * gives its stream.
     */
    private static final long DEADLINE_NS = 180_000_000_000L;
    /**
     * Holds the one transfer in progress across all instances; acquire refuses to start while it
     * is non-null, and it is cleared when the worker task ends or when a never-started transfer is
     * cancelled.
     */
    private static final AtomicReference<Transfer> ACTIVE = new AtomicReference<>();

    private final PublicArtifactCatalog catalog;
    private final File cache;
    private final Transport transport;
    private final long callerTimeoutMillis;
    /**
     * Per-acquire state shared by the caller thread and the worker; started and cleanupScheduled
     * are touched only under the Transfer's lock, while cancelled and current are volatile so
     * check and download can read and write them without it.
     */
    private final static class Transfer {
        volatile boolean cancelled;
        boolean started;
        boolean cleanupScheduled;
        volatile HttpsURLConnection current;

        /**
         * Called between worker steps; cancellation raises InterruptedIOException, which
         * transientNetwork never turns into a retry, and a passed deadline raises Unavailable
         * through checkTime.
         */
        void check(long deadline) throws IOException {
            if (cancelled) throw new InterruptedIOException("Public component preparation was interrupted.");
            checkTime(deadline);
        }
        // Marks the transfer cancelled and disconnects the open connection off the caller's thread.
        void cancel() {
            final HttpsURLConnection connection;
            synchronized (this) {
                cancelled = true;
                // If the worker never set started, its finally block may never run to clear
                // ACTIVE, so cancel releases the slot itself; once started, the worker's finally
                // does it.
                if (!started) ACTIVE.compareAndSet(this, null);
                connection = current;
                // At most one disconnect is queued per transfer, and none when no connection is
                // open yet; download's check right after setting current catches a cancel that
                // came before it.
                if (connection == null || cleanupScheduled) return;
                cleanupScheduled = true;
            }
            // Disconnecting on CLEANUP keeps a possibly blocking disconnect off the caller's
            // thread; if CLEANUP's thread and its one queue slot are both taken, the rejection is
            // ignored and this cancel disconnects nothing.
            try { CLEANUP.execute(() -> {
                try {
                    connection.disconnect();
                } catch (RuntimeException ignored) {
                }
            }); } catch (RejectedExecutionException ignored) {}
        }
    }

    /**
     * One daemon thread with a one-slot queue; any further submit is refused by AbortPolicy, which
     * acquire reports as an unavailable worker.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), task -> {
                Thread worker = new Thread(task, "rookstride-public-https");
                worker.setDaemon(true);
                return worker;
            }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Same shape as WORKER but separate, so a disconnect can run while the worker thread is
     * blocked in network I/O.
     */
    private static final ThreadPoolExecutor CLEANUP = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), task -> {
                Thread worker = new Thread(task, "rookstride-public-https-close");
                worker.setDaemon(true);
                return worker;
            }, new ThreadPoolExecutor.AbortPolicy());

    public ArtifactDownloader(PublicArtifactCatalog catalog, File cache,
                            Transport transport) throws IOException {
        // Uses the 180-second maximum as the caller's wait.
        this(catalog, cache, transport, 180_000L);
    }

    ArtifactDownloader(PublicArtifactCatalog catalog, File cache, Transport transport,
                       long callerTimeoutMillis) throws IOException {
        // The caller's wait must lie in 1..180000 ms, so it never exceeds DEADLINE_NS.
        if (callerTimeoutMillis <= 0L || callerTimeoutMillis > 180_000L)
            throw new IOException("Invalid public component deadline.");
        this.catalog = catalog;
        this.cache = cache;
        this.transport = transport;
        this.callerTimeoutMillis = callerTimeoutMillis;
        // Checks, and creates if missing, the cache directory so a bad location fails at
        // construction.
        safeCache(cache);
    }
    /**
     * Returns a verified cached file at once; otherwise runs the download on WORKER and waits at
     * most callerTimeoutMillis, rethrowing the worker's own exception.
     */
    public File acquire(PublicArtifactCatalog.Asset asset) throws Exception {
        // Long.MAX_VALUE disables the deadline, so this fails only when the calling thread is
        // already interrupted.
        checkTime(Long.MAX_VALUE);
        File cached = cached(asset);
        if (cached != null) return cached;
        Transfer transfer = new Transfer();
        // A transfer still winding down after an earlier timeout keeps the slot and blocks new
        // acquisitions until its worker finishes.
        if (!ACTIVE.compareAndSet(null, transfer))
            throw new IOException("A previous public component download is still stopping. Try again shortly.");
        Future<File> acquisition;
        try {
            acquisition = WORKER.submit(() -> {
                try {
                    // Checking cancelled and setting started under the lock means either cancel
                    // sees started false and clears ACTIVE itself, or the task is marked started
                    // and its finally clears it.
                    synchronized (transfer) {
                        if (transfer.cancelled)
                            throw new InterruptedIOException("Public component preparation was interrupted.");
                        transfer.started = true;
                    }
                    return acquireOnWorker(asset, transfer);
                } finally {
                    // compareAndSet leaves alone a newer transfer that took the slot after a
                    // cancel released this one.
                    ACTIVE.compareAndSet(transfer, null);
                }
            });
        } catch (RejectedExecutionException rejected) {
            // No task will run to release the slot, so it is released here.
            ACTIVE.compareAndSet(transfer, null);
            throw new IOException("The public component download worker is unavailable.", rejected);
        }
        try {
            return acquisition.get(callerTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException timeout) {
            // cancel(true) interrupts the worker so its next checkTime fails; transfer.cancel also
            // disconnects the socket, since a blocking socket read does not react to a thread
            // interrupt.
            acquisition.cancel(true);
            transfer.cancel();
            throw new Unavailable();
        } catch (InterruptedException interrupted) {
            acquisition.cancel(true);
            transfer.cancel();
            // get cleared the interrupt flag, so it is set again before reporting the
            // interruption.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Public component preparation was interrupted.");
        } catch (ExecutionException failed) {
            Throwable cause = failed.getCause();
            // Unwraps the worker's exception so callers see Unavailable, OriginRejected or the
            // original IOException rather than ExecutionException.
            if (cause instanceof Exception) throw (Exception) cause;
            throw new IOException("Public component preparation failed.", cause);
        }
    }

    /**
     * True while any transfer holds the ACTIVE slot, including one still stopping after its caller
     * gave up.
     */
    static boolean downloadBusy() {
        return ACTIVE.get() != null;
    }

    // Tries every source on the given transport, then once more on its fallback transport.
    private File acquireOnWorker(PublicArtifactCatalog.Asset asset, Transfer transfer)
            throws Exception {
        // The deadline is the smaller of DEADLINE_NS and the caller's wait, measured from when the
        // task starts running rather than from submission.
        long deadline = System.nanoTime() + Math.min(DEADLINE_NS,
                TimeUnit.MILLISECONDS.toNanos(callerTimeoutMillis));
        Transport current = transport;
        // Remembers the last Unavailable so the final error is a real retryable failure when one
        // occurred.
        Unavailable fastFailure = null;
        // At most two passes: the primary transport, then the one its fallback returns if that is
        // non-null.
        for (int network = 0; network < 2 && current != null; network += 1) {
            for (int index = 0; index < asset.sources.size(); index += 1) {
                PublicArtifactCatalog.Source source = asset.sources.get(index);
                transfer.check(deadline);
                try {
                    return download(asset, source, current, deadline, transfer);
                } catch (Unavailable unavailable) {
                    fastFailure = unavailable;
                } catch (OriginRejected rejected) {
                    // An origin rejection from the last source ends the whole attempt, fallback
                    // pass included; one from an earlier source moves on to the next source.
                    if (index + 1 == asset.sources.size()) throw rejected;
                }
            }
            // Only the first pass asks for a fallback; setting null after the second pass ends the
            // loop.
            current = network == 0 ? current.fallback() : null;
        }
        // For example, two sources each answering 503 on both passes make four attempts and
        // rethrow the fourth Unavailable; with a null fallback there are two attempts.
        throw fastFailure == null ? new Unavailable() : fastFailure;
    }
    /**
     * A missing entry yields null; a present but bad entry makes verify throw and is not deleted.
     * Synchronized on the instance, as accept is.
     */
    public synchronized File cached(PublicArtifactCatalog.Asset asset) throws Exception {
        safeCache(cache);
        File verified = new File(cache, asset.sha256);
        // NOFOLLOW_LINKS makes a dangling symbolic link count as present, so verify rejects it
        // instead of reporting a miss.
        if (!Files.exists(verified.toPath(), LinkOption.NOFOLLOW_LINKS)) return null;
        verify(verified, asset);
        return verified;
    }
    /**
     * Installs an asset from a caller-supplied stream under the same size and hash rules, with a
     * fresh DEADLINE_NS budget and no Transfer, so nothing in ACTIVE can cancel it.
     */
    public synchronized File accept(PublicArtifactCatalog.Asset asset, Stream stream)
            throws Exception {
        File cached = cached(asset);
        if (cached != null) return cached;
        File temporary = temporary();
        try (InputStream input = stream.open()) {
            copy(input, temporary, asset, System.nanoTime() + DEADLINE_NS);
            return publish(temporary, asset);
        } finally {
            // Removes the temporary file on failure; after a successful move it no longer exists
            // and nothing is deleted.
            if (temporary.exists() && !temporary.delete()) temporary.deleteOnExit();
        }
    }
    /**
     * Fetches one source, following redirects by hand so every hop passes catalog.validateUrl, and
     * returns the published file.
     */
    private File download(PublicArtifactCatalog.Asset asset,
                          PublicArtifactCatalog.Source source, Transport network,
                          long deadline, Transfer transfer) throws Exception {
        URL address = source.url;
        // redirect counts hops already followed; a redirect response while it equals 3 is refused,
        // so at most three hops are followed.
        for (int redirect = 0; ; redirect += 1) {
            catalog.validateUrl(address);
            transfer.check(deadline);
            HttpsURLConnection connection = null;
            File temporary = null;
            try {
                connection = network.open(address);
                // Publishing the connection lets cancel disconnect it; the check after it catches
                // a cancel that ran before current was set.
                transfer.current = connection;
                transfer.check(deadline);
                if (connection == null) throw new IOException("No explicit download network is available.");
                // Redirects are handled below so each target URL is validated before it is opened.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(12_000);
                connection.setReadTimeout(15_000);
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "Rookstride-component-fetch");
                // Identity encoding keeps the body byte-for-byte comparable with the expected size
                // and hash.
                connection.setRequestProperty("Accept-Encoding", "identity");
                // Source headers are applied last and can replace the defaults above.
                for (Map.Entry<String, String> header : source.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                int response = connection.getResponseCode();
                transfer.check(deadline);
                if (response == HttpURLConnection.HTTP_MOVED_PERM
                        || response == HttpURLConnection.HTTP_MOVED_TEMP
                        || response == HttpURLConnection.HTTP_SEE_OTHER
                        || response == 307 || response == 308) {
                    if (redirect >= 3) throw new IOException("The public component exceeded its redirect limit.");
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.length() > 8192)
                        throw new IOException("Invalid public component redirect.");
                    // Relative locations resolve against the current address, and the result is
                    // validated before the next loop pass opens it.
                    address = new URL(address, location);
                    catalog.validateUrl(address);
                    continue;
                }
                // Statuses that may clear with time or on another network are retryable: 403, 408,
                // 425, 429, 500, 502, 503 and 504.
                if (response == HttpURLConnection.HTTP_FORBIDDEN
                        || response == HttpURLConnection.HTTP_CLIENT_TIMEOUT || response == 425
                        || response == 429 || response == HttpURLConnection.HTTP_INTERNAL_ERROR
                        || response == HttpURLConnection.HTTP_BAD_GATEWAY
                        || response == HttpURLConnection.HTTP_UNAVAILABLE
                        || response == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                    throw new Unavailable();
                }
                // Any other status, other 2xx codes included, is a final rejection by the origin.
                if (response != HttpURLConnection.HTTP_OK) throw new OriginRejected();
                String encoding = connection.getHeaderField("Content-Encoding");
                if (encoding != null && !encoding.equalsIgnoreCase("identity"))
                    throw new IOException("Unexpected public component encoding.");
                long length = connection.getContentLengthLong();
                // A declared length must equal the expected size; -1 means unknown and is allowed,
                // with the size checked while copying.
                if (length >= 0L && length != asset.bytes)
                    throw new IOException("The public component size differs from this app's verified copy.");
                temporary = temporary();
                try (InputStream input = connection.getInputStream()) {
                    copy(input, temporary, asset, deadline);
                }
                transfer.check(deadline);
                return publish(temporary, asset, transfer, deadline);
            } catch (IOException failed) {
                // Network-level failures become Unavailable so the next source or network is
                // tried; an Unavailable thrown above also matches and stays Unavailable, while
                // OriginRejected and check failures are rethrown unchanged.
                if (transientNetwork(failed)) throw new Unavailable();
                throw failed;
            } finally {
                try {
                    // Clearing current first stops a later cancel from scheduling a second
                    // disconnect of this finished connection.
                    transfer.current = null;
                    if (connection != null) connection.disconnect();
                } finally {
                    // Runs even if disconnect throws; after a successful publish the temporary
                    // file has been moved and no longer exists.
                    if (temporary != null && temporary.exists() && !temporary.delete()) temporary.deleteOnExit();
                }
            }
        }
    }

    /**
     * Creates a uniquely named .part file inside the cache directory, so the final move stays
     * within one directory, and limits it to its owner.
     */
    private File temporary() throws IOException {
        safeCache(cache);
        File temporary = File.createTempFile(".download-", ".part", cache);
        // Removing read and write access for everyone and then granting it to the owner only must
        // all succeed, or the file is removed and the download fails.
        if (temporary.setReadable(false, false) && temporary.setWritable(false, false)
                && temporary.setReadable(true, true) && temporary.setWritable(true, true)) {
            return temporary;
        }
        if (!temporary.delete()) temporary.deleteOnExit();
        throw new IOException("Could not protect the public component cache.");
    }

    /**
     * Runs without a Transfer and with no deadline; accept uses this form.
     */
    private File publish(File temporary, PublicArtifactCatalog.Asset asset) throws Exception {
        return publish(temporary, asset, null, Long.MAX_VALUE);
    }

    private File publish(File temporary, PublicArtifactCatalog.Asset asset, Transfer transfer,
                          long deadline) throws Exception {
        // Verifies the temporary file, returns an entry that is already valid, otherwise moves the
        // file into place and verifies it again at the final path.
        verify(temporary, asset);
        File destination = new File(cache, asset.sha256);
        // If a valid entry is already present it is returned, and the temporary file is left to
        // the caller's cleanup.
        File alreadyVerified = cached(asset);
        if (alreadyVerified != null) return alreadyVerified;
        if (transfer != null) transfer.check(deadline);
        // ATOMIC_MOVE means the final name shows either no entry or the whole file; where an
        // atomic move is not supported, Files.move throws instead of copying.
        Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE);
        verify(destination, asset);
        return destination;
    }
    static void verify(File file, PublicArtifactCatalog.Asset asset) throws Exception {
        // Rejects links, non-regular files and wrong sizes before reading any bytes.
        if (Files.isSymbolicLink(file.toPath())
                || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)
                || file.length() != asset.bytes)
            throw new IOException("The saved public component has an unexpected size or file type.");
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        long total = 0L;
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65_536];
            for (int read; (read = input.read(buffer)) != -1;) {
                total += read;
                // Stops early if the file grows past the expected size while it is being read.
                if (total > asset.bytes)
                    throw new IOException("The saved public component is too large.");
                hash.update(buffer, 0, read);
            }
        }
        // The hex digest must be string-equal to asset.sha256 and the byte count must match
        // exactly.
        if (total != asset.bytes || !PublicArtifactCatalog.hex(hash.digest()).equals(asset.sha256))
            throw new IOException("The public component checksum differs from this app's verified copy.");
    }
    /**
     * Streams into destination while hashing, checking the deadline after each read so a slow
     * trickle of data still times out.
     */
    private static void copy(InputStream input, File destination,
                              PublicArtifactCatalog.Asset asset, long deadline)
            throws Exception {
        if (input == null) throw new IOException("The public component stream is unavailable.");
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        long total = 0L;
        try (FileOutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[65_536];
            for (int read; (read = input.read(buffer)) != -1;) {
                checkTime(deadline);
                // A zero-length read adds nothing and is skipped after the deadline check.
                if (read == 0) continue;
                total += read;
                // Aborts as soon as the stream passes the expected size instead of writing the
                // excess.
                if (total > asset.bytes)
                    throw new IOException("The public component exceeds its verified size.");
                hash.update(buffer, 0, read);
                output.write(buffer, 0, read);
            }
            checkTime(deadline);
            if (total != asset.bytes || !PublicArtifactCatalog.hex(hash.digest()).equals(asset.sha256))
                throw new IOException("The public component size or checksum differs from this app's verified copy.");
            // Syncs the bytes to storage before the file is closed and later moved into place.
            output.getFD().sync();
        }
    }
    /**
     * Requires the cache path to equal its canonical form and not be a symbolic link, and creates
     * one missing directory level; a failed mkdir is accepted if the directory exists afterwards.
     */
    private static void safeCache(File cache) throws IOException {
        if (Files.isSymbolicLink(cache.toPath())
                || !cache.getCanonicalFile().equals(cache.getAbsoluteFile()))
            throw new IOException("Unexpected public component cache location.");
        if (!cache.exists() && !cache.mkdir() && !cache.isDirectory())
            throw new IOException("Could not create the public component cache.");
        if (!cache.isDirectory()) throw new IOException("Unexpected public component cache file.");
    }

    /**
     * Interruption is checked before the deadline, so an interrupted worker gets
     * InterruptedIOException rather than Unavailable.
     */
    static void checkTime(long deadline) throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Public component preparation was interrupted.");
        }
        if (System.nanoTime() > deadline) throw new Unavailable();
    }
    // Trust, protocol and interruption failures are never retried; plain network failures are.
    private static boolean transientNetwork(Throwable failed) {
        // The refusing scan runs first, so a chain holding both a SocketException and a
        // CertificateException is not retried.
        for (Throwable item = failed; item != null; item = item.getCause()) {
            if (item instanceof CertificateException || item instanceof CertPathValidatorException
                    || item instanceof SSLPeerUnverifiedException
                    || item instanceof ProtocolException
                    || (item instanceof InterruptedIOException
                    && !(item instanceof SocketTimeoutException))) return false;
        }
        for (Throwable item = failed; item != null; item = item.getCause()) {
            if (item instanceof Unavailable || item instanceof SocketTimeoutException
                    || item instanceof UnknownHostException
                    || item instanceof ConnectException || item instanceof NoRouteToHostException
                    || item instanceof SocketException || item instanceof EOFException) return true;
        }
        // Anything unmatched, such as the plain IOException from a size or encoding check, is not
        // retried.
        return false;
    }
}
