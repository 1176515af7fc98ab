/*
 * Stages a new IKEv2 certificate in private no-backup storage, records an ownership proof of the
 * staged file's device, inode and owner uid, then moves it into the app files directory with a
 * move that must not replace an existing target. stage writes the DER file and the proof through
 * AtomicFile, fsyncs the staging directories, moves the file, and checks the result. cleanup later
 * uses the proof to decide whether the published file is still the one this import created before
 * removing it, then deletes the staged file, the proof and an empty operation folder. Files and
 * directories are checked to be owned by this app's uid and not world-writable, and reads refuse
 * symbolic links.
 */
package org.strongswan.android.rookstride;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;
import org.strongswan.android.security.LocalCertificateStore;

final class CertificatePublication {
	/** Moves a file without replacing the target; returns 0 or an errno value. */
	interface Publisher {
		/**
		 * stage treats EEXIST as an already present target that must hold identical bytes, and any
		 * other nonzero status as failure.
		 */
		int move(File from, File to) throws Exception;
	}

	private final File files;
	private final File staging;
	private final Publisher publisher;

	CertificatePublication(Context context) throws IOException {
		this(context, CertificatePublication::publishNative);
	}

	CertificatePublication(Context context, Publisher publisher)
			throws IOException {
		// Canonical paths are needed because directory() rejects any directory whose canonical
		// path differs from its absolute path.
		this.files = context.getFilesDir().getCanonicalFile();
		this.staging = context.getNoBackupFilesDir().getCanonicalFile();
		this.publisher = publisher;
	}

	static int publishNative(File from, File to) throws IOException {
		try {
			// Creating a Native instance runs its static initializer, which loads the library
			// before the native call; a missing library or symbol surfaces as LinkageError and is
			// reported as an IOException.
			new Native();
			return nativeRenameNoReplace(from.getAbsolutePath(),
					to.getAbsolutePath());
		} catch (LinkageError error) {
			throw new IOException(
					"This phone cannot safely publish new private VPN trust",
					error);
		}
	}

	/**
	 * Staged files and proofs live in staging/connection-import-certificates/<operation>, keyed by
	 * asset id.
	 */
	private File folder(ConnectionBundleImport.Asset asset) {
		return new File(new File(staging, "connection-import-certificates"),
				asset.operation);
	}

	File temporary(ConnectionBundleImport.Asset asset) {
		return new File(folder(asset), asset.id + ".der");
	}

	File proofFile(ConnectionBundleImport.Asset asset) {
		return new File(folder(asset), asset.id + ".ownership.json");
	}

	File target(ConnectionBundleImport.Asset asset) throws IOException {
		if (!asset.protocol.equals("ikev2") ||
				!asset.certificateAlias.matches("local:[a-f0-9]{40}") ||
				!asset.certificateHash.matches("[a-f0-9]{64}")) {
			throw new IOException("Invalid private trust publication");
		}
		// substring(6) drops the six-character "local:" prefix, so alias "local:" plus 40 hex
		// digits yields files/certificate- plus those 40 digits.
		return new File(files,
				"certificate-" + asset.certificateAlias.substring(6));
	}

	private static boolean exists(File file) {
		try {
			Os.lstat(file.getPath());
			return true;
		} catch (ErrnoException error) {
			// Any errno other than ENOENT, such as a permission error, also counts as existing, so
			// callers refuse rather than overwrite; lstat makes a dangling symlink count too.
			return error.errno != OsConstants.ENOENT;
		}
	}

	private static boolean artifacts(File file) {
		// AtomicFile leaves .bak and .new siblings around its writes, so any of the three shows
		// state left by an earlier write.
		return exists(file) ||
				exists(new File(file + ".bak")) ||
				exists(new File(file + ".new"));
	}

	private static boolean ownedMode(StructStat state) {
		// Group write is tolerated only when the group id equals the app's uid.
		return state.st_uid == android.os.Process.myUid() &&
				(state.st_mode & OsConstants.S_IWOTH) == 0 &&
				((state.st_mode & OsConstants.S_IWGRP) == 0 ||
						state.st_gid == android.os.Process.myUid());
	}

	private static void directory(File directory, boolean create)
			throws Exception {
		// With create false a missing directory is accepted silently; an existing one must be a
		// real, owned directory reached without symlinks, and new ones get mode 0700.
		if (!exists(directory)) {
			if (!create) return;
			if (!directory.mkdir()) {
				throw new IOException(
						"Could not create private trust recovery storage");
			}
			Os.chmod(directory.getPath(), 0700);
		}
		StructStat state = Os.lstat(directory.getPath());
		if (!OsConstants.S_ISDIR(state.st_mode) || !ownedMode(state) ||
				!directory.getCanonicalFile().equals(directory.getAbsoluteFile())) {
			throw new IOException(
					"Unexpected private trust recovery directory");
		}
	}

	private void directories(ConnectionBundleImport.Asset asset,
			boolean create) throws Exception {
		// mkdir creates one level only, so parents are checked or created before children; staging
		// and files are never created here.
		directory(staging, false);
		directory(files, false);
		directory(folder(asset).getParentFile(), create);
		directory(folder(asset), create);
	}

	private static void syncDirectory(File directory) throws Exception {
		// O_NOFOLLOW refuses a symlink, and fstat checks the object actually opened; fsync
		// persists the directory's entries so created or renamed files survive a crash.
		FileDescriptor fd = Os.open(directory.getPath(),
				OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW |
				OsConstants.O_CLOEXEC, 0);
		try {
			StructStat state = Os.fstat(fd);
			if (!OsConstants.S_ISDIR(state.st_mode) || !ownedMode(state)) {
				throw new IOException(
						"Unexpected private trust recovery directory");
			}
			Os.fsync(fd);
		} finally {
			Os.close(fd);
		}
	}

	private static final class Read {
		final StructStat state;
		final byte[] bytes;

		Read(StructStat state, byte[] bytes) {
			this.state = state;
			this.bytes = bytes;
		}
	}

	private static Read read(File file, int limit) throws Exception {
		FileDescriptor fd = Os.open(file.getPath(),
				OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW |
				OsConstants.O_CLOEXEC, 0);
		try (FileInputStream input = new FileInputStream(fd)) {
			StructStat state = Os.fstat(fd);
			// An empty file is rejected, as is one above the caller's limit.
			if (!OsConstants.S_ISREG(state.st_mode) || !ownedMode(state) ||
					state.st_size <= 0 || state.st_size > limit) {
				throw new IOException(
						"Unexpected private trust recovery file");
			}
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] block = new byte[4096];
			for (int count; (count = input.read(block)) != -1;) {
				// The limit is enforced again while reading because the file can grow after fstat.
				if (buffer.size() + count > limit) {
					throw new IOException(
							"Private trust recovery file is too large");
				}
				buffer.write(block, 0, count);
			}
			return new Read(state, buffer.toByteArray());
		}
	}

	private static String hash(byte[] data) throws Exception {
		return ConnectionBundleImport.hex(
				MessageDigest.getInstance("SHA-256").digest(data));
	}

	private static void freshAtomic(File file, byte[] data) throws Exception {
		// Writing never overwrites: any existing base or sibling stops the import.
		if (artifacts(file)) {
			throw new IOException(
					"Private trust staging already exists; recover the recorded import");
		}
		AtomicFile atomic = new AtomicFile(file);
		FileOutputStream output = atomic.startWrite();
		try {
			output.write(data);
			// Syncing before finishWrite makes the data durable before AtomicFile commits it;
			// failWrite discards the partial write.
			output.getFD().sync();
			atomic.finishWrite(output);
		} catch (Exception error) {
			atomic.failWrite(output);
			throw error;
		}
		Os.chmod(file.getPath(), 0600);
		if (!Arrays.equals(data,
				read(file, Math.max(4096, data.length)).bytes)) {
			throw new IOException(
					"Private trust recovery write could not be verified");
		}
	}

	/**
	 * A rename keeps device and inode, so these let the published file be matched to this staged
	 * one later.
	 */
	private JSONObject proof(ConnectionBundleImport.Asset asset, Read staged)
			throws Exception {
		return new JSONObject()
				.put("schema", 1)
				.put("operation", asset.operation)
				.put("id", asset.id)
				.put("alias", asset.certificateAlias)
				.put("sha256", asset.certificateHash)
				.put("dev", staged.state.st_dev)
				.put("inode", staged.state.st_ino)
				.put("uid", staged.state.st_uid);
	}

	private JSONObject loadProof(ConnectionBundleImport.Asset asset)
			throws Exception {
		File proof = proofFile(asset);
		// Returns null when neither the proof nor any AtomicFile sibling exists.
		if (!artifacts(proof)) return null;
		File actual = exists(new File(proof + ".bak"))
				? new File(proof + ".bak") : proof;
		// The .bak is checked when present because AtomicFile.readFully reads from it in that
		// case.
		read(actual, 4096);
		JSONObject value = new JSONObject(
				new String(new AtomicFile(proof).readFully(),
						StandardCharsets.UTF_8));
		Set<String> fields = new HashSet<>(
				Arrays.asList("schema", "operation", "id",
						"alias", "sha256", "dev", "inode", "uid"));
		for (Iterator<String> i = value.keys(); i.hasNext();) {
			if (!fields.contains(i.next()))
				throw new IOException("Invalid private trust recovery proof");
		}
		for (String number : new String[] { "schema", "dev", "inode", "uid" }) {
			// Only integer types pass, so a string or fractional value that getInt or getLong
			// would coerce is rejected.
			if (!(value.get(number) instanceof Integer) &&
					!(value.get(number) instanceof Long)) {
				throw new IOException(
						"Invalid private trust proof number");
			}
		}
		// Together with the unknown-key check, the length test requires all eight keys to be
		// present.
		if (value.length() != fields.size() ||
				value.getInt("schema") != 1 ||
				!asset.operation.equals(value.getString("operation")) ||
				!asset.id.equals(value.getString("id")) ||
				!asset.certificateAlias.equals(value.getString("alias")) ||
				!asset.certificateHash.equals(value.getString("sha256")) ||
				value.getInt("uid") != android.os.Process.myUid() ||
				value.getLong("inode") == 0) {
			throw new IOException("Private trust recovery proof does not match this import");
		}
		return value;
	}

	private boolean matchesProof(File file, JSONObject proof, String digest)
			throws Exception {
		// Returns false instead of throwing when the file is missing, not regular or owned by
		// another uid.
		if (!exists(file)) return false;
		StructStat state = Os.lstat(file.getPath());
		if (!OsConstants.S_ISREG(state.st_mode) ||
				state.st_uid != android.os.Process.myUid()) return false;
		Read read = read(file, 450000);
		// Same bytes under a different inode, such as a file another import created, do not count
		// as owned.
		return read.state.st_dev == proof.getLong("dev") &&
				read.state.st_ino == proof.getLong("inode") &&
				hash(read.bytes).equals(digest);
	}

	private boolean exactCertificate(File file, byte[] encoded)
			throws Exception {
		if (!exists(file)) return false;
		StructStat state = Os.lstat(file.getPath());
		if (!OsConstants.S_ISREG(state.st_mode) ||
				state.st_uid != android.os.Process.myUid()) return false;
		return Arrays.equals(encoded, read(file, 450000).bytes);
	}

	boolean existingMatches(ConnectionBundleImport.Asset asset,
			X509Certificate certificate) throws Exception {
		// Compares bytes only, with no check of device or inode.
		return exactCertificate(target(asset), certificate.getEncoded());
	}

	void stage(ConnectionBundleImport.Asset asset,
			X509Certificate certificate) throws Exception {
		File destination = target(asset);
		// The asset must be planned as a new certificate whose alias the store computes for this
		// certificate, and its DER must be at most 450000 bytes with the planned SHA-256.
		if (!asset.newCertificate || !asset.certificateAlias.equals(
				new LocalCertificateStore().getCertificateAlias(certificate))) {
			throw new IOException("Private trust plan changed");
		}
		byte[] encoded = certificate.getEncoded();
		if (encoded.length > 450000 ||
				!hash(encoded).equals(asset.certificateHash)) {
			throw new IOException("Private trust plan changed");
		}
		directories(asset, true);
		File temporary = temporary(asset);
		File proof = proofFile(asset);
		// Leftovers from an earlier attempt must be removed by cleanup before staging again.
		if (artifacts(temporary) || artifacts(proof)) {
			throw new IOException(
					"Recover the staged private trust before importing again");
		}
		freshAtomic(temporary, encoded);
		// The proof describes the staged file as it was read back, so its device and inode are
		// those of the file about to be moved.
		JSONObject value = proof(asset, read(temporary, 450000));
		freshAtomic(proof,
				value.toString().getBytes(StandardCharsets.UTF_8));
		// Syncing innermost first makes the new entries and newly created folders durable before
		// the move.
		syncDirectory(folder(asset));
		syncDirectory(folder(asset).getParentFile());
		syncDirectory(staging);
		int status = publisher.move(temporary, destination);
		if (status == OsConstants.EEXIST) {
			// On EEXIST the staged file and proof stay behind; the proof's inode differs from the
			// existing target's, so cleanup will not remove that target.
			if (!exactCertificate(destination, encoded)) {
				throw new IOException(
						"Saved certificate trust changed during import");
			}
		} else if (status != 0) {
			throw new IOException(
					"This phone could not safely publish the VPN certificate (" +
							OsConstants.errnoName(status) + ")");
		} else {
			// After a successful move both the emptied staging folder and the files directory are
			// synced, then the target must carry the staged inode and the staged file must be
			// gone.
			syncDirectory(folder(asset));
			syncDirectory(files);
			if (!matchesProof(destination, value, asset.certificateHash) ||
					exists(temporary)) {
				throw new IOException(
						"Published private trust ownership could not be verified");
			}
		}
	}

	void cleanup(ConnectionBundleImport.Asset asset, boolean keep)
			throws Exception {
		// Assets that are not new certificates, or have no alias, have nothing staged or
		// published.
		if (!asset.newCertificate || asset.certificateAlias.isEmpty()) return;
		File destination = target(asset);
		directories(asset, false);
		File temporary = temporary(asset);
		JSONObject recorded = loadProof(asset);
		// With keep true the published target stays and only staging state is removed; otherwise
		// the target is removed only when ownership is proven.
		boolean owned = keep;
		if (!keep) {
			owned = recorded != null &&
					matchesProof(destination, recorded, asset.certificateHash);
			// Without a proof, a target is treated as owned only if it has the staged file's inode
			// and both contents hash to the planned value.
			if (!owned && recorded == null && exists(temporary) &&
					exists(destination)) {
				Read staged = read(temporary, 450000);
				JSONObject candidate = proof(asset, staged);
				owned = hash(staged.bytes).equals(asset.certificateHash) &&
						matchesProof(destination, candidate,
								asset.certificateHash);
			}
			// Ownership is checked again immediately before removal; when no proof was recorded,
			// owned can only be true after the fallback above found the staged file.
			if (owned && matchesProof(destination, recorded == null
					? proof(asset, read(temporary, 450000)) : recorded,
					asset.certificateHash)) {
				Os.remove(destination.getPath());
				syncDirectory(files);
			}
		}
		if (artifacts(temporary)) {
			// The .bak is preferred when present, matching what AtomicFile would treat as the
			// current contents.
			File actual = exists(new File(temporary + ".bak"))
					? new File(temporary + ".bak") : temporary;
			// Only a .new sibling left means the staging write never finished, so there is no
			// staged file to check.
			Read staged = exists(actual) ? read(actual, 450000) : null;
			// A staged file with the wrong hash, or a device or inode differing from the proof,
			// stops cleanup before anything else is removed.
			if (staged != null && (!hash(staged.bytes).equals(asset.certificateHash) ||
					(recorded != null && (staged.state.st_dev !=
							recorded.getLong("dev") ||
							staged.state.st_ino !=
									recorded.getLong("inode"))))) {
				throw new IOException(
						"Private staged trust ownership changed");
			}
			// AtomicFile.delete removes the base file and its siblings; the recheck confirms all
			// are gone.
			new AtomicFile(temporary).delete();
			if (artifacts(temporary)) {
				throw new IOException(
						"Could not remove staged private trust");
			}
		}
		// The proof is removed only after the staged file, so a failed staged removal leaves the
		// proof for the next attempt.
		if (recorded != null) {
			new AtomicFile(proofFile(asset)).delete();
			if (artifacts(proofFile(asset))) {
				throw new IOException(
						"Could not remove private trust proof");
			}
		}
		File directory = folder(asset);
		// Only an empty operation folder is removed; the shared parent folder stays.
		if (directory.isDirectory()) {
			String[] entries = directory.list();
			if (entries != null && entries.length == 0 &&
					!directory.delete()) {
				throw new IOException(
						"Could not remove private trust recovery directory");
			}
		}
	}

	private static final class Native {
		static { System.loadLibrary("rook-files"); }
	}

	/**
	 * Its result is returned unchanged as the Publisher status.
	 */
	private static native int nativeRenameNoReplace(String from, String to);
}
