/*
 * Writes an export's UTF-8 content to a content URI the user picked, then reads back the
 * document's display name. For the awg protocol, a name that fails amneziaName triggers a rename
 * through DocumentsContract. The returned Result reports the final URI, the name and whether that
 * name passes the check. Lookup and rename failures are swallowed, so a document that was written
 * is still reported.
 */
package org.strongswan.android.rookstride;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

/** Saves one generated profile to a user-selected document location. */
public final class ProfileDocumentExport {
	private ProfileDocumentExport() {}

	/**
	 * The stem before .conf must be 1 to 15 characters from letters, digits and _=+.-, so
	 * "wg0.conf" passes and a 16-character stem fails. The suffix check ignores case.
	 */
	public static boolean amneziaName(String name) {
		return name != null && name.toLowerCase(Locale.ROOT).endsWith(".conf")
				&& name.substring(0, name.length() - 5).matches("[a-zA-Z0-9_=+.-]{1,15}");
	}

	private static String name(ContentResolver resolver, Uri uri) {
		try (Cursor cursor = resolver.query(uri,
				new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
		} catch (Exception ignored) {
			// The display name is optional; the document was already written.
		}
		return "";
	}

	public static Result save(ContentResolver resolver, Uri uri, ConnectionExport export) throws IOException {
		if (uri == null || !"content".equals(uri.getScheme()))
			throw new IOException("Choose a document location.");
		// Mode "wt" truncates an existing document, so a shorter export leaves no old bytes
		// behind.
		try (OutputStream stream = resolver.openOutputStream(uri, "wt")) {
			if (stream == null) throw new IOException("Could not open the document");
			stream.write(export.content.getBytes(StandardCharsets.UTF_8));
		}

		String resolvedName = name(resolver, uri);
		if (!export.protocol.equals("awg") || amneziaName(resolvedName))
			return new Result(uri, resolvedName, true);

		// Amnezia compatibility depends on the document name, so request a rename.
		Uri finalUri = uri;
		String finalName = resolvedName;
		try {
			Uri renamed = DocumentsContract.renameDocument(
					resolver, uri, ConnectionExport.freshAmneziaName());
			// A rename result is accepted only if it is still a content URI with the same
			// authority; otherwise the original URI and name are kept.
			if (renamed != null && "content".equals(renamed.getScheme())
					&& Objects.equals(uri.getAuthority(), renamed.getAuthority())) {
				finalUri = renamed;
				try {
					finalName = name(resolver, renamed);
				} catch (Exception ignored) {
					// Keep the previous name if the renamed document cannot be queried.
				}
			}
		} catch (Exception ignored) {
			// Compatibility is derived from finalName.
		}
		return new Result(finalUri, finalName, amneziaName(finalName));
	}

	/**
	 * Returned by save: the document that actually holds the export, its display name ("" when
	 * unknown), and whether that name passes amneziaName.
	 */
	public static final class Result {
		public final Uri uri;
		public final String name;
		public final boolean amneziaCompatible;

		Result(Uri uri, String name, boolean amneziaCompatible) {
			this.uri = uri;
			this.name = name;
			this.amneziaCompatible = amneziaCompatible;
		}
	}
}
