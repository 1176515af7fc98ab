/*
 * Checks that the file at a path is a regular, non-link file whose bytes equal an expected array,
 * with no .bak or .new sibling present before or after the read. Every failed check goes through
 * need(), which throws the same IOException, so callers cannot tell which check failed. File
 * attributes are read before and after the content comparison and must agree on size and file key.
 */
package org.strongswan.android.rookstride;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Objects;

/** Confirms that the exact expected bytes were installed at the vault path. */
final class VaultCommit {
    private VaultCommit() {}

    private static void need(boolean condition) throws IOException {
        if (!condition) {
            throw new IOException("Saved phone storage commit could not be verified. "
                + "Existing files were preserved.");
        }
    }

    /**
     * Looks for the target name plus ".bak" and ".new" without following links, so even a dangling
     * link with one of those names fails the check.
     */
    private static void noSidecars(Path target) throws IOException {
        for (String suffix : new String[]{".bak", ".new"}) {
            Path sidecar = target.resolveSibling(target.getFileName() + suffix);
            need(!Files.exists(sidecar, LinkOption.NOFOLLOW_LINKS));
        }
    }

    /** Read back the regular final vault without accepting a link target. */
    static void verify(File file, byte[] expected, int maxBytes) throws IOException {
        need(file != null && expected != null && maxBytes >= 0 && expected.length <= maxBytes);
        Path target = file.toPath();
        noSidecars(target);
        BasicFileAttributes before =
            Files.readAttributes(target, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        need(before.isRegularFile() && !before.isSymbolicLink()
            && before.size() == expected.length);
        byte[] chunk = new byte[4096];
        int offset = 0;
        int difference = 0;
        try (SeekableByteChannel channel =
                Files.newByteChannel(target, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
             InputStream input = Channels.newInputStream(channel)) {
            while (true) {
                int read = input.read(chunk);
                if (read == -1) {
                    break;
                }
                // Rejects a zero-byte read and any read that would run past expected.length, so a
                // file that grows during the read fails here instead of indexing past the array.
                need(read > 0 && read <= expected.length - offset);
                for (int index = 0; index < read; index++) {
                    // Mismatches are OR-ed into one value instead of returning early, so the whole
                    // file is always read; a 5000-byte file may arrive as 4096 then 904 bytes and
                    // still ends with offset 5000.
                    difference |= chunk[index] ^ expected[offset + index];
                }
                offset += read;
            }
        } finally {
            Arrays.fill(chunk, (byte) 0);
        }
        need(offset == expected.length && difference == 0);
        BasicFileAttributes after =
            Files.readAttributes(target, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        need(after.isRegularFile() && !after.isSymbolicLink()
            && after.size() == expected.length
            && Objects.equals(before.fileKey(), after.fileKey()));
        noSidecars(target);
    }
}
