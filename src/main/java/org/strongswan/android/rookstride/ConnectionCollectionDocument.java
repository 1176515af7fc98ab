/*
 * Checks that an exported collection parses as a bundle, then writes its UTF-8 bytes to a
 * user-chosen content URI.
 */
package org.strongswan.android.rookstride;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Validates and writes an exported collection to a chosen document. */
public final class ConnectionCollectionDocument {
    private ConnectionCollectionDocument() {}

    public static void save(ContentResolver resolver, Uri destination, String collectionJson) throws Exception {
        if (destination == null || !"content".equals(destination.getScheme())) {
            throw new IOException("Choose a document location");
        }
        ConnectionBundle.parse(collectionJson);
        byte[] bytes = collectionJson.getBytes(StandardCharsets.UTF_8);
        // Mode "wt" truncates, so bytes from a longer earlier file do not remain.
        try (OutputStream output = resolver.openOutputStream(destination, "wt")) {
            if (output == null) throw new IOException("The selected document could not be opened");
            output.write(bytes);
            output.flush();
        } finally {
            // Zeroes the byte copy even when writing fails; the string itself is not cleared.
            Arrays.fill(bytes, (byte) 0);
        }
    }
}
