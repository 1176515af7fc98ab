/*
 * Keeps exported profile bytes in a process-wide map keyed by a random token. The bytes are served
 * through content URIs of the form <package>.profiles/<token>/<name>. issue validates and stores
 * an entry, and find resolves a URI back to it. query exposes the display name and size, and
 * openFile exposes a read-only stream. Every map access holds the class lock. Each entry expires
 * five minutes after issue, when prune zero-fills its bytes and drops it.
 */
package org.strongswan.android.rookstride;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/** Serves short-lived, read-only exported profiles. */
public final class ProfileExportProvider extends ContentProvider {
	/**
	 * Five minutes, measured on elapsedRealtime, which keeps counting while the device sleeps.
	 */
	private static final long LIFETIME = 5 * 60_000L;
	/**
	 * Shared by all callers and guarded by the class lock, through the static synchronized methods
	 * and the block in openFile.
	 */
	private static final Map<String, Entry> ENTRIES = new HashMap<>();

	private static final class Entry {
		final String name;
		final byte[] bytes;
		final long expires;

		Entry(String name, byte[] bytes) {
			this.name = name;
			this.bytes = bytes;
			this.expires = SystemClock.elapsedRealtime() + LIFETIME;
		}
	}

	/**
	 * Wipes expired bytes before removal so the content does not linger in the dropped array.
	 */
	private static synchronized void prune(long now) {
		Iterator<Entry> iterator = ENTRIES.values().iterator();
		while (iterator.hasNext()) {
			Entry entry = iterator.next();
			if (entry.expires <= now) {
				Arrays.fill(entry.bytes, (byte) 0);
				iterator.remove();
			}
		}
	}

	/**
	 * Accepts rookstride-<id> with one of seven extensions, or rook- followed by ten lowercase hex
	 * digits and .conf; anything else throws.
	 */
	public static void validateName(String name) {
		if (name == null || !name.matches(
				"(?:rookstride-[A-Za-z0-9_-]+\\.(?:conf|ovpn|txt|sswan|rookvpn|rookadmin|rookbundle)|rook-[a-f0-9]{10}\\.conf)"))
			throw new IllegalArgumentException("Unexpected profile name");
	}

	public static synchronized Uri issue(Context context, String name, String content) {
		validateName(name);
		if (content == null) throw new IllegalArgumentException("Connection data is unavailable");
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		// Bundles may be up to 4 MiB and other profiles up to 500 KiB, counted in UTF-8 bytes.
		int limit = name.endsWith(".rookbundle") ? 4 * 1024 * 1024 : 500 * 1024;
		if (bytes.length > limit) throw new IllegalArgumentException("Connection profile is too large");
		if (name.endsWith(".rookbundle")) {
			try {
				// Bundles are parsed only to reject invalid ones; the parsed result is discarded.
				ConnectionBundle.parse(content);
			} catch (Exception error) {
				throw new IllegalArgumentException("The connection collection is invalid");
			}
		}
		prune(SystemClock.elapsedRealtime());
		// Expired entries are pruned first, so only live exports count toward the limit of eight.
		if (ENTRIES.size() >= 8)
			throw new IllegalStateException("Close previous profile exports and try again shortly");
		String token = UUID.randomUUID().toString();
		ENTRIES.put(token, new Entry(name, bytes));
		// Schedules a prune just after expiry, so the bytes are wiped even if the URI is never
		// opened again.
		new Handler(Looper.getMainLooper()).postDelayed(
				() -> prune(SystemClock.elapsedRealtime()), LIFETIME + 100);
		return new Uri.Builder().scheme("content")
				.authority(context.getPackageName() + ".profiles")
				.appendPath(token).appendPath(name).build();
	}

	private static synchronized Entry find(Uri uri) throws FileNotFoundException {
		prune(SystemClock.elapsedRealtime());
		// Expects exactly two path segments, the token and the name. The name must also match the
		// stored one, so a token alone does not open an entry.
		if (uri.getPathSegments().size() != 2)
			throw new FileNotFoundException("Profile is unavailable");
		Entry entry = ENTRIES.get(uri.getPathSegments().get(0));
		if (entry == null || !entry.name.equals(uri.getLastPathSegment()))
			throw new FileNotFoundException("Profile expired. Export it again.");
		return entry;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Derives the type from the name segment alone, without looking up the entry, so it still
		// answers after expiry.
		String name = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
		if (name.endsWith(".rookbundle")) return "application/json";
		return ConnectionExport.mimeForName(name);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		try {
			Entry entry = find(uri);
			// Without a projection, the name and size columns are returned; requested columns
			// other than these get null.
			if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME,
					OpenableColumns.SIZE};
			MatrixCursor cursor = new MatrixCursor(projection, 1);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? entry.name
						: OpenableColumns.SIZE.equals(projection[i]) ? entry.bytes.length : null;
			cursor.addRow(row);
			return cursor;
		} catch (FileNotFoundException error) {
			// Unknown or expired URIs give null rather than an exception.
			return null;
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Refuses any mode other than exactly "r", such as "rw" or "w".
		if (!"r".equals(mode))
			throw new FileNotFoundException("Read access only");
		byte[] source;
		synchronized (ProfileExportProvider.class) {
			// Clones the bytes under the lock, so a prune that wipes the stored bytes cannot zero
			// the copy being streamed.
			source = find(uri).bytes.clone();
		}
		// openPipeHelper hands the copy to a writer on a pipe. The writer zero-fills the copy
		// afterwards, whether or not the write succeeds.
		return openPipeHelper(uri, getType(uri), null, source, (output, outputUri, outputType,
				opts, bytes) -> {
			try (FileOutputStream stream = new FileOutputStream(output.getFileDescriptor())) {
				stream.write(bytes);
			} catch (IOException ignored) {
				// Write failures are ignored; the copy is still wiped below.
			} finally {
				Arrays.fill(bytes, (byte) 0);
			}
		});
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Read access only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read access only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read access only");
	}
}
