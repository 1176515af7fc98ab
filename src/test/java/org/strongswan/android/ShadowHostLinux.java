/*
 * Answers the Os file calls from the host's file system. open records the path behind each
 * descriptor it returns in a shared weak map, and fstat, fsync and close read that map. So those
 * three calls work from the host's files only for descriptors that open returned, and close
 * forgets the entry. lstat and fstat share one stat helper that reads the host's unix attributes.
 * Every host IOException passes through errno, which turns the NIO exception type into an errno
 * code.
 */
package org.strongswan.android;

import android.os.Process;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * The phone's file system calls (android.system.Os) on this host. Robolectric's own shadow leaves
 * out the device, inode and owner of lstat/fstat, never reports ENOENT and does nothing for chmod,
 * fsync, close or remove; these answer from the host's file system instead. Files of this process's
 * user belong to the app's uid, as the app's files do on a phone. Registered in
 * robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowHostLinux extends ShadowLinux {
  /* the file each descriptor from open() was opened on; directories get an empty descriptor */
  private static final Map<FileDescriptor, Path> OPENED =
      Collections.synchronizedMap(new WeakHashMap<>());

  /**
   * Passes NOFOLLOW_LINKS, so a symbolic link reports its own inode and mode rather than its
   * target's, as lstat does on Linux.
   */
  @Implementation @Override
  protected StructStat lstat(String path) throws ErrnoException {
    return stat("lstat", Paths.get(path), LinkOption.NOFOLLOW_LINKS);
  }

  @Implementation @Override
  protected StructStat fstat(FileDescriptor fd) throws ErrnoException {
    // A descriptor this class never opened has no entry and falls back to Robolectric's own fstat.
    Path path = OPENED.get(fd);
    return path == null ? super.fstat(fd) : stat("fstat", path);
  }

  @Implementation @Override
  protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
    Path file = Paths.get(path);
    // On Linux, O_NOFOLLOW with a final symbolic link fails with ELOOP, so the link's target is
    // never opened.
    if ((flags & OsConstants.O_NOFOLLOW) != 0 && Files.isSymbolicLink(file)) {
      throw new ErrnoException("open", OsConstants.ELOOP);
    }
    try {
      // A directory cannot be opened as a RandomAccessFile, so it gets a fresh, not-valid()
      // descriptor and only its path is recorded. For files, any access mode other than O_RDONLY
      // (for example O_WRONLY or O_RDWR) opens "rw".
      FileDescriptor fd = Files.isDirectory(file) ? new FileDescriptor()
          : new RandomAccessFile(path, (flags & OsConstants.O_ACCMODE) == OsConstants.O_RDONLY
              ? "r" : "rw").getFD();
      OPENED.put(fd, file);
      return fd;
    } catch (IOException e) {
      // Any failure to open reports EACCES if the path exists and ENOENT if it does not.
      throw errno("open", Files.exists(file) ? new AccessDeniedException(path)
          : new NoSuchFileException(path));
    }
  }

  @Implementation
  protected void fsync(FileDescriptor fd) throws ErrnoException {
    try {
      // A real descriptor syncs itself. A directory's empty descriptor is flushed by opening a
      // channel on its recorded path and forcing it.
      if (fd.valid()) {
        fd.sync();
      } else if (OPENED.containsKey(fd)) {
        try (FileChannel channel = FileChannel.open(OPENED.get(fd))) {
          channel.force(true);
        }
      }
    } catch (IOException e) {
      throw errno("fsync", e);
    }
  }

  @Implementation
  protected void close(FileDescriptor fd) throws ErrnoException {
    // The entry is removed before closing, so the path is forgotten even when the close below
    // throws.
    OPENED.remove(fd);
    if (fd.valid()) {
      try {
        // Wrapping the descriptor in a stream and closing that stream closes the underlying host
        // descriptor. Directory descriptors are not valid() and skip this.
        new FileInputStream(fd).close();
      } catch (IOException e) {
        throw errno("close", e);
      }
    }
  }

  @Implementation
  protected void chmod(String path, int mode) throws ErrnoException {
    Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
    for (PosixFilePermission permission : PosixFilePermission.values()) {
      // Shift binds tighter than &, so the ordinal selects one mode bit, from 0400 (owner read)
      // down to 0001 (others execute). For example, mode 0640 yields owner read, owner write and
      // group read.
      if ((mode & 0400 >> permission.ordinal()) != 0) permissions.add(permission);
    }
    try {
      Files.setPosixFilePermissions(Paths.get(path), permissions);
    } catch (IOException e) {
      throw errno("chmod", e);
    }
  }

  @Implementation
  protected void remove(String path) throws ErrnoException {
    try {
      Files.delete(Paths.get(path));
    } catch (IOException e) {
      throw errno("remove", e);
    }
  }

  private static StructStat stat(String call, Path path, LinkOption... options)
      throws ErrnoException {
    try {
      // Reads the whole unix attribute view in one call. /proc/self is owned by this process's
      // user and group, which is what the owner comparison below uses.
      Map<String, Object> a = Files.readAttributes(path, "unix:*", options);
      Path self = Paths.get("/proc/self");
      int uid = (Integer) a.get("uid"), gid = (Integer) a.get("gid");
      // Owner and group ids that match this process's are both reported as Process.myUid(). Times
      // are whole seconds, and the nanosecond fields are 0.
      return new StructStat((Long) a.get("dev"), (Long) a.get("ino"), (Integer) a.get("mode"),
          (Integer) a.get("nlink"),
          uid == (Integer) Files.getAttribute(self, "unix:uid") ? Process.myUid() : uid,
          gid == (Integer) Files.getAttribute(self, "unix:gid") ? Process.myUid() : gid,
          (Long) a.get("rdev"), (Long) a.get("size"),
          seconds(a.get("lastAccessTime")), seconds(a.get("lastModifiedTime")),
          seconds(a.get("ctime")), 0, 0);
    } catch (IOException e) {
      throw errno(call, e);
    }
  }

  private static long seconds(Object time) {
    // Integer division truncates: 1999 ms becomes 1.
    return ((FileTime) time).toMillis() / 1000;
  }

  private static ErrnoException errno(String call, IOException e) {
    // Exceptions of any other IOException subtype map to EIO.
    int errno = e instanceof NoSuchFileException ? OsConstants.ENOENT
        : e instanceof FileAlreadyExistsException ? OsConstants.EEXIST
        : e instanceof AccessDeniedException ? OsConstants.EACCES
        : e instanceof DirectoryNotEmptyException ? OsConstants.ENOTEMPTY : OsConstants.EIO;
    return new ErrnoException(call, errno, e);
  }
}
