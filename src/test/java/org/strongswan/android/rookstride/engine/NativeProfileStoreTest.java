/*
 * Tests NativeProfileStore's sealed per-profile files. A saved profile must not appear in clear on
 * disk and must read back byte for byte. remove must delete its sidecar files. A changed file, or
 * one copied under another id, must fail with a message the user can read.
 */
package org.strongswan.android.rookstride.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.TestHost;

@RunWith(RobolectricTestRunner.class)
public class NativeProfileStoreTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final String id = UUID.randomUUID().toString();
  private File file;

  @Before public void setUp() {
    TestHost.install();
    // Each profile lives at vpn-profiles/<id>.enc under the no-backup directory.
    file = new File(context.getNoBackupFilesDir(), "vpn-profiles/" + id + ".enc");
  }

  @Test public void savedProfileReadsBackExactlyAndRemovesWithItsSidecars() throws Exception {
    // The content mixes CRLF, a non-ASCII letter, U+2028, a quote and a brace, which test both the
    // encoding and any JSON quoting.
    String content = "vless://x\r\n\u00fc \u2028 \"}\n";
    new NativeProfileStore(context).save(id, "xray", "Home \u00b7 VPN", content);
    // ISO-8859-1 maps every byte to one character, so the search covers the raw file. Finding no
    // "vless" means the content is not stored in clear.
    assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("vless"));
    JSONObject read = new NativeProfileStore(context).read(id);
    assertEquals("xray", read.getString("protocol"));
    assertEquals("Home \u00b7 VPN", read.getString("name"));
    assertArrayEquals(content.getBytes("UTF-8"), read.getString("content").getBytes("UTF-8"));
    // An extra .bak file is created; remove must delete the main file, .bak and .new.
    new File(file.getPath() + ".bak").createNewFile();
    new NativeProfileStore(context).remove(id);
    for (String suffix : new String[] {"", ".bak", ".new"})
      assertFalse(new File(file.getPath() + suffix).exists());
  }

  @Test public void tamperedOrMovedProfileIsRefusedWithAReadableMessage() throws Exception {
    NativeProfileStore store = new NativeProfileStore(context);
    store.save(id, "awg", "Office", "[Interface]\n");
    byte[] sealed = Files.readAllBytes(file.toPath());
    // A file copied under another id does not open: the id is bound into the seal.
    String other = UUID.randomUUID().toString();
    Files.write(new File(file.getParentFile(), other + ".enc").toPath(), sealed);
    // The copy was written before this flip, so it is intact and fails only because of its id.
    sealed[sealed.length - 1] ^= 1;
    Files.write(file.toPath(), sealed);
    for (String name : new String[] {id, other}) {
      Exception error = assertThrows(NativeProfileStore.StorageException.class, () -> store.read(name));
      // Both failures must show the same message to the user.
      assertEquals("The saved VPN connection could not be unlocked. Add it again.", error.getMessage());
    }
  }
}
