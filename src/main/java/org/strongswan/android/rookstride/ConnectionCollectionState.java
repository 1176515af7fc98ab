/*
 * Runs connection-collection recovery, bundle reading, import, export preparation and saving on
 * one background thread, and exposes their progress and outcomes as volatile fields that the UI
 * reads again whenever `changes` gets a new value. Each public operation checks and sets `working`
 * while holding the object's lock, resets its outputs, posts a change, and queues its task. The
 * task's finally block clears `working` and `operation` and posts another change. `read` runs
 * recovery of an earlier import before it parses the chosen file, `apply` consumes the preview
 * that `read` left, and `save` writes the text of a bundle that `prepareExport` built. The
 * recovery flags link these steps: a failed or partly cleaned import resets them so the next
 * `recover` call runs again.
 */
package org.strongswan.android.rookstride;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConnectionCollectionState extends ViewModel {
    /**
     * The counter has no meaning of its own; a new value only tells observers to read the state
     * fields again.
     */
    public final MutableLiveData<Integer> changes = new MutableLiveData<>(0);
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Only the runnable that `changed` posts to the main looper reads or increments this, so no
     * other thread touches it.
     */
    private int version;
    /**
     * Set under the object lock by every operation and cleared on the worker thread, so it is
     * volatile and the next call sees the cleared value.
     */
    public volatile boolean working;
    public volatile String operation = "";
    public volatile String failure = "";
    public volatile ConnectionBundleImport.Preview preview;
    public volatile boolean importReviewPending;
    public volatile String exportBundle;
    public volatile ConnectionBundleImport.Preview exportPreview;
    public volatile boolean exportReviewPending;
    public volatile boolean documentSaved;
    public volatile boolean recoveryAttempted;
    public volatile boolean recoveryReady;
    public volatile ConnectionBundleImport.Result result;
    /**
     * Not volatile, unlike the fields above; `prepareExport` clears it on the worker thread and
     * `onCleared` clears it on the caller's thread.
     */
    public final ShareDraft share = new ShareDraft();

    public static final class ShareDraft {
        public String serverId = "", phase = "", login = "", instance = "";
        public int step;
        public final ArrayList<String> protocols = new ArrayList<>();
        public final ArrayList<JSONObject> profiles = new ArrayList<>();
        public JSONObject pendingProfile;
        public JSONArray users;
        /**
         * `clear` empties `serverId`, so a cleared draft reports itself as inactive.
         */
        public boolean active() { return !serverId.isEmpty(); }
        public void clear() {
            serverId = ""; phase = ""; login = ""; instance = "";
            step = 0; protocols.clear(); profiles.clear();
            pendingProfile = null; users = null;
        }
    }

    /**
     * LiveData.setValue must run on the main thread, so the increment and publish are posted
     * there; each call yields a distinct value, such as 3 after two earlier changes.
     */
    private void changed() { main.post(() -> changes.setValue(++version)); }

    /**
     * Returns early while another operation is running or the deployment service is active, and
     * does not mark an attempt in that case, so a later call can still try.
     */
    public synchronized void recover(Context context) {
        if (working || recoveryAttempted || DeploymentService.active()) return;
        recoveryAttempted = true;
        Context app = context.getApplicationContext();
        try {
            // The pending check runs on the caller's thread; when nothing is pending, recovery is
            // marked ready without queuing any worker task.
            if (!ConnectionBundleImport.recoveryPending(app)) {
                recoveryReady = true;
                return;
            }
        } catch (Exception e) {
            // `recoveryAttempted` stays true here, so later calls do nothing until `apply` resets
            // the flag.
            failure = "Saved connection import needs recovery. Existing connections were preserved. Reopen the import to try again.";
            changed();
            return;
        }
        working = true;
        operation = "recovery";
        changed();
        worker.execute(() -> {
            try {
                ConnectionBundleImport.recover(app);
                recoveryReady = true;
            } catch (Exception e) {
                failure = "Saved connection import needs recovery. Existing connections were preserved. Reopen the import to try again.";
            } finally {
                working = false; operation = "";
                changed();
            }
        });
    }

    /**
     * Clears the earlier preview and failure before queuing, so a failed read never leaves an
     * older preview available to `apply`.
     */
    public synchronized void read(Context context, Uri uri) {
        if (working) return;
        working = true;
        operation = "read";
        failure = "";
        preview = null;
        importReviewPending = false;
        Context app = context.getApplicationContext();
        changed();
        worker.execute(() -> {
            try {
                requireIdle();
                recoveryReady = false;
                // Any unfinished import is resolved before the new file is parsed; `recoveryReady`
                // stays false if this throws.
                ConnectionBundleImport.recover(app);
                recoveryReady = true;
                recoveryAttempted = true;
                String raw;
                try (InputStream input = app.getContentResolver().openInputStream(uri)) {
                    // A null stream from the resolver is treated like a read error and ends in the
                    // generic failure message below.
                    if (input == null) throw new IOException();
                    raw = ConnectionCollectionState.decode(input);
                }
                preview = ConnectionBundleImport.preview(app, raw);
                importReviewPending = true;
            } catch (Exception e) {
                failure = "The connection collection could not be opened. Choose a valid .rookbundle file. No connections were added.";
            } finally {
                working = false; operation = "";
                changed();
            }
        });
    }

    public synchronized void apply(Context context) {
        if (working || preview == null) return;
        working = true;
        operation = "import";
        failure = "";
        importReviewPending = false;
        Context app = context.getApplicationContext();
        // The task uses this captured preview, so `clearImport` running during the import does not
        // change what gets applied.
        ConnectionBundleImport.Preview selected = preview;
        changed();
        worker.execute(() -> {
            try {
                requireIdle();
                result = ConnectionBundleImport.apply(app, selected);
                preview = null;
                // A result that still needs cleanup resets both recovery flags, so the next
                // `recover` call works through the pending journal.
                if (result.cleanupPending) { recoveryReady = false; recoveryAttempted = false; }
            } catch (Exception e) {
                recoveryReady = false;
                recoveryAttempted = false;
                failure = "Connection import could not finish. Existing connections were preserved. Reopen the import to recover and try again.";
            } finally {
                working = false; operation = "";
                changed();
            }
        });
    }

    /**
     * The list is copied before it goes to the worker, so later changes to the caller's list do
     * not reach the export. The JSON objects inside are shared.
     */
    public synchronized void prepareExport(Context context, List<JSONObject> bindings) {
        if (working) return;
        working = true;
        operation = "export";
        failure = "";
        Context app = context.getApplicationContext();
        List<JSONObject> source = new ArrayList<>(bindings);
        changed();
        worker.execute(() -> {
            try {
                requireIdle();
                String draft = ConnectionBundle.pack(source);
                // The packed text goes through the import preview as a check, and the export
                // fields are set only after packing and the check both succeed.
                ConnectionBundleImport.Preview checked = ConnectionBundleImport.preview(app, draft);
                exportBundle = draft;
                exportPreview = checked;
                exportReviewPending = true;
                share.clear();
            } catch (Exception e) {
                failure = "The selected connections could not be prepared. Check the selected VPN users and their existing passwords.";
            } finally {
                working = false; operation = "";
                changed();
            }
        });
    }

    public synchronized void save(Context context, Uri uri, String text) {
        if (working) return;
        working = true;
        operation = "save";
        failure = "";
        Context app = context.getApplicationContext();
        changed();
        worker.execute(() -> {
            try {
                ConnectionCollectionDocument.save(app.getContentResolver(), uri, text);
                clearExport();
                documentSaved = true;
            } catch (Exception e) {
                // The export review is offered again only if a prepared bundle is still held.
                exportReviewPending = exportBundle != null;
                failure = "The connection file could not be saved. Choose another destination and try again.";
            } finally {
                working = false; operation = "";
                changed();
            }
        });
    }

    public void clearExport() {
        exportBundle = null;
        exportPreview = null;
        exportReviewPending = false;
    }

    public void clearImport() {
        preview = null;
        importReviewPending = false;
    }

    public String takeFailure() { String value = failure; failure = ""; return value; }
    public ConnectionBundleImport.Result takeResult() { ConnectionBundleImport.Result value = result; result = null; return value; }

    /**
     * Throws an IOException, so each task's catch block turns an active deployment into that
     * operation's own failure message.
     */
    private static void requireIdle() throws IOException {
        if (DeploymentService.active()) throw new IOException("Wait for the server operation to finish");
    }

    /**
     * Reads in 8 KiB chunks and rejects the stream as soon as the total would pass
     * `ConnectionBundle.MAX_BYTES`, before the chunk is buffered. For example, with 100 bytes of
     * room left, a 200-byte chunk throws. Decoding is strict UTF-8: malformed or unmappable bytes
     * raise a CharacterCodingException, which is an IOException.
     */
    static String decode(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = input.read(chunk)) != -1) {
            if (output.size() + read > ConnectionBundle.MAX_BYTES) throw new IOException("Connection collection is too large");
            output.write(chunk, 0, read);
        }
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(output.toByteArray()))
                .toString();
    }

    @Override
    protected void onCleared() {
        clearExport();
        clearImport();
        share.clear();
        // `shutdown` stops new tasks from being accepted but lets a queued or running task finish.
        worker.shutdown();
    }
}
