/*
 * Keeps one JSON recovery record for an in-progress connection import in the app's no-backup
 * directory, written through AtomicFile. The record is capped at 32 KiB, and it goes through
 * `ConnectionBundleImport.assets` both before writing and after reading. A static lock serialises
 * reads, writes and clears across all instances. `read` returns null only when no trace of the
 * file exists, `write` reads the bytes back to confirm them, and `clear` fails while any base,
 * `.bak` or `.new` file is still present.
 */
package org.strongswan.android.rookstride;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

/** Stores the connection-collection import recovery record in an atomic file. */
final class ConnectionImportJournal {
    /**
     * 32 × 1024 = 32768 bytes, applied both to what is written and to what is read back.
     */
    private static final int MAX_BYTES = 32 * 1024;
    /**
     * Static so that separate instances, which by default point at the same file, do not
     * interleave their operations.
     */
    private static final Object JOURNAL_LOCK = new Object();
    private final AtomicFile file;

    ConnectionImportJournal(Context context) {
        this(new AtomicFile(new File(context.getApplicationContext().getNoBackupFilesDir(),
                "connection-import.json")));
    }

    ConnectionImportJournal(AtomicFile file) {
        this.file = file;
    }

    JSONObject read() throws Exception {
        synchronized (JOURNAL_LOCK) {
            byte[] bytes;
            try {
                bytes = readBytes();
            } catch (FileNotFoundException e) {
                // The primary file may be missing while an earlier atomic
                // write is left in `.new` or `.bak`.
                if (exists("") || exists(".bak") || exists(".new")) throw e;
                return null;
            }
            // The parsed record goes through the same `assets` call that `write` uses, so a record
            // that fails it is reported as an exception rather than returned.
            JSONObject journal = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            ConnectionBundleImport.assets(journal);
            return journal;
        }
    }

    void write(JSONObject journal) throws Exception {
        // Validation and the size check run before the lock is taken, so a bad record never opens
        // a write.
        ConnectionBundleImport.assets(journal);
        byte[] content = journal.toString().getBytes(StandardCharsets.UTF_8);
        if (content.length > MAX_BYTES) {
            throw new IOException("Connection import recovery record is too large");
        }
        synchronized (JOURNAL_LOCK) {
            FileOutputStream output = file.startWrite();
            try {
                output.write(content);
                file.finishWrite(output);
                // The stream is set to null once the write is finished, so the catch block does
                // not call `failWrite` on a stream that was already committed, for example when
                // the read-back check fails.
                output = null;
                // Reads the committed file again and compares every byte; any difference fails the
                // write.
                if (!Arrays.equals(content, readBytes())) {
                    throw new IOException("Could not verify connection import recovery record");
                }
            } catch (Exception e) {
                if (output != null) file.failWrite(output);
                throw e;
            }
        }
    }

    void clear() throws Exception {
        synchronized (JOURNAL_LOCK) {
            file.delete();
            // After `delete`, any remaining base, `.bak` or `.new` file means cleanup is
            // incomplete, and the caller receives an exception instead of silently succeeding.
            if (exists("") || exists(".bak") || exists(".new")) {
                throw new IOException("Connection import cleanup is waiting");
            }
        }
    }

    private boolean exists(String suffix) {
        // An empty suffix checks the base file itself.
        return new File(file.getBaseFile().getPath() + suffix).exists();
    }

    private byte[] readBytes() throws Exception {
        try (InputStream input = file.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            // Each read asks for at most the bytes left up to one past the cap, so an oversized
            // file is detected after reading one extra byte. For example, with 32768 bytes
            // buffered the request is for 1 byte, and if it arrives the size becomes 32769 and the
            // check throws.
            while ((read = input.read(buffer, 0, Math.min(buffer.length, MAX_BYTES + 1 - output.size()))) != -1) {
                output.write(buffer, 0, read);
                if (output.size() > MAX_BYTES) throw new IOException("Connection import recovery needs attention");
            }
            return output.toByteArray();
        }
    }
}
